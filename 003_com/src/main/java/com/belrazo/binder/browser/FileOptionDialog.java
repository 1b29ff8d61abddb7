/*
 * Shows a small action menu of up to four rows (add file, new folder, select, select all) in a
 * dialog window. newInstance stores show, enable and view-kind flags in the arguments bundle, and
 * the private getters read them back. onCreateView builds a map from action id to label and hands
 * it to OptionAdapter, which keeps ids and labels in matching order and draws each row's icon and
 * enabled state. A row click dismisses the dialog first and then forwards the click to the
 * listener from setItemClickListener, with the action id (0 to 3) as the id argument. onStart
 * sizes the window and updateWindowLayout anchors it to the bottom edge.
 */
package com.belrazo.binder.browser;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;

public class FileOptionDialog extends DialogFragment {

    private ListView listView;

    /**
     * Plain field rather than an argument, so a recreated instance has no listener until it is set
     * again; null means clicks only dismiss the dialog.
     */
    private OnItemClickListener itemClickListener;

    /**
     * Adapter whose positions are list rows but whose item ids are the action ids, so missing rows
     * shift positions but never ids.
     */
    private class OptionAdapter extends ArrayAdapter<String> {
        /**
         * itemIds[i] is the action id of the label at position i; getItemId, iconFor and isEnabled
         * all go through it.
         */
        private final int[] itemIds;

        public OptionAdapter(Context context, SparseIntArray resources) {
            super(context, R.layout.mx_item_file_option);

            // SparseIntArray keeps its keys in ascending order, so ids come out sorted. With add
            // file hidden and new folder shown, the keys are 1, 2, 3, and position 0 maps to id 1.
            int count = resources.size();
            itemIds = new int[count];
            for (int i = 0; i < count; ++i) {
                itemIds[i] = resources.keyAt(i);
            }

            // Labels are added in the same index order as itemIds so the text at position i
            // belongs to itemIds[i].
            for (int i = 0; i < count; ++i) {
                super.add(context.getString(resources.valueAt(i)));
            }
        }

