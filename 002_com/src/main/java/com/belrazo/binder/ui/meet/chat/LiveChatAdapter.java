/*
 * Renders live meeting chat messages in a ListView as two kinds of row. Messages whose sender
 * reports isMyself() use row type 0 and the "talk to" layout. All others, including messages with
 * no sender, use type 1 and the "talk from" layout. newView inflates the row for the position's
 * type, styles its bubble background and stores a ViewHolder in the row's tag. bindView reads that
 * tag back and fills the name line, text and avatar through bindMessage.
 */
package com.belrazo.binder.ui.meet.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.MxChatMessage;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.Participant;

public class LiveChatAdapter extends EnhancedArrayAdapter<MxChatMessage> {

    public LiveChatAdapter(Context context) {
        super(context);
    }

    /**
     * Fills one row from a message. With showAccountName true, the name line is the sender's name
     * and the time joined by the x_dash_x string; with it false, the line shows only the time.
     * With a null message only the content text is cleared, and the name and avatar views keep
     * what they showed before.
     */
    private void bindMessage(ViewHolder holder,
                             MxChatMessage msg,
                             boolean showAccountName) {
        if (msg != null) {
            String avatarURL  = null;

            // The sender is cast to SessionRoster so it can go to the avatar and initials helpers.
            // It may be null, which the later steps check.
            SessionRoster sender = (SessionRoster) msg.getSender();

            TextView name;
            // actorName and avatar come from findViewById on the inflated layout, so each is
            // null-checked before use.
            if ((name = holder.actorName) != null) {
                if (showAccountName) {
                    // With no sender, the name line is left as it was rather than falling back to
                    // the time alone.
                    if (sender != null) {
                        String title;
                        title = ApplicationDelegate.getString(R.string.x_dash_x, sender.getName(), DateFormatUtil.formatOnlyTime(msg.getCreatedTime()));
                        name.setText(title);
                    }
                } else {
                    String time = DateFormatUtil.formatOnlyTime(msg.getCreatedTime());
                    name.setText(time);
                }
            }

            holder.content.setText(msg.getMessage());

            if (sender != null) {
                // avatarURL stays null when the message has no sender.
                avatarURL = UserAvatarUtil.getCachedAvatar(sender);
            }

            FrameLayout avatar;
            if ((avatar = holder.avatar) != null) {
                // The row's sender is kept on the avatar view's tag, so code that reads that tag
                // can reach the roster entry.
                avatar.setTag(sender);
                holder.avatar.setAvatarPicture(avatarURL, ContactInfo.getInitials(sender));
                // The presence indicator is hidden for every bound row.
                holder.avatar.showPresence(false);
            }

        } else {
            holder.content.setText("");
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Defaults to 1 (other), so a null item or a message without a sender is drawn as someone
        // else's. Only a sender whose isMyself() is true gives 0.
        int type = 1;
        
        MxChatMessage item = this.getItem(position);
        if (item != null) {
            Participant sender = item.getSender();
            if (sender != null) {
                type = ((sender != null && sender.isMyself()) ? 0 : 1);
            }
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover exactly the values getItemViewType returns, 0 and 1, so the ListView keeps a
        // separate recycled pool for each layout.
        return 2;
    }


    /**
     * Caches a row's child views. newView stores it as the row's tag and bindView casts the tag
     * back, so both sides depend on this class.
     */
    private class ViewHolder {
        public TextView actorName;
        FlexibleRichTextView content;
        MXAvatarImageView avatar;
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        MxChatMessage item = super.getItem(position);
        LiveChatAdapter.ViewHolder holder = (LiveChatAdapter.ViewHolder) convertView.getTag();
        // Type 1 rows (other senders) show the name and the time; own messages show only the time.
        boolean showName = (getItemViewType(position) == 1);
        bindMessage(holder, item, showName);
    }


    @Override
    protected View newView(Context context, int position, ViewGroup parent, int listType) {
        RelativeLayout convertView = null;
        int type = getItemViewType(position);
        ViewHolder holder = new ViewHolder();

        // The same radius is used for every rounded corner of both bubble shapes.
        float cornerRadius = context.getResources().getDimension(R.dimen.chat_bubble_radius);

        switch(type){
            case 0:// Me
                convertView = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_talk_to, null);

                holder.actorName = (TextView) convertView.findViewById(R.id.tv_actor_name);

                holder.content = (FlexibleRichTextView) convertView.findViewById(R.id.tv_talk_content_flex);
                holder.content.setTextColor(Color.WHITE);
                holder.avatar = (MXAvatarImageView)convertView.findViewById(R.id.avatar);

                holder.content.setTextColor(context.getResources().getColor(R.color.chat_text_color));
                // The layout's background must be a GradientDrawable or this cast fails. Own
                // messages get a white fill and a 1 pixel mxGrey20 border.
                GradientDrawable bgDrawable = (GradientDrawable) convertView.findViewById(R.id.layout_talk_content).getBackground();
                bgDrawable.setColor(context.getResources().getColor(R.color.white));
                bgDrawable.setStroke(1, context.getResources().getColor(R.color.mxGrey20));

                // GradientDrawable takes corner radii as four x/y pairs in the order top-left,
                // top-right, bottom-right, bottom-left. The zeros in the third pair square off the
                // bottom-right corner of own bubbles.
                float[] radius = new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        0,0,
                        cornerRadius, cornerRadius
                }; // 每一组分别代表一个角的横向半径和竖向半径
                bgDrawable.setCornerRadii(radius);

                break;
            case 1:// Other
                convertView = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_talk_from, null);

                holder.actorName = (TextView) convertView.findViewById(R.id.tv_actor_name);
                holder.actorName.setTextColor(Color.BLACK);

                holder.content = (FlexibleRichTextView) convertView.findViewById(R.id.tv_talk_content_flex);
                holder.avatar = (MXAvatarImageView)convertView.findViewById(R.id.avatar);

                holder.content.setTextColor(context.getResources().getColor(R.color.chat_text_color));
                GradientDrawable fromDrawable = (GradientDrawable) convertView.findViewById(R.id.layout_talk_content).getBackground();
                // Same pair order as above, with the zeros in the fourth pair, so other senders'
                // bubbles have a square bottom-left corner. The fill and stroke come from the
                // layout unchanged.
                float[] fromRadius = new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        0,0
                }; // 每一组分别代表一个角的横向半径和竖向半径
                fromDrawable.setCornerRadii(fromRadius);

                break;
        }

        // convertView stays null only for a type other than 0 or 1, which getItemViewType does not
        // produce. The holder tag set here is what bindView reads later.
        if (convertView != null){
            convertView.setTag(holder);
        }

        return convertView;
    }

}
