/*
 * Shows the pages held by the activity-scoped DocScanViewModel in a ViewPager and lets the user
 * crop, delete, rescan, rename or send them. The fragment registers an EventListener on the view
 * model, and each add, delete or crop event goes through onPagesUpdated. That method reloads the
 * adapter, clamps the current index to the new page count and refreshes the page counter. When the
 * page list becomes empty it navigates to the scan fragment instead. The rename dialog uses this
 * fragment both to build its body and to handle its positive button, and recognises the dialog by
 * the DLG_RENAME tag.
 */
package com.belrazo.binder.ui.scan;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ManageDocFragment extends MXFragment implements AlertDialogFragment.ViewDelegate {
    private static final String TAG = ManageDocFragment.class.getSimpleName();
    /**
     * Tag shared by showRenameDialog, getView and onClickPositive, so the two dialog callbacks can
     * tell the rename dialog apart from any other dialog they receive.
     */
    private static final String DLG_RENAME = "dlg_rename";
    private static final String DLG_CLOSE = "dlg_close";

    private DocScanViewModel mViewModel;

    private ActionBarView mActionBar;
    private ImageButton mCropButton;
    private ImageButton mScanButton;
    private ImageButton mDeleteButton;
    private TextView mPageInfoTextView;
    private ViewPager mViewPager;

    /**
     * Index of the page shown in the pager, or -1 before the first onPagesUpdated. The delete and
     * crop actions read it, so it must match the visible page. onPageSelected keeps it in sync,
     * but only while the fragment is resumed.
     */
    private int mCurrentPosition = -1;
    private DocPagerAdapter mAdapter;

    private final View.OnClickListener mActionBarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The action bar reports clicks on its child views, so the action is chosen by the
            // clicked view's id: the left text cancels, the right text sends, and the title
            // renames.
            int id = view.getId();
            if (id == R.id.btn_left_text) {
                //Cancel
                mViewModel.cancel();
            } else if (id == R.id.btn_right_text) {
                //Send
                showProgress();
                // Progress is shown before the PDF build starts, so the indicator is already up
                // while the view model works.
                mViewModel.createPdf();
            } else if (id == R.id.tv_title) {
                //Rename
                showRenameDialog();
            }
        }

    };

    private final View.OnClickListener mDeleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the view model is changed here. The pager and the counter are refreshed later
            // in onPagesUpdated, which is reached from the listener's onPageDeleted.
            mViewModel.removePage(mAdapter.getPage(mCurrentPosition));
        }

    };

    /**
     * An added page scrolls to the last index so the new page is shown. A delete or crop keeps the
     * current index, and onPagesUpdated clamps it if it no longer fits.
     */
    private final DocScanViewModel.EventListener mEventListener = new DocScanViewModel.EventListener() {

        @Override
        public void onPageAdded(String pagePath) {
            onPagesUpdated(true);
        }

        @Override
        public void onPageDeleted(String pagePath) {
            onPagesUpdated(false);
        }

        @Override
        public void onPageCropped(String pagePath) {
            onPagesUpdated(false);
        }

    };

    /**
     * Only selection is handled. It keeps mCurrentPosition in step with the visible page and
     * updates the counter.
     */
    private final ViewPager.OnPageChangeListener mOnPageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    mCurrentPosition = position;
                    Log.d(TAG, "onPageSelected: " + position);
                    updateInfoView();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };

    /**
     * The counter shows a 1-based position over the total; for example, index 2 of 5 pages gives 3
     * and 5. With an empty adapter the position is forced to 0, whatever mCurrentPosition holds.
     */
    private void updateInfoView() {
        int count = mAdapter.getCount();
        int pos = mCurrentPosition + 1;
        if (count == 0) {
            pos = 0;
        }
        mPageInfoTextView.setText(
                ApplicationDelegate.getString(R.string.page_count_format, pos, count));
    }

    /**
     * The page path travels under the key "crop_file_name", so the crop destination must read the
     * same key.
     */
    private Bundle getCropBundle() {
        Bundle bundle = new Bundle();
        String page = mAdapter.getPage(mCurrentPosition);
        bundle.putString("crop_file_name", page);
        return bundle;
    }

    /**
     * If the list is empty, it navigates to scan and returns before the adapter is touched.
     * Otherwise, the index is clamped as follows. With 3 pages at index 2, a delete leaves size 2;
     * since 2 >= 2, the index becomes 1. An add with scrollToLast gives size - 1. The initial -1
     * becomes 0.
     */
    private void onPagesUpdated(boolean scrollToLast) {
        List<String> pages = mViewModel.getPages();
        int size = pages.size();
        if (size == 0) {
            Navigation.findNavController(mViewPager)
                    .navigate(R.id.action_manageDocFragment_to_scanDocFragment);
            return;
        }

        Log.d(TAG, "onPagesUpdated, pages count = " + size);
        mAdapter.setPages(pages);
        // The pager must see the new list before setCurrentItem, or the target index may be out of
        // the adapter's old range.
        mAdapter.notifyDataSetChanged();

        if (scrollToLast || mCurrentPosition >= size) {
            mCurrentPosition = size - 1;
        } else if (mCurrentPosition < 0) {
            mCurrentPosition = 0;
        }
        // Passing false jumps straight to the page with no smooth-scroll animation.
        mViewPager.setCurrentItem(mCurrentPosition, false);
        Log.d(TAG, "onPagesUpdated, scroll to page " + mCurrentPosition);
        updateInfoView();
    }

    /**
     * The dialog is skipped if the fragment is detached. setView(this) makes the dialog ask
     * getView below for its body, and the positive button comes back through onClickPositive.
     */
    private void showRenameDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        builder.setTitle(R.string.Rename)
                .setView(this)
                .setPositiveButton(R.string.Rename, this)
                .setNegativeButton(R.string.Cancel);
        super.showDialog(builder.create(), DLG_RENAME);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The view model is obtained from the activity, so every fragment in the same activity
            // gets the same instance and shares its pages and file name.
            mViewModel = ViewModelProviders.of(activity).get(DocScanViewModel.class);
            mViewModel.setEventListener(mEventListener);
            mAdapter = new DocPagerAdapter(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_manage_doc, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        mActionBar = (ActionBarView) view.findViewById(R.id.manage_doc_title_bar);
        mActionBar.setOnClickListener(mActionBarClickListener);
        mActionBar.setTitle(mViewModel.getFileName());
        mActionBar.showLeftButtonAsNormal(R.string.Cancel);
        mActionBar.showRightButtonAsNormal(R.string.Send);

        mCropButton = (ImageButton) view.findViewById(R.id.manage_doc_crop);
        mCropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.findNavController(mCropButton)
                        .navigate(R.id.action_manageDocFragment_to_cropDocFragment,
                                getCropBundle());
            }
        });

        mScanButton = (ImageButton) view.findViewById(R.id.manage_doc_scan);
        mScanButton.setOnClickListener(
                Navigation.createNavigateOnClickListener(R.id.action_manageDocFragment_to_scanDocFragment));

        mDeleteButton = (ImageButton) view.findViewById(R.id.manage_doc_delete);
        mDeleteButton.setOnClickListener(mDeleteClickListener);

        mPageInfoTextView = (TextView) view.findViewById(R.id.manage_doc_info);
        mViewPager = (ViewPager) view.findViewById(R.id.manage_doc_page);
        // The adapter is attached empty here. It gets its pages in onResume through
        // onPagesUpdated.
        mViewPager.setAdapter(mAdapter);
    }

    @Override
    public View getView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if (DLG_RENAME.equals(tag)) {
            // The rename body holds a single-line field with the current file name fully selected,
            // so typing replaces it. Dialogs with any other tag fall back to the base view.
            FragmentActivity activity = Objects.requireNonNull(ManageDocFragment.this.getActivity());
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_with_edit, null);

            EditText editText = (EditText) view.findViewById(R.id.editText);
            editText.setSingleLine();
            editText.setText(mViewModel.getFileName());
            editText.selectAll();

            return view;
        }

        return super.getView(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        // The listener is only attached between onResume and onPause.
        mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        onPagesUpdated(false);

        // The listener is added after the refresh, so the setCurrentItem call inside
        // onPagesUpdated is not reported back through onPageSelected during resume.
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);

        String tag = dialog.getTag();
        if (DLG_RENAME.equals(tag)) {
            // The field is read from the shown dialog. An empty name is ignored and leaves the
            // title unchanged. The keyboard is hidden either way.
            EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String newFileName = editText.getText().toString();
            if (!TextUtils.isEmpty(newFileName)) {
                mViewModel.updateFileName(newFileName);
                mActionBar.setTitle(newFileName);
            }
            UIDevice.hideSoftKeyboard(this.getActivity(), editText);
        }
    }

}
