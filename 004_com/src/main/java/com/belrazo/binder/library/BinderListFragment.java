/*
 * Shows a swipeable pager of binder categories and keeps a title TextView in step with the page on
 * screen. The CategoryPagerAdapter is filled from CategoryManager in onCreate. Page changes write
 * the chosen item back to CategoryManager as the current category, and refreshCategory reads it
 * back on resume or on a code-142 board event. Bus events add, remove, replace or select adapter
 * items; removals and replacements post a code-142 event, which this fragment also receives.
 * Tapping the title opens a dropdown popup on tablets and a separate category screen otherwise.
 */
package com.belrazo.binder.library;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorDialogs;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.UpgradeDialogFragment;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.binderlist.BaseCategoryFragment;
import com.belrazo.binder.binderlist.CategoryListView;
import com.belrazo.binder.binderlist.CategoryPagerAdapter;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.h.BaseFragment;
import com.belrazo.binder.ui.search.global.GlobalSearchActivity;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.ProgressDialogs;

import java.util.List;

/**
 * Binder list page
 */
public class BinderListFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, CategoryListView.Listener {

    /**
     * Title view. It is null until onViewCreated, so every path that can run earlier, such as bus
     * events or onPageSelected, checks it first.
     */
    private TextView categoryText;
    /**
     * A new popup is built on each tablet tap. The field keeps pointing at it after dismissal, so
     * callers test isShowing before touching it.
     */
    private PopupWindow categoryPopup;
    private ViewPager pager;

    private CategoryPagerAdapter pagerAdapter;
    /**
     * Set in onCreate and cleared by the first setupPager. Only the first view creation therefore
     * forces page 0 and the manual onPageSelected call; later view creations skip both.
     */
    private boolean firstLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLoad = true;
        // The pages are nested fragments, so they use this fragment's child manager and follow its
        // lifecycle.
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        List<ContactItem> cats = CategoryManager.getInstance().getCategories();
        // The adapter is filled before any view exists, so setupPager can attach an already
        // populated adapter.
        pagerAdapter.addCategories(0, cats);

