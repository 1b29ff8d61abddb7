/*
 * Fragment with a paged grid of add options. buildItems picks which icon and label pairs appear,
 * using the branding option mask and the invite chat callback. GridPagerAdapter lays them out in
 * the ViewPager with an IconPageIndicator, and clicks come back to onItemClick. Each chosen option
 * posts a BoardEvent with code 160 on the shared event bus and, if a listener is set, passes it
 * the label's string resource id; Gallery and Camera first open a popup menu to pick photo or
 * video. An optional add-page button's visibility comes from arguments or saved state.
 */
package com.belrazo.binder.h;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.GridPagerAdapter;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.widget.IconPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Chat buttons fragment.
 */
public class ChatButtonsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The interface Chat buttons listener.
     */
    public interface ChatButtonsListener {
        /**
         * On item selected.
         *
         * @param event the event
         * @param view  the view
         */
        void onItemSelected(int event, View view);
    }

    /**
     * Each entry is {drawable id, string id}; onItemClick compares the clicked item id against the
     * string id.
     */
    private List<int[]> items = new ArrayList<int[]>();
    private ViewPager pager;
    private GridPagerAdapter adapter;
    private View addPageButtonContainer;
    private ChatButtonsListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_addview_viewpager, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) view.findViewById(R.id.vp_mainview);

        // The items must be built before the adapter is created with this list.
        buildItems();
        adapter = new GridPagerAdapter(items, view.getContext(), this);
        pager.setAdapter(adapter);
        IconPageIndicator indicator = (IconPageIndicator) view.findViewById(R.id.addview_indicator);
        indicator.setViewPager(pager);
        pager.setCurrentItem(0);

        addPageButtonContainer = view.findViewById(R.id.rl_btn_add_page);
        // Saved state wins over arguments, and with neither the container stays hidden. Both reads
        // use the key that onSaveInstanceState writes.
        boolean showAddPageButton = false;
        if (savedInstanceState != null) {
            showAddPageButton = savedInstanceState.getBoolean("@show_add_page_button@");
        } else if (getArguments() != null) {
            showAddPageButton = getArguments().getBoolean("@show_add_page_button@");
        }
        addPageButtonContainer.setVisibility(showAddPageButton ? View.VISIBLE : View.GONE);

        CheckableImageButton btnAddPage = (CheckableImageButton) view.findViewById(R.id.btn_add_page);
        // The button is wired only when shown. Its click posts code 160 with 160 also stored as
        // the extra, unlike the other code-160 events here, which carry no extra.
        if (btnAddPage != null && showAddPageButton) {
            btnAddPage.setChecked(true);
            btnAddPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardEvent event = new BoardEvent(160);
                    event.setExtra(160);
                    EventBusHolder.getBus().post(event);
                }
            });
        }

        // onDestroy undoes this registration.
        EventBusHolder.getBus().register(this);
    }

    /**
     * Sets add page button checked.
     *
     * @param checked the checked
     */
    public void setAddPageButtonChecked(boolean checked) {
        // Uses getView(), so this may be called only while the view exists.
        CheckableImageButton btnAddPage = (CheckableImageButton) getView().findViewById(R.id.btn_add_page);
        if (btnAddPage != null) {
            btnAddPage.setChecked(checked);
        }
    }

    @Override
    public void onDestroy() {
        EventBusHolder.getBus().unregister(this);
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the container, so onViewCreated must have run. The visibility is saved so a
        // recreated fragment shows the same state.
        outState.putBoolean("@show_add_page_button@", addPageButtonContainer.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The item id is compared with label string ids. Gallery and Camera open a popup; every
        // other option is posted and forwarded at once with the id cast to int.
        if (id == R.string.Gallery) {
            PopupMenu popup = new PopupMenu(getActivity(),
                    view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    BoardEvent event = new BoardEvent(160);
                    EventBusHolder.getBus().post(event);
                    if (listener != null) {
                        // A menu item other than photo or video forwards 0.
                        int eventToSend = 0;
                        if (menuItem.getItemId() == R.id.photo) {
                            eventToSend = R.string.Choose_Photo;
                        } else if (menuItem.getItemId() == R.id.video) {
                            eventToSend = R.string.Choose_Video;
                        }
                        listener.onItemSelected(eventToSend, view);
                    }
                    return false;
                }
            });
            popup.inflate(R.menu.menu_addview_gallery);
            popup.show();
        } else if (id == R.string.Camera) {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    BoardEvent event = new BoardEvent(160);
                    EventBusHolder.getBus().post(event);
                    if (listener != null) {
                        int eventToSend = 0;
                        if (menuItem.getItemId() == R.id.take_photo) {
                            eventToSend = R.string.Take_Photo;
                        } else if (menuItem.getItemId() == R.id.take_video) {
                            eventToSend = R.string.Take_Video;
                        }
                        listener.onItemSelected(eventToSend, view);
                    }
                    return false;
                }
            });
            popup.inflate(R.menu.menu_addview_camera);
            popup.show();
        } else {
            BoardEvent event = new BoardEvent(160);
            EventBusHolder.getBus().post(event);
            if (listener != null)
                listener.onItemSelected((int) id, view);
        }
    }

    private void buildItems() {
        // Cleared first so that repeated builds do not duplicate entries.
        items.clear();
        // Mask bits: 0x01 New Page, 0x02 Gallery, 0x04 Camera, 0x10 Desktop, 0x20 Binder Page.
        // Local is always present, and More appears only when a chat callback is set. Example:
        // mask 0x05 with no callback gives New Page, Local, Camera in that order.
        int mask = BrandingConfig.getInstance().getAddPageOptionMask();
        if ((mask & 0x01) != 0) {
            items.add(new int[]{R.drawable.menu_add_newpage, R.string.New_Page});
        }

        items.add(new int[]{R.drawable.menu_add_local_sd, R.string.Local});

        if ((mask & 0x02) != 0) {
            items.add(new int[]{R.drawable.menu_add_gallery, R.string.Gallery});
        }
        if ((mask & 0x04) != 0) {
            items.add(new int[]{R.drawable.menu_add_photo, R.string.Camera});
        }

        if ((mask & 0x10) != 0) {
            items.add(new int[]{R.drawable.menu_add_desktop, R.string.Desktop});
        }
        if ((mask & 0x20) != 0) {
            items.add(new int[]{R.drawable.menu_add_binderpage, R.string.Binder_Page});
        }
        if (InviteManager.getInstance().getChatCallback() != null) {
            items.add(new int[]{R.drawable.menu_add_more, R.string.More});
        }
    }

    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(ChatButtonsListener listener) {
        // With no listener, events are still posted to the bus but no selection is forwarded.
        this.listener = listener;
    }

}
