// Stand-in for the ActionSheet fragment (an ActionSheet variant that lists ActionItems), which no
// registry serves: a plain bottom list of the items and a cancel button, shown as a dialog
// fragment; a click reports the item's action id.
package com.actionsheet.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import net.londatiga.android.ActionItem;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetFragment extends DialogFragment {
    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";

    public interface ActionSheetListener {
        void onDismiss(ActionSheetFragment actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheetFragment actionSheet, int itemId);
    }

    private ActionSheetListener listener;
    private boolean isCancel = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public void dismissSheet() {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final ArrayList<ActionItem> items = args.getParcelableArrayList(ARG_ITEMS);
        String[] titles = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ActionItem item = items.get(i);
            titles[i] = item.getTitle() != null ? item.getTitle() : getString(item.getTitleResId());
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        isCancel = false;
                        if (listener != null) {
                            listener.onOtherButtonClick(ActionSheetFragment.this, items.get(which).getActionId());
                        }
                    }
                })
                .setNegativeButton(args.getString(ARG_CANCEL_TITLE), null)
                .create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(this, isCancel);
        }
    }

    public static class Builder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private String cancelButtonTitle;
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;
        private List<ActionItem> actionItems = new ArrayList<ActionItem>();
        private String tag = "actionSheet";

        Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            this.cancelButtonTitle = title;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setActionItems(List<ActionItem> items) {
            this.actionItems = items;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ActionSheetFragment show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_TITLE, cancelButtonTitle);
            args.putParcelableArrayList(ARG_ITEMS, new ArrayList<ActionItem>(actionItems));
            args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelableOnTouchOutside);
            ActionSheetFragment fragment = new ActionSheetFragment();
            fragment.setArguments(args);
            fragment.listener = listener;
            fragment.show(fragmentManager, tag);
            return fragment;
        }
    }
}