        // Registration lives in onCreate/onDestroy rather than the view lifecycle. Events can
        // therefore arrive while no view exists, which is why the item helpers check pagerAdapter
        // and pager for null.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the current category on every resume, so a choice made in the separate category
        // screen shows up when the user returns.
        refreshCategory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHolder.getBus().unregister(this);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_binders, container, false);
        return rootView;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categoryText = (TextView) view.findViewById(R.id.tv_category);
        categoryText.setOnClickListener(this);

        View slideButton = view.findViewById(R.id.nav_slide_button);
        slideButton.setOnClickListener(this);

        setupPager(view);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_category:
            // Tablets get an in-place dropdown. Other devices open the full category list as its
            // own stacked screen.
            if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
                showCategoryPopup(v);
            } else {
                openCategoryList();
            }
            break;

        case R.id.nav_search_button:
            Intent intent = new Intent(getActivity(), GlobalSearchActivity.class);
            intent.putExtra("global_search_from", "BINDER_LIST");
            getActivity().startActivity(intent);
            break;

        case R.id.nav_slide_button:
            // The fragment holds no drawer reference, so the slide-button tap is only announced on
            // the shared bus as a code-168 event.
            BoardEvent event = new BoardEvent(168);
            EventBusHolder.getBus().post(event);
            break;

        default:
            break;
        }
    }

    private void showCategoryPopup(View anchor) {
        categoryPopup = new PopupWindow(getActivity());
        // PopupWindow needs a background for outside touches and the back key to dismiss it, so an
        // empty drawable is set even though the content view draws its own background.
        categoryPopup.setBackgroundDrawable(new BitmapDrawable());
        categoryPopup.setWidth(AppUtils.dpToPx(ApplicationDelegate.getContext(), 450.0F));
        categoryPopup.setHeight(AppUtils.dpToPx(ApplicationDelegate.getContext(), 400.0F));
        categoryPopup.setOutsideTouchable(true);
        categoryPopup.setFocusable(true);

        CategoryListView categoryListView = new CategoryListView(getActivity(), this);
        categoryListView.setBackgroundResource(R.drawable.dropdown_bg_white);
        categoryPopup.setContentView(categoryListView);
        // The x offset centres the popup under the anchor. For example, an anchor 200px wide and a
        // popup of 450dp at density 2 (900px) give (200 - 900) / 2 = -350. The popup then appears
        // 10px below the anchor.
        categoryPopup.showAsDropDown(anchor, (anchor.getWidth() - categoryPopup.getWidth()) / 2, 10);
    }

    @Subscribe
    public void processEvent(BoardEvent event) {
        switch (event.getCode()) {
        case 134: {
            ContactItem item = (ContactItem) event.getValue();
            selectBinderItem(item);
            break;
        }

        case 142: {
            refreshCategory();
            break;
        }

        default:
            break;
        }
    }

    /**
     * Handles events for the binder-list
     *
     * @param event
     */
    @Subscribe
    public void onBoardListViewEvent(final PageEvent event) {
        // Code 12 adds an item if absent. Code 13 removes one and broadcasts the change. Code 14
        // re-applies the current category title, replaces the item and broadcasts. Codes 3, 8 and
        // 10 close the progress dialog and show a limit dialog built from the event's flags and
        // tag.
        switch (event.getCode()) {
        case 12: {
            ContactItem item = (ContactItem) event.getPayload();
            refreshBinderItem(item);
            break;
        }
        case 13: {
            ContactItem item = (ContactItem) event.getPayload();
            removeBinderItem(item);
            postCategoryChanged(event.getPayload());
            break;
        }
        case 14: {
            ContactItem item = (ContactItem) event.getPayload();
            ContactItem current = CategoryManager.getInstance().getCurrentCategory();
            if (current != null) {
                // Uses the raw category string from the current item, so the title and popup
                // position update before the adapter is touched.
                onCategoryCreated(current.getCategory());
            }
            updateBinderItem(item);
            postCategoryChanged(event.getPayload());
            break;
        }
        case 3:
        case 8:
        case 10: {
            ProgressDialogs.dismiss();
            showBinderDialog(event.getFlags(), event.getTag());
            break;
        }

        default:
            break;
        }
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.binderlist.CategoryListView.Listener#onCategoriesChanged()
     */
    @Override
    public void onCategoriesChanged() {
        // Called by the popup's list once categories change, closing the dropdown; on phones the
        // popup was never created, so the null check skips it.
        if (categoryPopup != null) {
            categoryPopup.dismiss();
        }
    }

    @Override
    public void onCategoryCreated(String name) {
        // Can be reached from bus events before onViewCreated, when there is no title to update.
        if (categoryText == null) {
            return;
        }
        categoryText.setText(name);
        // Posted so the popup is re-anchored only after the new text has been laid out. For
        // example, if the title widens from 200px to 300px with a 900px popup, the offset moves
        // from -350 to -300.
        categoryText.post(new Runnable() {
            @Override
            public void run() {
                if (categoryPopup != null && categoryPopup.isShowing()) {
                    categoryPopup.update(categoryText, (categoryText.getWidth() - categoryPopup.getWidth()) / 2, 10,
                            AppUtils.dpToPx(ApplicationDelegate.getContext(), 450.0F), AppUtils.dpToPx(ApplicationDelegate.getContext(), 400.0F));
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Also called directly by setupPager and updateBinderItem, because ViewPager fires no
        // selection callback when setCurrentItem targets the page already shown.
        if (pagerAdapter != null) {
            ContactItem item = pagerAdapter.getCategory(pos);
            if (item != null) {
                // A null item from the adapter leaves the current category unchanged, but the
                // title is still reset from it.
                CategoryManager.getInstance().setCurrentCategory(item);
            }
            if (categoryText != null) {
                String name = BinderDisplayUtils.getCategoryName(item);
                categoryText.setText(name);
            }
        }
    }

    private void refreshCategory() {
        ContactItem item = CategoryManager.getInstance().getCurrentCategory();
        String name = BinderDisplayUtils.getCategoryName(item);
        // Goes through onCategoryCreated so an open tablet popup is re-centred under the new title
        // as well.
        onCategoryCreated(name);
    }

    private void openCategoryList() {
        Bundle arguments = new Bundle();
        ContactItem item = CategoryManager.getInstance().getCurrentCategory();
        if (item != null) {
            // The current category id is passed so the list screen can mark it. The argument is
            // left out when there is no current category.
            arguments.putLong("selectedCategorySequence", item.getContactId());
        }
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, BaseCategoryFragment.class.getName(), arguments);
    }

    private void showBinderDialog(int code, String message) {
        Bundle options = new Bundle();
        // putLimitMessage fills the options and returns false when no dialog applies, in which
        // case nothing is shown.
        if (!ErrorDialogs.putLimitMessage(ApplicationDelegate.getContext(), code, message, options)) {
            return;
        }

        UpgradeDialogFragment.newInstance(options).show(getFragmentManager(), null);
    }

    private void setupPager(View view) {
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);
        // Keeps one page on each side alive beside the visible one.
        pager.setOffscreenPageLimit(1);
        // Asks the parent not to intercept touches, so horizontal swipes reach the pager.
        pager.getParent().requestDisallowInterceptTouchEvent(true);
        pager.setAdapter(pagerAdapter);
        if (firstLoad) {
            pager.setCurrentItem(0);
            onPageSelected(0);
            firstLoad = false;
        }
    }

    private void refreshBinderItem(ContactItem item) {
        if (pagerAdapter == null) {
            return;
        }
        // Refresh UI:
        boolean added = pagerAdapter.addIfAbsent(item);
        // The adapter is only told to rebuild when the item was really new.
        if (added) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void removeBinderItem(ContactItem item) {
        if (pagerAdapter == null) {
            return;
        }
        pagerAdapter.removeCategory(item);
    }

    private void updateBinderItem(ContactItem item) {
        if (pagerAdapter == null || pager == null) {
            return;
        }
        // After replacing, the same index is selected again and onPageSelected is called by hand,
        // because no callback fires for an unchanged index. This way CategoryManager and the title
        // pick up the replaced item.
        pagerAdapter.replaceCategory(item);
        pagerAdapter.notifyDataSetChanged();
        int pos = pager.getCurrentItem();
        pager.setCurrentItem(pos);
        onPageSelected(pos);
    }

    private void selectBinderItem(ContactItem item) {
        if (pagerAdapter == null || pager == null) {
            return;
        }
        // Ensures the item is in the adapter before its index is looked up.
        refreshBinderItem(item);
        int pos = pagerAdapter.indexOfCategory(item);
        // Scrolls, with animation, only when the item is not already the visible page.
        if (pager.getCurrentItem() != pos) {
            pager.setCurrentItem(pos, true);
        }
    }

    private void postCategoryChanged(Object data) {
        // This fragment also receives the posted event through processEvent, so its own title
        // refreshes along with other listeners.
        BoardEvent event = new BoardEvent(142);
        event.setValue(data);
        EventBusHolder.getBus().post(event);
    }
}