        /** {@inheritDoc} */
        @Override
        public long getItemId(int position) {
            // The action id returned here is what the ListView passes as id to the click listener.
            return itemIds[position];
        }

        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one; otherwise inflates the row
            // layout without attaching it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mx_item_file_option,
                        parent,
                        false);
            }

            ImageButton iconView = (ImageButton) convertView.findViewById(R.id.icon);
            iconView.setImageResource(iconFor(position));
            // Icon and text share the enabled state so a disabled action is drawn dimmed; the
            // ListView also checks isEnabled and does not deliver clicks for disabled rows.
            iconView.setEnabled(isEnabled(position));

            TextView titleView = (TextView) convertView.findViewById(R.id.text);
            titleView.setText(super.getItem(position));
            titleView.setEnabled(isEnabled(position));

            return convertView;
        }

        /**
         * Maps an action id to its drawable; ids outside 0 to 3 give 0.
         */
        private int iconFor(int position) {
            switch ((int) getItemId(position)) {

                case 0:
                    return R.drawable.mx_selector_file_menu_add;

                case 1:
                    return R.drawable.mx_selector_file_menu_addfolder;

                case 2:
                    return R.drawable.mx_files_menu_select_selector;

                case 3:
                    return R.drawable.mx_files_menu_selectall_selector;

                default:
                    return 0;

            }
        }

        @Override
        public boolean isEnabled(int position) {
            switch ((int) getItemId(position)) {

                case 0:
                    return canAddFile();

                case 1:
                    return canCreateFolder();

                case 2:
                    return canSelectFiles();

                case 3:
                    return canSelectAllFiles();

                default:
                    return super.isEnabled(position);

            }
        }
    }

    /**
     * The show flags decide whether the add file and new folder rows exist at all, while the
     * enable flags only decide whether rows can be clicked. The two select rows are always
     * present, and isFilesView only picks between file and page labels for them.
     */
    public static FileOptionDialog newInstance(boolean enableAddFileAction,
            boolean enableNewFolderAction, boolean enableSelectAction,
            boolean enableSelectAllAction, boolean showAddFileAction,
            boolean showNewFolderAction, boolean isFilesView) {
        FileOptionDialog dialog = new FileOptionDialog();
        Bundle save = new Bundle();
        save.putBoolean("enableAddFile", enableAddFileAction);
        save.putBoolean("enableNewFolder", enableNewFolderAction);
        save.putBoolean("enableSelectFiles", enableSelectAction);
        save.putBoolean("enableSelectAllFiles", enableSelectAllAction);
        save.putBoolean("showAddFile", showAddFileAction);
        save.putBoolean("showNewFolder", showNewFolderAction);
        save.putBoolean("isFilesView", isFilesView);
        // Arguments are kept by the fragment and read by the getters below, so the flags are
        // available again if the fragment is recreated.
        dialog.setArguments(save);
        return dialog;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle runs in onCreate because the style must be set before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, 16973939);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // Dims the screen behind the dialog to 60 percent.
        params.dimAmount = 0.6F;
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            // Fixed 600-pixel width on tablets; phones use the full screen width.
            params.width = 600;
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // Transparent window background so only the inflated layout's own background is drawn.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.DialogAnimation);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentsView = inflater.inflate(R.layout.mx_file_option_dialog, container, false);

        listView = (ListView) contentsView.findViewById(android.R.id.list);

        // Keys are action ids (0 add file, 1 new folder, 2 select, 3 select all), values are
        // string resources for the labels.
        final SparseIntArray resources = new SparseIntArray();
        if (shouldShowAddFile()) {
            resources.put(0, R.string.Add_File);
        }
        if (shouldShowNewFolder()) {
            resources.put(1, R.string.New_Folder);
        }
        if (isFilesView()) {
            resources.put(2, R.string.Select_Files);
            resources.put(3, R.string.Select_All_Files);
        } else {
            resources.put(2, R.string.Select_Pages);
            resources.put(3, R.string.Select_All_Pages);
        }
        final OptionAdapter adapter = new OptionAdapter(getActivity(), resources);
        listView.setAdapter(adapter);
        // Dismisses before forwarding, so the listener runs after the dialog has been asked to
        // close.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileOptionDialog.this.dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });

        // Applies gravity and offset once the dialog window exists, before onStart sets the size.
        updateWindowLayout();

        return contentsView;
    }

    /**
     * Tablets anchor the dialog to the bottom right, phones to the bottom centre.
     */
    private void updateWindowLayout() {
        final Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // on tablets the dialog sits at the bottom right, above the action bar
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            window.setGravity(Gravity.RIGHT | Gravity.BOTTOM);

            final int actionBarHeight = ApplicationDelegate
                    .getDimensionPixelSize2(R.dimen.action_bar_height);
            // With bottom gravity, y lifts the window up from the bottom edge by the action bar
            // height.
            params.y = actionBarHeight;
        } else {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }

        window.setAttributes(params);
    }

    /**
     * Each getter returns false when no arguments are set, so an instance not made through
     * newInstance shows only the two page-select rows, both disabled.
     */
    private boolean canAddFile() {
        if (getArguments() == null) {
            return false;
        }
        return this.getArguments().getBoolean("enableAddFile");
    }

    private boolean canCreateFolder() {
        if (getArguments() == null) {
            return false;
        }
        return this.getArguments().getBoolean("enableNewFolder");
    }

    private boolean canSelectFiles() {
        if (getArguments() == null) {
            return false;
        }
        return this.getArguments().getBoolean("enableSelectFiles");
    }

    private boolean canSelectAllFiles() {
        if (getArguments() == null) {
            return false;
        }
        return this.getArguments().getBoolean("enableSelectAllFiles");
    }

    private boolean shouldShowAddFile() {
        if (getArguments() == null) {
            return false;
        }
        return this.getArguments().getBoolean("showAddFile");
    }

    private boolean shouldShowNewFolder() {
        if (getArguments() == null) {
            return false;
        }
        return this.getArguments().getBoolean("showNewFolder");
    }

    private boolean isFilesView() {
        if (getArguments() == null) {
            return false;
        }
        return this.getArguments().getBoolean("isFilesView");
    }
}
