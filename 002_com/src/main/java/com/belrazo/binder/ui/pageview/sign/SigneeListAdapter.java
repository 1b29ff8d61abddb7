/*
 * Shows one row per signee, with a round avatar ringed in a color picked by row position, the
 * signee's name or email, and a check badge when the signee has elements. One row at a time is
 * selected, and selectedPosition tracks it. Clicks and checkSelectSignee only change that field
 * and rebind every row. The selection callback fires later, when the selected row is bound. Two
 * one-shot flags shape that callback: checkSigneeHasElement suppresses the next one, and
 * checkSelectSignee makes the next one pass false for updateScrollPosition.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.am.svg.SvgElement;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.drawable.SignerCircleCrop;
import com.belrazo.binder.ui.drawable.SignerCirclePlaceholder;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class SigneeListAdapter extends RecyclerView.Adapter<SigneeListAdapter.SigneeViewHolder> {
    private List<BinderSignee> signees = new ArrayList<>();
    private String[] colors;
    /**
     * Starts at 0, so the first row is selected at first and its first bind reports it to the
     * listener.
     */
    private int selectedPosition = 0;
    private OnItemClickListener itemClickListener;
    /**
     * Passed to the listener as updateScrollPosition. It is set false only by checkSelectSignee
     * and goes back to true right after the callback uses it.
     */
    private boolean notifyOnSelect = true;
    /**
     * When true, the next bind of the selected row skips the callback and clears this flag.
     */
    private boolean elementCheckPending = false;

    public SigneeListAdapter() {
        // Loaded once. The array must not be empty, since onBindViewHolder takes the position
        // modulo its length.
        colors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);
    }

    public void setBinderSignees(List<BinderSignee> signees) {
        // Keeps the caller's list itself, not a copy, and asks for no rebind.
        this.signees = signees;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public SigneeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ApplicationDelegate.getContext()).inflate(R.layout.signee_list_item, parent, false);
        return new SigneeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SigneeViewHolder holder, final int position) {
        // A null signee or actor returns before any view is set, so the selection callback is
        // skipped for that row as well.
        BinderSignee signee = signees.get(position);
        if (signee == null) return;

        UserObject user = signee.getActor();
        if (user == null) return;

        DrawableCrossFadeFactory factory =
                new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

        // Colors repeat by row. With a 4-entry array, position 6 uses index 2. The same color goes
        // to the placeholder, the error image, the ring crop and the badge.
        int colorIndex = position % colors.length;
        int color = Color.parseColor(colors[colorIndex]);
        // Anonymous signees get a fixed email icon and their email as the label. Others get their
        // cached avatar and display name.
        if (signee.isAnonymousSignee()) {
            Glide.with(ApplicationDelegate.getContext())
                    .asDrawable()
                    .load(R.drawable.email_user_icon)
                    .apply(RequestOptions
                            .diskCacheStrategyOf(DiskCacheStrategy.NONE)
                            .centerInside()
                            .placeholder(new SignerCirclePlaceholder(
                                    BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.user_default_avatar),
                                    2, color, 2, ApplicationDelegate.getColor(R.color.mxBg1)))
                            .error(new SignerCirclePlaceholder(
                                    BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.user_default_avatar),
                                    2, color, 2, ApplicationDelegate.getColor(R.color.mxBg1)))
                            .transform(new SignerCircleCrop(2, color, 2, ApplicationDelegate.getColor(R.color.mxBg1)))

                    )
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(holder.avatarView);
            holder.nameView.setText(signee.getActor().getEmail());
        } else {
            Glide.with(ApplicationDelegate.getContext())
                    .asDrawable()
                    .load(UserAvatarUtil.getCachedAvatar2x(user))
                    .apply(RequestOptions
                            .diskCacheStrategyOf(DiskCacheStrategy.NONE)
                            .centerInside()
                            .placeholder(new SignerCirclePlaceholder(
                                    BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.user_default_avatar),
                                    2, color, 2, ApplicationDelegate.getColor(R.color.mxBg1)))
                            .error(new SignerCirclePlaceholder(
                                    BitmapFactory.decodeResource(ApplicationDelegate.getContext().getResources(), R.drawable.user_default_avatar),
                                    2, color, 2,ApplicationDelegate.getColor(R.color.mxBg1)))
                            .transform(new SignerCircleCrop(2, color, 2, ApplicationDelegate.getColor(R.color.mxBg1)))

                    )
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(holder.avatarView);
            holder.nameView.setText(signee.getActor().getName());
        }

        // The badge shows only when the signee has at least one element. A recycled holder is set
        // to GONE otherwise.
        if (signee.getElementCount() > 0)
            holder.completedBadge.setVisibility(View.VISIBLE);
        else
            holder.completedBadge.setVisibility(View.GONE);
        holder.completedBadge.setImageDrawable(new CompletedBadge(color, R.drawable.checkmark_icon));

        // The listener is reached from binding, not from the click. It can therefore fire again on
        // any rebind of the selected row, such as a full notifyDataSetChanged or scrolling back to
        // it.
        if (position == selectedPosition) {
            holder.layout.setBackgroundResource(R.drawable.signee_selected_bg);
            if (itemClickListener != null && !elementCheckPending) {
                itemClickListener.onItemClick(signee, position, notifyOnSelect);
                notifyOnSelect = true;
            }
            // Cleared only here, so the flag stays set until the selected row is actually bound.
            elementCheckPending = false;
        } else {
            holder.layout.setBackgroundResource(R.drawable.signee_normal_bg);
        }

        // Captures the position at bind time. Clicking only records the selection and rebinds all
        // rows, and the callback then comes from the branch above.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return signees.size();
    }

    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    public BinderSignee getBinderSignee(int position) {
        if (position >= 0 && position < signees.size())
            return signees.get(position);
        return null;
    }

    /**
     * Rebinds every row to refresh the badges without firing the selection callback for the row
     * that stays selected.
     */
    public void checkSigneeHasElement() {
        elementCheckPending = true;
        this.notifyDataSetChanged();
    }

    /**
     * Finds the user that AnnotationDataMgr links to the element's unique id. It then selects the
     * first signee with that actor whose index differs from the current selection. A null owner,
     * or a match only at the current selection, changes nothing. On a change, the next callback
     * passes false for updateScrollPosition.
     */
    public void checkSelectSignee(SvgElement element) {
        UserObject owner = AnnotationDataMgr.getInstance().getSignee(element.getUniqueId());
        if (owner != null) {
            for (int i=0; i<signees.size(); i++) {
                if (owner.equals(signees.get(i).getActor()) && i != selectedPosition) {
                    selectedPosition = i;
                    notifyOnSelect = false;
                    this.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Looks up the four row views once per inflated item so that binding does not search for them
     * again.
     */
    class SigneeViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout layout;
        private ImageView avatarView;
        private ImageView completedBadge;
        private TextView nameView;

        public SigneeViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.signee_layout);
            avatarView = itemView.findViewById(R.id.signee_icon);
            completedBadge = itemView.findViewById(R.id.signee_completed_badge);
            nameView = itemView.findViewById(R.id.signee_name);
        }
    }

    /**
     * updateScrollPosition is false only for the callback that follows checkSelectSignee.
     */
    public interface OnItemClickListener {
        void onItemClick(BinderSignee signee, int position, boolean updateScrollPosition);
    }
}
