/*
 * Shows the pages of one binder file in a two-column drag grid, lets the user select and delete
 * pages, and on Finish asks for a name so the presenter can build a new file from the adapter's
 * page list. onCreate turns the "vo" argument into the file, keeps its page list as originalPages,
 * and creates and initializes the presenter. The presenter is then handed this view and supplies
 * pages through setListItems. A data observer and the page-selection callback keep the selection
 * counter, delete button and Finish button in step. Finish with changes opens a rename dialog, and
 * its positive button checks the name through the presenter before creating the file or asking
 * again.
 */
package com.belrazo.binder.ui.rearrange;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.wonshinhyo.dragrecyclerview.DragRecyclerView;
import com.wonshinhyo.dragrecyclerview.h;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.parceler.Parcels;

public class RearrangeFileFragment extends MvpFragment<RearrangeFileContract.PresenterImpl> implements RearrangeFileContract.View, SimpleBarConfigurationFactory, DragPagesAdapter.OnItemClickListener, View.OnClickListener {

    private final static String TAG = "RearrangeFileFragment";

    /**
     * Set only when the bar configuration's configure runs; until then it is null, which
     * updateSelectionUi guards against.
     */
    private ActionBarView actionBar;
    /**
     * Built in setListItems, so it is null until the presenter supplies pages; the methods that
     * use it null-check it first.
     */
    private DragPagesAdapter adapter;
    private TextView selectedItemsText;
    private DragRecyclerView recyclerView;
    private ImageView deleteButton;

    /**
     * Reference to the file's page list taken in onCreate; hasPageChanges compares it with the
     * list the adapter returns.
     */
    private List<BinderPage> originalPages;
    private BinderFile file = null;

    /**
     * Used both to show the rename dialog and to tell this dialog apart in the positive, negative
     * and getView callbacks.
     */
    private final static String AlertTag_Rename = "rename_dlg";

    /**
     * Adds the current file's extension to the typed name and asks the presenter whether that name
     * exists; the callback either creates the file or reopens the rename dialog.
     */
    private void saveWithName(final String name) {
        // If the source file was deleted meanwhile, the screen closes without saving.
        if (file != null && file.isDeleted()) {
            Log.w(TAG, "performFinish: the original file is deleted!");
            UIDevice.destroyAdaptiveUI(getActivity());
            return;
        }

        // Check if the file exists or not
        String currentName = BinderPageUtil.getPageName(file);
        String fullName;
        // Example: current name "report.docx" with typed "Q3" gives "Q3.docx"; with no current
        // name the result is "Q3.pdf".
        if (!TextUtils.isEmpty(currentName)) {
            fullName = String.format("%s.%s", name, FilenameUtils.getExtension(currentName));
        } else {
            fullName = String.format("%s.pdf", name);
        }
        mPresenter.checkFileExists(fullName, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                Log.i(TAG, "checkFileExists: {}", result);
                // Result false means the name is free, so the pages are used to create the file;
                // result true reopens the dialog with the typed name and a conflict message.
                if (adapter != null && !result) {
                    List<BinderPage> pages = adapter.a();
                    // An empty page list only logs, and the screen stays open.
                    if (pages != null && pages.size() > 0) {
                        mPresenter.createNewFile(pages, name);
                    } else {
                        Log.w(TAG, "performFinish: cannot create a file with empty pages!");
                    }
                } else if (result) {
                    showRenameDialog(name, true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Error code 404 reopens the plain rename dialog; any other error code is ignored
                // and the screen stays as it is.
                if (errorCode == 404) {
                    showRenameDialog(null, false);
                }
            }
        });
    }

    /**
     * Returns true only when the adapter has a non-empty list, originalPages is set, and the lists
     * differ in size or in element-wise, ordered equality. Example: originals [A,B,C] and current
     * [B,A,C] have equal sizes but are not equal, so this returns true. An empty list returns
     * false, so Finish just closes.
     */
    private boolean hasPageChanges() {
        if (adapter != null) {
            List<BinderPage> pages = adapter.a();
            if (pages != null && pages.size() > 0) {
                if (originalPages != null) {
                    if (originalPages.size() != pages.size()) {
                        return true;
                    } else {
                        return !originalPages.equals(pages);
                    }
                }
                return false;
            } else {
                // cannot create a file with empty pages!
                return false;
            }
        }
        return false;
    }

    /**
     * This fragment is both the button handler and the view provider, and the extras bundle
     * carries the file entity, the prefilled text and the extension.
     */
    private void showRenameDialog(final String defaultName, boolean nameConflict) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setPositiveButton(R.string.Save, this);
        builder.setNegativeButton(R.string.Cancel, this);

