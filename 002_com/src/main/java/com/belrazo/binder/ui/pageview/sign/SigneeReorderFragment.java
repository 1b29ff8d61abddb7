/*
 * Dialog that lets the user drag signees into a new order. setData stores a copy of the list. Each
 * drop rebuilds that copy and reloads the list adapter from it. Confirm hands the copy to
 * ReorderListener and closes, while cancel just closes. setData, and setReorderListener for
 * confirm to work, must be called before the view is created.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.drawable.CircleCrop;
import com.belrazo.binder.ui.drawable.CirclePlaceholder;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SigneeReorderFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = SigneeReorderFragment.class.getSimpleName();

    private DragSortListView listView;
    private List<BinderSignee> signees;
    private ArrayAdapter<BinderSignee> adapter;
    private ReorderListener reorderListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Window features have to be requested before the dialog's content is set, so this happens
        // here, before onCreateView.
        window.requestFeature(Window.FEATURE_NO_TITLE);//Remove title bar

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

        listView = view.findViewById(R.id.list_signee);
        listView.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                Log.i(TAG, "drop() called with: from = {}, to = {}", from, to);
                // Dropping an item where it started leaves the list and adapter unchanged.
                if (from == to) {
                    return;
                }

                // The snapshot is needed because the same list is cleared and refilled below. This
                // list is the dialog's own copy of the one given to setData, so the caller's list
                // is left untouched until confirm.
                List<BinderSignee> newList = new ArrayList<>(signees);
                signees.clear();

                // Moves the item at from to index to, shifting the items in between. Example: with
                // [A,B,C,D], from=1, to=3 gives [A,C,D,B]. With from=3, to=1, D is added before B,
                // giving [A,D,B,C].
                for(int i = 0; i < newList.size(); i++) {
                    if(i != from) {
                        if(i == to && from > to) {
                            signees.add(newList.get(from));
                        }

                        signees.add(newList.get(i));
                        if (i == to && from < to) {
                            signees.add(newList.get(from));
                        }
                    }
                }
                // The adapter holds its own entries, so it is refilled from signees to keep its
                // order the same as the list returned on confirm.
                adapter.clear();
                adapter.addAll(signees);
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);

        // The adapter is created before the null check, but it is only filled and attached when
        // data exists.
        adapter = new SigneeReorderAdapter(getContext());
        // setData must be called before the view is created, since signees is read here.
        // A dialog the system recreates, as after a rotation, has no data or listener: it closes.
        if (signees == null) {
            dismiss();
            return;
        }
        adapter.addAll(signees);
        listView.setAdapter(adapter);
    }

    public void setData(List<BinderSignee> signees) {
        // Copies the input so drops never change the caller's list. A null input stays null, which
        // closes the dialog once its view is created.
        this.signees = signees == null ? null : new ArrayList<>(signees);
    }

    public void setReorderListener(ReorderListener reorderListener) {
        this.reorderListener = reorderListener;
    }

    /**
     * Cancel closes the dialog and drops any reordering. Confirm with no listener does nothing and
     * leaves the dialog open.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_cancel) {
            dismiss();
        } else if (i == R.id.btn_confirm) {
            if (reorderListener != null) {
                // Hands over the dialog's own reordered copy.
                reorderListener.onReorderDone(signees);
                dismiss();
            }
        }
    }

    public interface ReorderListener {
        void onReorderDone(List<BinderSignee> signees);
    }

    /**
     * Binds one drag-sortable row per signee: a one-based position number, a round avatar and the
     * full name.
     */
    private static class SigneeReorderAdapter extends ArrayAdapter<BinderSignee> {
        public SigneeReorderAdapter(Context context) {
            super(context, R.layout.layout_signee_reorder_item);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            BinderSignee signee = getItem(position);
            View view = null;
            // Reuses a recycled row when the list offers one and inflates a new row otherwise.
            if (convertView != null) {
                view = convertView;
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_signee_reorder_item, parent, false);
            }

            ((TextView) view.findViewById(R.id.tv_pos)).setText(String.valueOf(position + 1));

            ImageView icon = view.findViewById(R.id.iv_icon);
            TextView name = view.findViewById(R.id.tv_name);
            // The signee's initials in a circle serve as both the placeholder and the error image,
            // and a grey ring crop frames the loaded avatar.
            MXImageLoader.load(UserAvatarUtil.getCachedAvatar2x(signee.getActor()), new CirclePlaceholder(ContactInfo.getInitials(signee.getActor())), new CirclePlaceholder(ContactInfo.getInitials(signee.getActor())), icon, false, new CircleCrop(2, ApplicationDelegate.getColor(R.color.mxGrey20)), ImageView.ScaleType.CENTER_INSIDE);

            // Uses UserNameUtil's full name, unlike the selection list's adapter, which shows the
            // name or email from the actor directly.
            name.setText(UserNameUtil.getActorFullName(signee.getActor()));
            return view;
        }
    }
}
