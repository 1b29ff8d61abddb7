/*
 * Lists the user's selected apps in a ViewPager with an icon indicator, either as a bottom dialog
 * or embedded, depending on the show_as_dialog argument. It loads the selection from AppManager
 * and observes it from onCreate until onDestroy, so update can replace the adapter's data when the
 * selection changes. Item clicks arrive through onItemClick, with this fragment as the adapter's
 * click listener. Ids 3 and 4 first open a popup to choose photo or video, then report a request
 * code (12 to 15). Other ids are reported as they are. Most choices also post a Message(160) on
 * the EventBus, carrying the arguments bundle.
 */
package com.belrazo.binder.browser2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.AddViewAdapter;
import com.belrazo.binder.apps.AppManager;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.widget.IconPageIndicator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 * The Dialog of add view
 * </p>
 * <p>
 * It displays apps as a ViewPager.
 * </p>
 *
 */
public class AddViewDialog extends DialogFragment
        implements AdapterView.OnItemClickListener, Observer {
    private ViewPager viewPager;
    private IconPageIndicator indicator;
    private View titleBar;
    private AddViewAdapter adapter;

    /**
     * itemId is either the clicked adapter id or, for the two popup entries, a request code. The
     * arguments bundle is passed along unchanged.
     */
    public interface AddItemListener {
        void onItemSelected(int itemId, View parent, Bundle arguments);
    }

    /**
     * Held in a field set by newInstance or setListener, not in the arguments.
     */
    private AddItemListener listener;

    public static AddViewDialog newInstance(AddItemListener listener) {
        // Defaults to the embedded form, with no dialog styling or title bar.
        return newInstance(listener, false);
    }

    public static AddViewDialog newInstance(AddItemListener listener, boolean showDialog) {
        AddViewDialog dialog = new AddViewDialog();
        dialog.setListener(listener);

        final Bundle args = new Bundle();
        args.putBoolean("show_as_dialog", showDialog);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the selection before observing, so onViewCreated builds the adapter from current
        // data and later changes arrive through update.
        AppManager.getInstance().loadSelectedApps();
        AppManager.getInstance().addObserver(this);

        // Dialog style is set only in dialog mode and only here, before the dialog is built.
        if (isShownAsDialog()) {
            setStyle(DialogFragment.STYLE_NO_TITLE, 16973939);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // getDialog() only has a window when shown as a dialog, so window setup is skipped
        // otherwise.
        if (isShownAsDialog()) {
            final Window window = getDialog().getWindow();
            final WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.6F;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogAnimation);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vContent = inflater.inflate(R.layout.fragment_addview_viewpager, container, false);
        if (isShownAsDialog()) {
            configureWindow();
        }
        return vContent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = (ViewPager) view.findViewById(R.id.vp_mainview);
        // This fragment is the adapter's click listener, so app taps land in onItemClick.
        adapter = new AddViewAdapter(AppManager.getInstance().getSelectedApps(), this);
        viewPager.setAdapter(adapter);

        indicator = (IconPageIndicator)view.findViewById(R.id.addview_indicator);
        // The indicator is bound after the pager has its adapter, then the first page is shown.
        indicator.setViewPager(viewPager);
        viewPager.setCurrentItem(0);

        titleBar = view.findViewById(R.id.add_page_titlebar);
        // The title bar, which holds the add button, is visible only in dialog mode.
        titleBar.setVisibility(isShownAsDialog() ? View.VISIBLE : View.GONE);

        CheckableImageButton addBtn = (CheckableImageButton) view.findViewById(R.id.btn_add_page);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Matches the addObserver call in onCreate so AppManager stops notifying this fragment.
        AppManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (titleBar != null) {
            outState.putBoolean("show_add_button", titleBar.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Id 3 opens a popup to choose photo or video from the gallery; nothing is reported until
        // a menu item is picked.
        if (id == 3L) {
            //Photos
            PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The message is posted before the listener runs, carrying the fragment's
                    // arguments bundle.
                    Message msg = new Message(160);
                    msg.setBundle(getArguments());
                    EventBus.getInstance().post(msg);

                    if (AddViewDialog.this.listener != null) {
                        int requestCode = 0;
                        // Photo gives request code 12 and video 13; any other menu item gives 0.
                        if (item.getItemId() == R.id.photo) {
                            requestCode = 12;
                        } else if (item.getItemId() == R.id.video) {
                            requestCode = 13;
                        }
                        AddViewDialog.this.listener.onItemSelected(requestCode, view, getArguments());
                    }
                    return false;
                }
            });

            popup.inflate(R.menu.menu_addview_gallery);
            popup.show();

        } else if ( id == 4L) {
            //Take photo
            PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Message msg = new Message(160);
                    msg.setBundle(getArguments());
                    EventBus.getInstance().post(msg);

                    if (AddViewDialog.this.listener != null) {
                        int requestCode = 0;
                        // Take photo gives request code 14 and take video 15; any other menu item
                        // gives 0.
                        if (item.getItemId() == R.id.take_photo) {
                            requestCode = 14;
                        } else if (item.getItemId() == R.id.take_video) {
                            requestCode = 15;
                        }
                        AddViewDialog.this.listener.onItemSelected(requestCode, view, getArguments());
                    }
                    return false;
                }
            });

            popup.inflate(R.menu.menu_addview_camera);
            popup.show();

        } else {
            //other options
            if (id != 11L) {
                Message msg = new Message(160);
                msg.setBundle(getArguments());
                EventBus.getInstance().post(msg);
            }

            if (listener != null) {
                // The adapter id is narrowed to int and passed straight through as itemId.
                listener.onItemSelected((int) id, view, getArguments());
            }
        }

    }

    public void setListener(AddItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only a list payload is handled: the adapter gets the new app types and redraws, and the
        // indicator is refreshed to match the page count.
        if (data instanceof ArrayList) {
            ArrayList selections = (ArrayList) data;
            if (selections != null) {
                adapter.setAppTypes(selections);
                adapter.notifyDataSetChanged();
            }
            if (indicator != null) {
                indicator.refresh();
            }
        }
    }

    /**
     * Without arguments the fragment behaves as embedded.
     */
    private boolean isShownAsDialog() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("show_as_dialog");
    }

    private void configureWindow() {
        final Window window = getDialog().getWindow();
        // Anchors the dialog to the bottom centre of the screen.
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        final WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);
    }

}
