/*
 * Shows a horizontal strip of "add file" entries, either inline or as a dialog pinned to the
 * bottom of the screen, and hands taps to an OnFileImportEntryListener. The presenter created in
 * onCreate decides which built-in entries are available and pushes them back through setListItems.
 * There they are sorted by id and turned into AddFileEntry rows. Quick links from the chat
 * configuration go in front of them, and extra entries from the meet or chat configuration go
 * after them. Each built-in row's click stores the current folder in the fragment arguments and
 * posts an ActionEvent(120), and gallery and camera first ask for photo or video through a popup
 * menu. The arguments must be set through newInstance before onCreate reads them.
 */
package com.belrazo.binder.ui.importer;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Space;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.FileImportEntry;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.parceler.Parcels;

public class FileImportFragment extends DialogFragment implements FileImportView {

    /**
     * The same binder id selects the binder the presenter loads and is the key used to look up the
     * chat controller that supplies quick links and extra entries.
     */
    public static final String ARG_CURRENT_BINDER_ID = "current_binder_id";

    private FileImportPresenter presenter;

    private OnFileImportEntryListener listener;
    private FileImportListAdapter adapter;
    private RecyclerView recyclerView;
    private Space topSpace;

    /**
     * Read only when an entry is tapped. When it is non-null it is parcelled into the arguments as
     * a BinderFolderVO, and for quick links it is also attached to the tapped view as a tag.
     */
    private BinderFolder currentFolder = null;
    /**
     * Both controllers are looked up again on every list rebuild and overwritten. A failed lookup
     * leaves null.
     */
    private ChatControllerImpl chatController = null;
    private MeetSessionControllerImpl meetSessionController = null;