        Bundle bundle = new Bundle();
        // The entity is only added when a file exists; onClickPositive saves only when it finds
        // this entity, so without a file the Save button does not save.
        if (file != null) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setItemId(file.getId());
            fileVO.setObjectId(file.getObjectId());
            fileVO.setSignFile(file instanceof SignatureFile);
            bundle.putParcelable("entity", Parcels.wrap(fileVO));
        }

        String currentName = BinderPageUtil.getPageName(file);
        // A conflict prefills the field with the rejected name and names it in the message (when
        // it is non-empty); otherwise the field starts with the current name minus its extension.
        if (nameConflict) {
            if (!TextUtils.isEmpty(defaultName)) {
                builder.setMessage(ApplicationDelegate.getString(R.string.file_name_conflict, defaultName));
            }
            bundle.putString("defaultText", defaultName);
        } else {
            builder.setMessage(R.string.rearrange_rename_dlg_content);
            bundle.putString("defaultText", CoreFileUtil.getFileNameNoExtend(currentName));
        }
        bundle.putString("extension", FilenameUtils.getExtension(currentName));
        builder.setExtras(bundle);
        // getView below supplies the edit-text layout for dialogs tagged AlertTag_Rename.
        builder.setView(this);
        builder.setTitle(R.string.rearrange_rename_dlg_title);

        showDialog(builder.create(), AlertTag_Rename);
    }

    private void deleteSelectedPages() {
        if (adapter != null) {
            adapter.removeSelectedPages();
        }
    }

    /**
     * Returns null when there are no arguments or no "vo" parcel; isSignFile decides between a
     * SignatureFile and a plain BinderFile.
     */
    private BinderFile loadFileArgument() {
        if (getArguments() == null) return null;

        BinderFileVO fileVO = Parcels.unwrap(getArguments().getParcelable("vo"));
        if (fileVO != null) {
            if (fileVO.isSignFile()) {
                return fileVO.toSignatureFile();
            } else {
                return fileVO.toBinderFile();
            }
        }
        return null;
    }

    /**
     * Example: 3 selected pages give "3 " followed by the SELECTED string. The Finish button is
     * enabled whenever the adapter has any items, whatever is selected.
     */
    private void updateSelectionUi() {
        // update the selected count
        int selectedCount = 0;
        if (adapter != null) {
            selectedCount = adapter.getSelectedCount();
        }

        if (selectedItemsText != null) {
            selectedItemsText.setText(String.format("%d %s", selectedCount, ApplicationDelegate.getString(R.string.SELECTED)));
        }

        // enable/disable the right button
        if (actionBar != null) {
            boolean hasItems = false;
            if (adapter != null && adapter.getItemCount() > 0) {
                hasItems = true;
            }
            actionBar.enableRightButton(hasItems);
        }
    }

    private void updateDeleteButton() {
        int selectedCount = 0;
        if (adapter != null) {
            selectedCount = adapter.getSelectedCount();
        }
        boolean enableable;
        // The delete button is enabled only when some but not all pages are selected. With 4
        // pages, 4 selected disables it, so the list cannot be emptied this way, and 0 selected
        // disables it too. A null adapter leaves the count at 0, so the short-circuit never calls
        // getItemCount on null.
        if (selectedCount > 0 && selectedCount != adapter.getItemCount()) {
            enableable = true;
        } else {
            enableable = false;
        }
        if (deleteButton != null) {
            deleteButton.setEnabled(enableable);
        }
    }

    /**
     * Only onChanged is overridden, so full data-set notifications refresh the buttons and
     * counter; item-range notifications reach the base class's empty handlers instead.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // update the UI
            updateDeleteButton();
            updateSelectionUi();
        }
    };
    /*-----------------------------------------------------------------------------------------*/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file must be loaded before the presenter is initialized, because initialize receives
        // it.
        file = loadFileArgument();
        if (file != null) {
            originalPages = file.getPages();
        }
        mPresenter = new RearrangeFileContract.PresenterImpl();
        mPresenter.initialize(file);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_rearrange_file, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedItemsText = (TextView) view.findViewById(R.id.tv_selected_items);
        recyclerView = (DragRecyclerView) view.findViewById(R.id.rv_pages);

        // Two columns of page thumbnails.
        final int spanCount = 2;
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);

        deleteButton = (ImageView) view.findViewById(R.id.btn_file_delete);
        deleteButton.setOnClickListener(this);

        // Runs after recyclerView is assigned, because setListItems attaches the adapter to it.
        mPresenter.onViewCreate(this);
    }

    @Override
    public void onDestroyView() {
        // The observer is removed so the adapter stops calling the update methods once this view
        // is gone.
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mPresenter != null) {
            mPresenter.cleanup();
            // Nulled so that later lifecycle calls skip the presenter through their null checks.
            mPresenter = null;
        }
        super.onDestroy();
    }

    /**
     * Plain clicks are ignored; selection changes arrive through onPageSelected.
     */
    @Override
    public void onPageClick(View view, int position, long pageItemId) {
    }

    @Override
    public void onPageSelected(View view, int position, long pageItemId, boolean newState) {
        // update the UI
        updateSelectionUi();
        updateDeleteButton();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean alwaysUseDefault) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // The bar is kept so updateSelectionUi can later enable or disable its right
                // button.
                actionBar = actionBarView;
                actionBarView.setTitle(R.string.rearrange_pages);

                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                actionBarView.showRightButtonAsNormal(R.string.Finish);
            }
        };
    }

    @Override
    public void setListItems(List<BinderPage> pages) {
        // Builds a new adapter each time it is called.
        adapter = new DragPagesAdapter(getContext(), this, pages);
        adapter.a(new h() {
            @Override
            public void a(int start, int to) {
                // The two-int callback clears the selection and calls notifyDataSetChanged, which
                // also fires adapterObserver.onChanged, so the counter and buttons refresh.
                adapter.deselectAll();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void a(int from) {
                // ignore
            }
        });
        // Registered before the adapter is attached so its notifications refresh the counter and
        // buttons.
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView.setAdapter(adapter);
        adapter.b(true);
        adapter.a(false);
        adapter.c(false);
        adapter.setSelectable(true);
    }

    @Override
    public void showProcessingTip() {
        // show the tip
        UIDevice.showLongToast(getContext(), R.string.rearrange_pages_tip);
        // close the UI
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        // Left text cancels, the delete icon removes selected pages, and right text finishes: the
        // rename dialog opens only when hasPageChanges is true, otherwise the screen closes.
        if (vId == R.id.btn_left_text) { // cancel the UI
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (vId == R.id.btn_file_delete) { // Delete
            deleteSelectedPages();
        } else if (vId == R.id.btn_right_text) { // will complete the UI
            if (hasPageChanges()) {
                showRenameDialog(null, false);
            } else { // close the UI
                UIDevice.destroyAdaptiveUI(getActivity());
            }
        }

    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String alertTag = ((DialogFragment) dialog).getTag();
        if (AlertTag_Rename.equals(alertTag)) {
            // Reads the name from the dialog's field and hides the keyboard before acting on it.
            EditText editText = (EditText) ((DialogFragment) dialog).getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), editText);
            String name = editText.getText().toString();
            // The name is trimmed, so "  Q3 " is saved as "Q3"; a blank name reopens the rename
            // dialog.
            if (!TextUtils.isEmpty(name.trim())) {
                Bundle bundle = ((DialogFragment) dialog).getArguments();
                if (bundle != null) {
                    // The save proceeds only when the dialog's arguments hold a BinderFileVO
                    // entity.
                    Object vo = Parcels.unwrap(bundle.getParcelable("entity"));
                    if (vo instanceof BinderFileVO) {
                        BinderFile file = new BinderFile();
                        file.setId(((BinderFileVO) vo).getItemId());
                        file.setObjectId(((BinderFileVO) vo).getObjectId());
                        // save the file
                        saveWithName(name.trim());
                    }
                }
            } else { // empty name: ask again
                showRenameDialog(null, false);
            }
        }
    }

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {
        String alertTag = ((DialogFragment) dialog).getTag();

        if (AlertTag_Rename.equals(alertTag)) {
            // Cancel only hides the keyboard here.
            EditText editText = (EditText) ((DialogFragment) dialog).getDialog().findViewById(R.id.editText);
            AndroidUtils.hideSoftKeyboard(getContext(), editText);
        }
    }

    @Override
    public View getView(AlertDialogFragment dialog) {

        String alertTag = ((DialogFragment) dialog).getTag();
        if (AlertTag_Rename.equals(alertTag)) {
            // Inflates the edit layout as a single-line field, prefilled with defaultText or ""
            // when it is absent.
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            EditText editText = (EditText) v.findViewById(R.id.editText);
            editText.setSingleLine();

            Bundle bundle = ((DialogFragment) dialog).getArguments();
            if (bundle != null) {
                String fileName = bundle.getString("defaultText", "");
                editText.setText(fileName);
            }
            // Selecting all text means typing replaces the suggested name; dialogs with other tags
            // get null.
            editText.selectAll();
            return v;

        }
        return null;
    }
}
