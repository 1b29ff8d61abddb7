/*
 * Shows a title-less dialog where the user reorders a binder's signees by dragging, then returns
 * the new order. setData stores a private copy of the list. The DragSortListView drop callback
 * rebuilds that copy with the dragged signee moved, and the adapter is refilled from it so the
 * shown positions renumber. Confirm hands the reordered list to the ReorderListener and closes the
 * dialog; cancel closes it without reporting. setData and setReorderListener must be called before
 * the dialog is shown.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SigneeReorderFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = SigneeReorderFragment.class.getSimpleName();
    private DragSortListView listView;
    private ArrayAdapter<BinderSignee> adapter;
    private List<BinderSignee> signees;
    private ReorderListener reorderListener;


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_reorder_signee, container);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (DragSortListView) view.findViewById(R.id.list_signee);
        listView.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                Log.i(TAG, "drop() called with: from = {}, to = {}", from, to);
                // Dropping a row where it started changes nothing, so the list and the adapter are
                // left alone.
                if (from == to) {
                    return;
                }
                List<BinderSignee> tmp = new ArrayList<>(signees);
                // signees is this dialog's own copy of the list passed to setData, so the caller's
                // list is left untouched until confirm.
                signees.clear();
                // The dragged item ends up at index to, placed after the item at to when moving
                // down and before it when moving up; for [A, B, C, D], from 1 to 3 gives [A, C, D,
                // B], and from 3 to 1 gives [A, D, B, C].
                for (int i = 0; i < tmp.size(); i++) {
                    if (i == from) {
                        continue;
                    }
                    if (i == to) {
                        if (from < to) {
                            signees.add(tmp.get(i));
                            signees.add(tmp.get(from));
                        } else {
                            signees.add(tmp.get(from));
                            signees.add(tmp.get(i));
                        }
                    } else {
                        signees.add(tmp.get(i));
                    }
                }
                // The adapter keeps its own item list, so it is cleared and refilled from signees
                // to redraw the rows and their numbers.
                adapter.clear();
                adapter.addAll(signees);
                adapter.notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        adapter = new SigneeAdapter(getContext());
        // setData must have been called before the view is created.
        // A dialog the system recreates, as after a rotation, has no data or listener: it closes.
        if (signees == null) {
            dismiss();
            return;
        }
        adapter.addAll(signees);
        listView.setAdapter(adapter);
    }

    public void setData(List<BinderSignee> signees) {
        // A null list stays null, which makes onViewCreated dismiss the dialog.
        this.signees = signees == null ? null : new ArrayList<>(signees);
    }

    public void setReorderListener(ReorderListener reorderListener) {
        this.reorderListener = reorderListener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_confirm && reorderListener != null) {
            reorderListener.onReorderDone(signees);
            dismiss();
        }
    }

    /**
     * Each row shows a 1-based position, a circular avatar and the actor's full name; the actor is
     * cast to UserObject for the initials and the name, so every signee's actor must be a
     * UserObject.
     */
    private static class SigneeAdapter extends ArrayAdapter<BinderSignee> {
        public SigneeAdapter(Context context) {
            super(context, R.layout.layout_signee_reorder_item);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            BinderSignee binderSignee = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_signee_reorder_item, parent, false);
            }
            TextView tvPos = (TextView) convertView.findViewById(R.id.tv_pos);
            tvPos.setText(String.valueOf(position + 1));
            MXAvatarImageView imageView = (MXAvatarImageView) convertView.findViewById(R.id.iv_icon);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_name);
            imageView.setShapeType(MXAvatarImageView.SHAPE_CIRCLE);
            //1. avatar
            imageView.setAvatarPicture(binderSignee.getActor().getPicture(), ContactInfo.getInitials((UserObject) binderSignee.getActor()));
            //2.title
            textView.setText(UserNameUtil.getActorFullName((UserObject) binderSignee.getActor()));
            return convertView;
        }
    }

    public interface ReorderListener {
        void onReorderDone(List<BinderSignee> signees);
    }
}
