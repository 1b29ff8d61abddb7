/*
 * Shows binders in a swipeable pager that is filled from the category manager, and keeps a
 * category title in step with the selected page. The fragment registers on the shared event bus in
 * onCreate and unregisters in onDestroy, so events can arrive while no view exists. That is why
 * the view and pager fields are null-checked before use. A page change pushes the chosen binder
 * into CategoryManager as the override category. Events that add or remove binders post message
 * code 142, which this same fragment receives to refresh its title.
 */
package com.belrazo.binder.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorHandler;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.UpgradeDialogFragment;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.category.BinderCategoryAdapter;
import com.belrazo.binder.category.CategoryFragment;
import com.belrazo.binder.category.FilterManager;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.widget.ProgressHud;

import java.util.List;

public class ShelfFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    
    /**
     * Built once in onCreate on the child fragment manager and kept when the view is recreated, so
     * each rebuilt pager is given the same data.
     */
    private BinderCategoryAdapter adapter;
    private TextView categoryView;
    private ViewPager pager;
    /**
     * True only from onCreate until the first setupPager call, so page 0 is forced and announced
     * once per fragment instance.
     */
    private boolean needsInit;
    /**
     * Set from the reply object of a message with code 134, and cleared in onDestroy.
     */
    private ContactItem currentBinder = null;

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.browser2.BaseFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsInit = true;
        adapter = new BinderCategoryAdapter(getChildFragmentManager());
        List<ContactItem> categories = CategoryManager.getInstance().getCategories();
        // Categories are inserted at the head of the adapter; a null or empty list leaves the
        // adapter empty.
        if (categories != null && !categories.isEmpty()) {
            adapter.addAllAt(0, categories);
        }

        // Registration lasts until onDestroy, past the view's lifetime, so subscriber methods must
        // tolerate a missing view.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the current category on each resume, since it may have changed while another
        // screen was showing.
        refreshTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        currentBinder = null;
    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.browser2.BaseFragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_shelf, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categoryView = (TextView) view.findViewById(R.id.tv_category);
        categoryView.setOnClickListener(this);
        // Both clickable views share this fragment as their listener, and onClick tells them apart
        // by id.
        view.findViewById(R.id.nav_slide_button).setOnClickListener(this);
        setupPager(view);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.nav_slide_button) {
            // This fragment only posts code 168; whatever reacts to it is a subscriber elsewhere
            // on the bus.
            final Message msg = new Message(168);
            EventBus.getInstance().post(msg);
        } else if (id == R.id.tv_category) {
            openCategoryList();
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(final Message msg) {
        int what = msg.getWhat();
        switch (what) {
        // The reply object is cast to ContactItem, so a sender posting 134 must attach a
        // ContactItem.
        case 134:
            currentBinder = (ContactItem) msg.getReplyTo();
            selectBinder((ContactItem) msg.getReplyTo());
            break;
        // Also reached through this fragment's own postUpdate, because it is registered on the
        // same bus it posts to.
        case 142:
            refreshTitle();
            break;
        default:
            break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onBoardListViewEvent(PageEvent event) {
        switch (event.getCode()) {
        // These three codes share one path: the progress HUD is dismissed first, then the event's
        // flags and tag decide whether a limit dialog is shown.
        case 3:
        case 8:
        case 10:
            ProgressHud.dismiss2();
            int code = event.getFlags();
            String message = event.getTag();
            showSelectDialog(code, message);
            break;
        case 12: {
            final ContactItem contact = (ContactItem) event.getPayload();
            refreshBinder(contact);
            break;
        }
        case 13: {
            ContactItem contact = (ContactItem) event.getPayload();
            removeBinder(contact);
            // Posting 142 afterwards makes every Message subscriber, this fragment included,
            // refresh its title.
            postUpdate(event.getPayload());
            break;
        }
        case 14: {
            final CategoryManager manager = CategoryManager.getInstance();
            ContactItem category = manager.getCurrentCategory();
            final String title = category.getCategory();
            if (categoryView != null) {
                categoryView.setText(title);
            }
            // The title is set from the current category before addBinder resets the pager to page
            // 0.
            addBinder((ContactItem) event.getPayload());
            postUpdate(event.getPayload());
            break;
        }
        default:
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public void onPageSelected(int position) {
        if (adapter != null) {
            // The title is set even when no binder is found at this position, with null passed to
            // getCategoryName.
            ContactItem binder = adapter.getBinder(position);
            if (binder != null) {
                // Only a found binder overrides the category, so an empty position keeps the
                // previous override.
                CategoryManager.getInstance().setOverrideCategory(binder);
            }
            if (categoryView != null) {
                categoryView.setText(BinderDisplayUtils.getCategoryName(binder));
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void refreshTitle() {
        CategoryManager categoryManager = CategoryManager.getInstance();
        ContactItem c = categoryManager.getCurrentCategory();
        if (categoryView != null) {
            categoryView.setText(BinderDisplayUtils.getCategoryName(c));
        }
    }
    
    private void openCategoryList() {
        final Bundle args = new Bundle();
        // set the init category.
        FilterManager.getInstance().setCategory(CategoryManager.getInstance()
                .getCurrentCategory());
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                CategoryFragment.class.getName(), args);
    }

    private void showSelectDialog(int type, String message) {
        Bundle args = new Bundle();
        // The dialog is shown only when putLimitMessage returns true; that call also writes the
        // dialog's arguments into args.
        if (ErrorHandler.putLimitMessage(ApplicationDelegate.getContext(), type, message, args)) {
            UpgradeDialogFragment dialog = (UpgradeDialogFragment) UpgradeDialogFragment.newInstance(args);
            dialog.show(getFragmentManager(), null /* tag */);
        }
    }

    private void setupPager(View view) {
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        // Stops the pager's parent from intercepting touch events, so horizontal swipes reach the
        // pager.
        pager.getParent().requestDisallowInterceptTouchEvent(true);

        pager.setAdapter(adapter);
        if (needsInit) {
            // setCurrentItem(0) is paired with a direct onPageSelected(0), so the override
            // category and title follow page 0 without relying on a pager callback.
            pager.setCurrentItem(0);
            onPageSelected(0);
            needsInit = false;
        }
    }

    private void refreshBinder(final ContactItem contact) {
        if (adapter != null) {
            // notifyDataSetChanged runs only when the adapter reports the contact as newly added,
            // so a duplicate contact causes no redraw.
            boolean added = adapter.addBinderIfAbsent(contact);
            if (added) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void removeBinder(ContactItem contact) {
        if (adapter != null) {
            adapter.replaceBinder(contact);
        }
        CategoryManager cm = CategoryManager.getInstance();
        ContactItem currentBinder = cm.getCurrentCategory();
        // Compared by reference: the title is refreshed only when the current category is the very
        // same object as the contact passed in.
        if (currentBinder == contact && categoryView != null) {
          categoryView.setText(BinderDisplayUtils.getCategoryName(currentBinder));
        }
    }
    
    private void addBinder(ContactItem contact) {
        if (adapter != null && pager != null) {
            // The adapter is changed and notified before the pager is reset and onPageSelected
            // runs, so page 0 reflects the updated data.
            adapter.removeBinder(contact);
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(0);
            onPageSelected(0);
        }
    }

    private void selectBinder(ContactItem contact) {
        if (adapter == null || pager == null) {
            return;
        }
        // Adds the contact first when it is absent, so indexOfBinder below can find it.
        refreshBinder(contact);
        final int position = adapter.indexOfBinder(contact);
        // Scrolls smoothly only when the target page differs; the page change then reaches
        // onPageSelected, which updates the override category and title.
        if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position, true);
        }
    }

    private void postUpdate(Object replyTo) {
        final Message msg = new Message(142);
        msg.setReplyTo(replyTo);
        EventBus.getInstance().post(msg);
    }

}