    /**
     * The listener is kept only in a field, not in the arguments bundle. An empty binder id is
     * left out, so getCurrentBinderId later returns null and the presenter builds its list without
     * loading a binder.
     */
    public static FileImportFragment newInstance(OnFileImportEntryListener listener, @NonNull String currentBinderId, boolean showAsDialog) {
        FileImportFragment fragment = new FileImportFragment();
        fragment.setOnFileImportEntryListener(listener);
        Bundle args = new Bundle();
        args.putBoolean("show_as_dialog", showAsDialog);
        if (!TextUtils.isEmpty(currentBinderId)) {
            args.putString(ARG_CURRENT_BINDER_ID, currentBinderId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments the fragment is treated as an inline view, not a dialog.
     */
    private boolean isShownAsDialog() {
        return !(super.getArguments() == null) && super.getArguments().getBoolean("show_as_dialog");
    }

    private String getCurrentBinderId() {
        return super.getArguments() == null ? null : super.getArguments().getString(ARG_CURRENT_BINDER_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style has to be set here, before the dialog is created. The theme is given as
        // a raw resource id.
        if (isShownAsDialog()) {
            setStyle(STYLE_NO_TITLE, 16973939);
        }
        // newInstance does not put this key, so it is null unless a caller adds it to the
        // arguments. The value configures the presenter's page filter.
        String requestFrom = super.getArguments().getString("REQUEST_FROM");
        presenter = new FileImportPresenterImpl(ApplicationDelegate.getContext(), getCurrentBinderId(), requestFrom);
        // Registers the presenter for preference changes. The presenter's cleanup in onDestroy
        // unregisters it.
        presenter.initialize(requestFrom);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window attributes are applied in onStart because the dialog window exists by then. The
        // window spans the full width, wraps its height and dims what is behind it by 0.6.
        if (isShownAsDialog()) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.6f;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogAnimation);
        }
        if (recyclerView != null) {
            // Returns the horizontal list to its first item 600 ms later, giving the list time to
            // lay out its items first.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 600);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_import, container, false);
        // Anchors the dialog window to the bottom of the screen.
        if (isShownAsDialog()) {
            configureWindow();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.add_file_recyclerView);

        // In dialog mode the spacer above the list becomes visible, and tapping it closes the
        // dialog.
        if (isShownAsDialog()) {
            topSpace = (Space) view.findViewById(R.id.space_top);
            topSpace.setVisibility(View.VISIBLE);
            topSpace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileImportListAdapter(getActivity());

        recyclerView.setAdapter(adapter);
        // The presenter is null once onDestroy has run. onViewCreate starts building entries,
        // which come back through setListItems, possibly after a binder load.
        if (presenter != null) {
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
    public void showError(String s) {

    }

    /**
     * Orders entries by ascending id, and a null entry sorts first. Example: ids 30, 20, 500
     * become 20, 30, 500.
     */
    private final Comparator<FileImportEntry> entryComparator = new Comparator<FileImportEntry>() {
        @Override
        public int compare(FileImportEntry o1, FileImportEntry o2) {
            if (o1 == null) return -1;
            if (o2 == null) return 1;
            if (o1.getId() > o2.getId()) {
                return 1;
            }
            if (o1.getId() < o2.getId()) {
                return -1;
            }
            if (o1.getId() == o2.getId()) {
                return 0;
            }
            return 0;
        }
    };

    @Override
    public void setListItems(List<FileImportEntry> importEntries) {
        //外部添加的服务排在后面
        Collections.sort(importEntries, entryComparator);
        // The sort works in place on the list the presenter passed in. Rows are built only once
        // the adapter exists. The final order is quick links, then sorted built-ins, then extras:
        // two quick links, built-ins 20 and 30 and one extra give five rows in that order.
        if (adapter != null) {
            List<AddFileEntry> addFileEntries = toAddFileEntries(importEntries);
            //增加 quickLink 数据
            List<AddFileEntry> quickLinkAddFileEntries = buildQuickLinkEntries();
            //外部传入相关信息,需要排在最前面
            addFileEntries.addAll(0, quickLinkAddFileEntries);
            //外部传入相关信息
            addFileEntries.addAll(buildExtraEntries());
            // Replaces the whole adapter array, so every cell is rebound.
            adapter.setEntries(addFileEntries.toArray(new AddFileEntry[0]));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Icon and label are looked up from the entry id. The image URL stays null, and the click
     * handler is an EntryClickListener with no external listener.
     */
    private List<AddFileEntry> toAddFileEntries(List<FileImportEntry> entries) {
        List<AddFileEntry> addFileEntries = new ArrayList<>(entries.size());
        for (FileImportEntry entry : entries) {
            int itemId = entry.getId();
            int iconResId = AddFileManager.UIConfig.getIconResId(itemId);
            int labelResId = AddFileManager.UIConfig.getLabelResId(itemId);
            addFileEntries.add(new AddFileEntry(itemId, ApplicationDelegate.getString(labelResId), iconResId, null, new EntryClickListener(itemId)));
        }
        return addFileEntries;
    }

    //从外部获取传递过来的 AddFileEntry 请求
    private List<AddFileEntry> buildExtraEntries() {
        // A LiveMeetFragment parent takes priority: extras then come from the meet session
        // controller keyed by the current meet id, even when a binder id is present.
        List<ChatConfig.AddFileEntry> addFileEntries = null;
        List<AddFileEntry> extraEntries = new ArrayList<>();
        //在Meet中使用的服务的界面
        if (getParentFragment() instanceof LiveMeetFragment) {
            meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
            if (meetSessionController != null) {
                addFileEntries = meetSessionController.getMeetSessionConfig().getExtraAddFileEntries();
            }
        } else if (!TextUtils.isEmpty(getCurrentBinderId())) {
            //其他的为chat 界面上打开的界面.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getCurrentBinderId(), "ChatController");
            // Any null in the chain from controller to list leaves no extras.
            if (chatController != null && chatController.getChatConfig() != null && chatController.getChatConfig().getExtraAddFileEntries() != null) {
                addFileEntries = chatController.getChatConfig().getExtraAddFileEntries();
            }
        }
        if (addFileEntries != null) {
            for (ChatConfig.AddFileEntry value : addFileEntries) {
                if (value != null) {
                    // Extra entries keep their own click listener instead of an
                    // EntryClickListener. Their taps therefore skip the folder arguments, the
                    // ActionEvent and the fragment listener. Null items are skipped.
                    extraEntries.add(new AddFileEntry(getString(value.getLabelStringRes()), value.getIconDrawableRes(), value.getOnClickListener()));
                }
            }
        }
        return extraEntries;
    }

    // quick link 相关
    private List<AddFileEntry> buildQuickLinkEntries() {
        List<ChatConfig.AddFileEntry> addFileEntries = null;
        List<AddFileEntry> quickLinkEntries = new ArrayList<>();
        // Quick links come only from the chat controller found by binder id. A meet parent is not
        // checked here.
        if (!TextUtils.isEmpty(getCurrentBinderId())) {
            //chat 界面上打开的界面.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getCurrentBinderId(), "ChatController");
            if (chatController != null && chatController.getChatConfig() != null && chatController.getChatConfig().getQuickLinkEntries() != null) {
                addFileEntries = chatController.getChatConfig().getQuickLinkEntries();
            }
        }
        if (addFileEntries != null) {
            for (ChatConfig.AddFileEntry value : addFileEntries) {
                // Each quick link gets icon resource 0, which makes the adapter load its image
                // from the URL. The entry's own click listener is passed through to
                // onFileEntryClick.
                if (value != null) {
                    // 24: quick link entry id
                    quickLinkEntries.add(new AddFileEntry(24, value.getLabelString(), 0, value.getIconImageUrl(), new EntryClickListener(value.getOnClickListener(), 24)));
                }
            }
        }
        return quickLinkEntries;
    }

    @Override
    public void onDestroyView() {
        // Detaches the view so entries rebuilt later are not pushed to a destroyed view.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the binder interactor and the preference listener. Nulling the presenter makes
        // onViewCreated skip it.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Can be set any time before a tap, because the folder is read at click time.
     */
    public void setCurrentFolder(BinderFolder currentFolder) {
        this.currentFolder = currentFolder;
    }

    public void setOnFileImportEntryListener(OnFileImportEntryListener listener) {
        this.listener = listener;
    }

    public void scrollToFirstItem() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Holds a built-in or quick-link id plus an optional external listener, which is forwarded to
     * the fragment's listener.
     */
    private class EntryClickListener implements View.OnClickListener {
        private final int entryId;
        private final View.OnClickListener clickListener;

        EntryClickListener(int id) {
            this(null, id);
        }

        EntryClickListener(View.OnClickListener clickListener, int id) {
            this.clickListener = clickListener;
            this.entryId = id;
        }

        @Override
        public void onClick(final View view) {
            // Works on the fragment's own arguments bundle in place. The old folder is removed
            // first, so a folder from an earlier tap does not linger when currentFolder is now
            // null.
            Bundle arguments = getArguments();
            if (arguments.containsKey("BinderFolderVO")) {
                arguments.remove("BinderFolderVO");
            }
            if (currentFolder != null) {
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.copyFrom(currentFolder);
                arguments.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
            }

            // 20: gallery, 30: camera, 500: more, 24: quick link
            if (entryId == 20) {
                // For gallery, nothing is posted until a menu item is chosen. Only then are the
                // event and the listener call made.
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The event carries the same arguments bundle, including any folder just
                        // stored.
                        ActionEvent event = new ActionEvent(120);
                        event.setArguments(getArguments());
                        BusProvider.getInstance().post(event);
                        if (listener != null) {
                            // Maps the choice to photo 300 or video 310. Any other item passes 0.
                            int entryId = 0;
                            if (item.getItemId() == R.id.photo) {
                                entryId = 300;
                            } else if (item.getItemId() == R.id.video) {
                                entryId = 310;
                            }
                            listener.onFileEntryClick(clickListener, entryId, view, getArguments());
                        }
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.menu_addview_gallery);
                popupMenu.show();
            } else if (entryId == 30) {
                // Camera follows the gallery pattern with its own menu.
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ActionEvent event = new ActionEvent(120);
                        event.setArguments(getArguments());
                        BusProvider.getInstance().post(event);
                        if (listener != null) {
                            int entryId = 0;
                            // Maps take photo to 320 and take video to 330.
                            if (item.getItemId() == R.id.take_photo) {
                                entryId = 320;
                            } else if (item.getItemId() == R.id.take_video) {
                                entryId = 330;
                            }
                            listener.onFileEntryClick(clickListener, entryId, view, getArguments());
                        }
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.menu_addview_camera);
                popupMenu.show();
            } else {
                if (entryId == 500) {
                    // The "more" entry posts no event. Instead it passes the full available list,
                    // including entries the user has switched off, as a string under
                    // "available-entries".
                    String entries = RepositoriesFragment.entries2String(presenter.getAvailableEntries());
                    arguments.putString("available-entries", entries);
                } else {
                    // Every other id, quick links included, posts the event before the listener is
                    // called.
                    ActionEvent event = new ActionEvent(120);
                    event.setArguments(arguments);
                    BusProvider.getInstance().post(event);
                }
                if (entryId == 24) {
                    // Quick links also get the current folder, possibly null, as a tag on the
                    // tapped view.
                    view.setTag(R.id.tag_key_1, currentFolder);
                }
                // Without a listener, a tap only posts the event or stores the entry string.
                if (listener != null) {
                    listener.onFileEntryClick(clickListener, entryId, view, arguments);
                }
            }
        }
    }

    /**
     * Called from onCreateView only in dialog mode, when the dialog already exists.
     */
    private void configureWindow() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setAttributes(lp);
    }

    /**
     * The entry id is a built-in id, 24 for quick links, or 300 to 330 from the popup menus. The
     * arguments are the fragment's own bundle. clickListener is the quick link's listener and null
     * for built-ins.
     */
    public interface OnFileImportEntryListener {
        /**
         * Handle the event when user click the entry.
         *
         * @param view  The clicked view.
         * @param entry The clicked entry id.
         */
        void onFileEntryClick(View.OnClickListener clickListener, int entry, View view, Bundle arguments);
    }
}
