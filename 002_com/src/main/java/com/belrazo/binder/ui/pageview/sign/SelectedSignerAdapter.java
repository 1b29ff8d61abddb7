/*
 * Holds the ordered list of chosen signers and binds one row per signer: a display name and email,
 * a 1-based order number and drag handle that show only while reordering is on, and a round avatar
 * whose ring color is picked by the row's position. The fragment changes the list through
 * addUserObject and removeSigner, which refresh the rows themselves, and through swapData during
 * drags, where the fragment does the notifying. Avatar downloads finish asynchronously, so each
 * holder records the user it currently shows, and a callback for any other user is dropped.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.drawable.SignerCircleCrop;
import com.belrazo.binder.ui.drawable.SignerCirclePlaceholder;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class SelectedSignerAdapter extends RecyclerView.Adapter<SelectedSignerAdapter.SignerViewHolder> {

    /**
     * getUserObjects returns this same list, not a copy, so the fragment reads and submits the
     * live order.
     */
    private List<UserObject> signers;


    private boolean canReorder;

    /**
     * Entries are parsed with Color.parseColor, so each must be a color string it accepts; an
     * empty array would make the modulo in onBindViewHolder divide by zero.
     */
    private String[] avatarColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);


    public SelectedSignerAdapter() {
        signers = new ArrayList<>();
        canReorder = true;
    }

    @NonNull
    @Override
    public SignerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View signerItemView = LayoutInflater.from(ApplicationDelegate.getContext()).inflate(R.layout.row_select_signer_item, viewGroup, false);
        return new SignerViewHolder(signerItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final SignerViewHolder signerViewHolder, final int position) {
        final UserObject user = signers.get(position);
        // boundUser is set before the null check, so a recycled holder forgets its previous user
        // even when this row is null, and late callbacks for that user are ignored.
        signerViewHolder.boundUser = user;
        if (user == null)
            return;
        signerViewHolder.reorderHandler.setVisibility(canReorder ? View.VISIBLE : View.GONE);
        // Rows with no name show the anonymous email and its prefix. Rows with a name but no user
        // id show the email and its prefix. All other rows show the name and email.
        if (TextUtils.isEmpty(user.getName())) {
            signerViewHolder.userName.setText(StringUtils.getEmailPrefix(user.getAnonymousEmail()));
            signerViewHolder.userEmail.setText(user.getAnonymousEmail());

        } else if (TextUtils.isEmpty(user.getUserId())) {
            signerViewHolder.userName.setText(StringUtils.getEmailPrefix(user.getEmail()));
            signerViewHolder.userEmail.setText(user.getEmail());
        } else {
            signerViewHolder.userName.setText(user.getName());
            signerViewHolder.userEmail.setText(user.getEmail());
        }

        signerViewHolder.orderNumber.setVisibility(canReorder ? View.VISIBLE : View.GONE);
        // The label is position + 1, so the first row shows "1"; it only changes when the row is
        // rebound, which is why the fragment rebinds all rows after a drag.
        signerViewHolder.orderNumber.setText(String.valueOf(position + 1));

        final DrawableCrossFadeFactory factory =
                new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        // The color follows the position, not the user: with 5 colors, position 7 gets index 7 % 5
        // = 2, the third color, and a moved row takes the color of its new slot.
        final int color = Color.parseColor(avatarColors[position % avatarColors.length]);

        // Only users with a user id and no anonymous email get a downloaded avatar; everyone else
        // gets the generic email icon.
        if (TextUtils.isEmpty(user.getAnonymousEmail()) && !TextUtils.isEmpty(user.getUserId())) {
            UserAvatarUtil.downloadAvatar4x(user, new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String s, long l, long l1) {

                }

                @Override
                public void onComplete(String s, String s1) {
                    // The holder may have been rebound to another user before the download ended,
                    // and then this result is dropped.
                    if (signerViewHolder.boundUser != user)
                        return;
                    // Memory and disk caching are both skipped so the freshly cached avatar file
                    // is read each time. The placeholder and error image are the default avatar in
                    // a ring of this row's color, and the loaded image is cropped to the same
                    // ring.
                    Glide.with(ApplicationDelegate.getContext())
                            .asDrawable()
                            .load(UserAvatarUtil.getCachedAvatar4x(user))
                            .skipMemoryCache(true)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                                    .centerInside()
                                    .placeholder(new SignerCirclePlaceholder(
                                            BitmapFactory.decodeResource(
                                                    ApplicationDelegate.getContext().getResources(),
                                                    R.drawable.user_default_avatar),
                                            3,
                                            color,
                                            3,
                                            ApplicationDelegate.getColor(R.color.white)))
                                    .error(new SignerCirclePlaceholder(
                                            BitmapFactory.decodeResource(
                                                    ApplicationDelegate.getContext().getResources(),
                                                    R.drawable.user_default_avatar),
                                            3,
                                            color,
                                            3,
                                            ApplicationDelegate.getColor(R.color.white)))
                                    .transform(new SignerCircleCrop(3, color,
                                            3,
                                            ApplicationDelegate.getColor(R.color.white))))
                            .transition(DrawableTransitionOptions.withCrossFade(factory))
                            .into(signerViewHolder.userAvatar);
                }

                @Override
                public void onError(String s, int i, String s1) {
                    // A failed download still tries the cached avatar; if that load fails too,
                    // Glide shows the error drawable.
                    if (signerViewHolder.boundUser != user)
                        return;
                    Glide.with(ApplicationDelegate.getContext())
                            .asDrawable()
                            .load(UserAvatarUtil.getCachedAvatar4x(user))
                            .skipMemoryCache(true)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                                    .centerInside()
                                    .placeholder(new SignerCirclePlaceholder(
                                            BitmapFactory.decodeResource(
                                                    ApplicationDelegate.getContext().getResources(),
                                                    R.drawable.user_default_avatar),
                                            3,
                                            color,
                                            3,
                                            ApplicationDelegate.getColor(R.color.white)))
                                    .error(new SignerCirclePlaceholder(
                                            BitmapFactory.decodeResource(
                                                    ApplicationDelegate.getContext().getResources(),
                                                    R.drawable.user_default_avatar),
                                            3,
                                            color,
                                            3,
                                            ApplicationDelegate.getColor(R.color.white)))
                                    .transform(new SignerCircleCrop(3, color,
                                            3,
                                            ApplicationDelegate.getColor(R.color.white))))
                            .transition(DrawableTransitionOptions.withCrossFade(factory))
                            .into(signerViewHolder.userAvatar);
                }
            });
        } else {
            // Users without a downloaded avatar show the email icon, with the same ring,
            // placeholder and cross-fade as the avatar path.
            Glide.with(ApplicationDelegate.getContext())
                    .asDrawable()
                    .load(R.drawable.email_user_icon)
                    .skipMemoryCache(true)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                            .centerInside()
                            .placeholder(new SignerCirclePlaceholder(
                                    BitmapFactory.decodeResource(
                                            ApplicationDelegate.getContext().getResources(),
                                            R.drawable.user_default_avatar),
                                    3,
                                    color,
                                    3,
                                    ApplicationDelegate.getColor(R.color.white)))
                            .error(new SignerCirclePlaceholder(
                                    BitmapFactory.decodeResource(
                                            ApplicationDelegate.getContext().getResources(),
                                            R.drawable.user_default_avatar),
                                    3,
                                    color,
                                    3,
                                    ApplicationDelegate.getColor(R.color.white)))
                            .transform(new SignerCircleCrop(3, color,
                                    3,
                                    ApplicationDelegate.getColor(R.color.white))))
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(signerViewHolder.userAvatar);
        }

    }

    @Override
    public int getItemCount() {
        return signers.size();
    }

    public List<UserObject> getUserObjects() {
        return signers;
    }

    /**
     * No refresh happens here; the caller must notify, as the fragment does with
     * notifyDataSetChanged.
     */
    public void setCanReorder(boolean canReorder) {
        this.canReorder = canReorder;
    }

    public void removeSigner(int index) {
        // An out-of-range index is ignored, and a valid removal refreshes every row so the order
        // numbers close the gap.
        if (index >= 0 && index < signers.size()) {
            signers.remove(index);
            notifyDataSetChanged();
        }
    }

    public void addUserObject(UserObject signer) {
        // Users without an anonymous email are de-duplicated by List.contains, which uses
        // UserObject's equals.
        if (TextUtils.isEmpty(signer.getAnonymousEmail())) {
            if (!signers.contains(signer)) {
                signers.add(signer);
                notifyDataSetChanged();
            }
        } else {
            // Users with an anonymous email are de-duplicated by that email, so adding the same
            // address twice keeps only the first entry.
            for (UserObject userObject : signers) {
                if (TextUtils.equals(signer.getAnonymousEmail(), userObject.getAnonymousEmail())) {
                    return;
                }
            }
            signers.add(signer);
            notifyDataSetChanged();
        }

    }

    /**
     * Remove-then-insert moves a single row: moving position 0 to 2 in [A,B,C,D] gives [B,C,D] and
     * then [B,C,A,D], which matches notifyItemMoved(0, 2). This method does not notify.
     */
    public void swapData(int fromPosition, int toPosition) {
        try {
            UserObject signer = signers.get(fromPosition);
            signers.remove(fromPosition);
            signers.add(toPosition, signer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Caches the row's view lookups once, so binding does not repeat findViewById.
     */
    class SignerViewHolder extends RecyclerView.ViewHolder {
        private ImageView reorderHandler;
        private ImageView userAvatar;
        private TextView userName;
        private TextView userEmail;
        private TextView orderNumber;
        private UserObject boundUser;

        public SignerViewHolder(@NonNull View itemView) {
            super(itemView);
            reorderHandler = itemView.findViewById(R.id.reorder_handler);
            userAvatar = itemView.findViewById(R.id.user_avatar);
            userName = itemView.findViewById(R.id.user_name);
            userEmail = itemView.findViewById(R.id.user_email);
            orderNumber = itemView.findViewById(R.id.order_number);
        }
    }
}
