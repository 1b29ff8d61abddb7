/*
 * Shows import sources as pages of entries, either embedded or as a dialog anchored to the bottom
 * of the screen, chosen by a boolean argument. A presenter is created in onCreate, bound in
 * onViewCreated, unbound in onDestroyView and cleaned up in onDestroy, and it supplies entries
 * through setListItems, which sorts them by id before reloading the pager. A click refreshes the
 * arguments with the current folder, then either opens a popup that maps the menu choice to
 * another id or forwards the clicked id directly; an ActionEvent is posted on the bus before the
 * listener is called, except for id 17. The listener is kept only in a field, not in the
 * arguments, so the framework does not restore it when it recreates the fragment.
 */
package com.belrazo.binder.ui.importer;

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

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.FileImportEntry;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.IconPageIndicator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.parceler.Parcels;

public class FileImportFragment extends DialogFragment implements
        AdapterView.OnItemClickListener,
        FileImportView {
    /**
     * Boolean argument read by isShowAsDialog; it controls the window style, gravity, sizing and
     * title bar.
     */
    public static final String ARG_SHOW_AS_DIALOG = "show_as_dialog";
    /**
     * Key under which onSaveInstanceState records whether the title bar was visible.
     */
    public static final String EXTRA_SHOW_ADD_BUTTON = "show_add_button";

    private ViewPager viewPager;
    private FileImportPagerAdapter pagerAdapter;
    private IconPageIndicator indicator;
    private OnFileImportEntryListener entryListener;
    private View titleBar;

    private FileImportPresenter presenter;
    private BinderFolder currentFolder = null;

    /**
     * Defaults to embedded mode.
     */
    public static FileImportFragment newInstance(OnFileImportEntryListener delegate) {
        return newInstance(delegate, false);
    }

    public static FileImportFragment newInstance(OnFileImportEntryListener delegate, boolean showAsDialog) {
        FileImportFragment fragment = new FileImportFragment();
        fragment.setOnFileImportEntryListener(delegate);
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_AS_DIALOG, showAsDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isShowAsDialog()) {
            // STYLE_NO_TITLE removes the dialog's title area; the theme id is passed through
            // unchanged.
            int style = DialogFragment.STYLE_NO_TITLE, theme = 16973939;
            setStyle(style, theme);
        }
        presenter = new FileImportPresenterImpl(ApplicationDelegate.getContext());
        // The presenter is initialized with null before any view exists.
        presenter.initialize(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is only used in dialog mode, where a dialog exists.
        if (isShowAsDialog()) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // The window dims what is behind it to 0.6, spans the full width, sizes its height to
            // the content, and has a transparent background so only the layout's own background
            // shows.
            params.dimAmount = 0.6f;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes((WindowManager.LayoutParams) params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogAnimation);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View add_page_viewpager = inflater.inflate(
                R.layout.fragment_addview_viewpager, container, false);
        if (isShowAsDialog()) {
            // Called only in dialog mode, because setBottomGravity reads the dialog's window.
            setBottomGravity();
        }
        return add_page_viewpager;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        viewPager = (ViewPager) rootView.findViewById(R.id.vp_mainview);
        pagerAdapter = new FileImportPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        indicator = (IconPageIndicator) rootView.findViewById(R.id.addview_indicator);
        indicator.setViewPager(viewPager);
        viewPager.setCurrentItem(0);

        titleBar = rootView.findViewById(R.id.add_page_titlebar);
        // The title bar, which holds the close button, is shown only in dialog mode.
        titleBar.setVisibility(isShowAsDialog() ? View.VISIBLE : View.GONE);

        CheckableImageButton btnAddPage = (CheckableImageButton) rootView.findViewById(R.id.btn_add_page);
        btnAddPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button only closes the fragment.
                dismiss();
            }
        });

        if (null != presenter) {
            // The view is bound to the presenter only after the pager and indicator exist, so
            // setListItems calls made from here can reach them.
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String errorViewShown) {

    }

    @Override
    public void setListItems(List<FileImportEntry> importEntries) {
        // Sorts the caller's list in place, ascending by id; entries with ids 5, 2, 9 end up as 2,
        // 5, 9.
        Collections.sort(importEntries, idComparator);
        if (null != pagerAdapter) {
            pagerAdapter.reload(importEntries);
            pagerAdapter.notifyDataSetChanged();
        }
        if (null != indicator){
            // The indicator is refreshed after the adapter so its page icons match the new page
            // count.
            indicator.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        if (null != presenter) {
            // Unbinds the view from the presenter before the base class tears the view down.
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // The presenter is cleaned up and dropped, so later guarded calls on it are skipped.
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(titleBar != null) {
            boolean isVisible = titleBar.getVisibility() == View.VISIBLE ? true : false;
            outState.putBoolean(EXTRA_SHOW_ADD_BUTTON, isVisible);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, final int i, final long id) {
        // Arguments are expected to be non-null here, as newInstance always sets them.
        final Bundle args = getArguments();
        // Any folder from an earlier click is removed first, so a null currentFolder leaves no
        // folder in the arguments.
        if(args.containsKey("BinderFolderVO")) {
            args.remove("BinderFolderVO");
        }

        if(currentFolder != null) {
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            binderFolderVO.copyFrom(currentFolder);

            this.getArguments().putParcelable("BinderFolderVO", Parcels.wrap(binderFolderVO));
        }

        // Ids 3 and 4 open a popup instead of acting directly; the chosen menu item decides the id
        // sent to the listener.
        if (id == 3L) {
            final PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {

                    // The event is posted before the listener is called, carrying the arguments
                    // including any folder.
                    ActionEvent addPageEvent = new ActionEvent(120);
                    addPageEvent.setArguments(getArguments());
                    BusProvider.getInstance().post(addPageEvent);

                    if (null != entryListener) {
                        int id = 0;
                        // Photo maps to 12, video to 13; any other item sends 0.
                        if (item.getItemId() == R.id.photo) {
                            id = 12;
                        } else if (item.getItemId() == R.id.video) {
                            id = 13;
                        }

                        entryListener.onFileEntryClick(id, view, getArguments());
                    }
                    return false;
                }
            });
            popup.inflate(R.menu.menu_addview_gallery);
            popup.show();
        } else if (id == 4L) {
            final PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {

                    ActionEvent addPageEvent = new ActionEvent(120);
                    addPageEvent.setArguments(getArguments());
                    BusProvider.getInstance().post(addPageEvent);

                    if (null != entryListener) {
                        int id = 0;
                        if (item.getItemId() == R.id.take_photo) {
                            // Take photo maps to 14, take video to 15; any other item sends 0.
                            id = 14;
                        } else if (item.getItemId() == R.id.take_video) {
                            id = 15;
                        }

                        entryListener.onFileEntryClick(id, view, getArguments());
                    }
                    return false;
                }
            });
            popup.inflate(R.menu.menu_addview_camera);
            popup.show();
        } else {

            // Every id except 17 posts the event; id 17 still reaches the listener.
            if (id != 17L) {

                ActionEvent addPageEvent = new ActionEvent(120);
                addPageEvent.setArguments(args);
                BusProvider.getInstance().post(addPageEvent);
            }

            if (null != entryListener) {
                // The long id is narrowed to int before being passed on.
                entryListener.onFileEntryClick((int) id, view, getArguments());
            }

        }
    }

    public void setCurrentFolder(BinderFolder folder) {
        currentFolder = folder;
    }

    public void setOnFileImportEntryListener(OnFileImportEntryListener delegate) {
        entryListener = delegate;
    }

    /**
     * With no arguments the fragment behaves as embedded.
     */
    private boolean isShowAsDialog() {
        if (super.getArguments() == null) {
            return false;
        }
        return super.getArguments().getBoolean(ARG_SHOW_AS_DIALOG);
    }

    private void setBottomGravity() {
        Window window = getDialog().getWindow();
        // Anchors the dialog to the bottom edge and centers it horizontally, then writes the
        // window attributes back.
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setAttributes((WindowManager.LayoutParams) wlp);
    }


    public interface OnFileImportEntryListener {
        void onFileEntryClick(int id, View view, Bundle args);
    }

    /**
     * Orders entries by ascending id; a null first argument sorts before the other, and a null
     * second argument after it.
     */
    private Comparator<FileImportEntry> idComparator = new Comparator() {
        @Override
        public int compare(Object object1, Object object2) {
            return compareIds((FileImportEntry)object1, (FileImportEntry)object2);
        }

        public int compareIds(FileImportEntry object1, FileImportEntry object2) {
            if (object1 == null) {
                return -1;
            }
            if (object2 == null) {
                return 1;
            }

            if (object1.getId() > object2.getId()) {
                return 1;
            } else if (object1.getId() < object2.getId()){
                return -1;
            } else if(object1.getId() == object2.getId()) {
                return 0;
            }
            return 0;
        }

    };

}
