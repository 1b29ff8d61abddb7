/*
 * Supplies grid cells for a list of emojicons. Each cell inflates one layout and is reused through
 * a holder stored in the view's tag. Two marker emojicons, empty and delete, render without text:
 * both hide the text view, and only the delete marker shows the image view. Ordinary entries show
 * their emoji text and collapse the image. The system-default flag is handed to each text view
 * when its cell is first inflated.
 */
package com.belrazo.binder.ui.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belrazo.binder.R;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;

import java.util.List;

class EmojiconArrayAdapter extends ArrayAdapter<Emojicon> {
    private boolean useSystemDefault = false;
    public static Emojicon emptyEmoji = new Emojicon("Emoji_empty");
    public static Emojicon deleteEmoji = new Emojicon("Emoji_delete");

    public EmojiconArrayAdapter(Context context, List<Emojicon> data) {
        super(context, R.layout.emojicon_item, data);
        useSystemDefault = false;
    }

    public EmojiconArrayAdapter(Context context, List<Emojicon> data, boolean useSystemDefault) {
        super(context, R.layout.emojicon_item, data);
        this.useSystemDefault = useSystemDefault;
    }

    public EmojiconArrayAdapter(Context context, Emojicon[] data, boolean useSystemDefault) {
        super(context, R.layout.emojicon_item, data);
        this.useSystemDefault = useSystemDefault;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = View.inflate(getContext(), R.layout.emojicon_item, null);
            holder = new ViewHolder();
            holder.emojiconText = (EmojiconTextView) v.findViewById(R.id.emojicon_icon);
            // The flag is applied only when a cell is inflated, so a recycled cell keeps the value
            // it was created with.
            holder.emojiconText.setUseSystemDefault(useSystemDefault);
            holder.icon = (ImageView) v.findViewById(R.id.iv_other);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final Emojicon emoji = getItem(position);
        // Markers are matched with equals against the shared static instances, so the list must
        // hold entries equal to those objects.
        if (emoji.equals(emptyEmoji) || emoji.equals(deleteEmoji)) {
            holder.emojiconText.setVisibility(View.INVISIBLE);
            holder.icon.setVisibility(emoji.equals(deleteEmoji) ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.emojiconText.setVisibility(View.VISIBLE);
            holder.emojiconText.setText(emoji.getEmoji());
            // GONE rather than INVISIBLE frees the image's layout space for real emojis, while
            // marker cells keep that space.
            holder.icon.setVisibility(View.GONE);
        }

        return v;
    }

    static class ViewHolder {
        EmojiconTextView emojiconText;
        ImageView icon;
    }
}
