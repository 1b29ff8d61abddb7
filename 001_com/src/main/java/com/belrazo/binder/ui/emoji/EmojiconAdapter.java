/*
 * Binds each entry of a fixed emoji array to a grid cell and reuses cell views through a
 * ViewHolder kept in the view's tag. Two sentinel entries are handled specially. The empty
 * placeholder shows as a blank cell, and the delete sentinel hides the emoji text and shows the
 * separate icon instead. Ordinary entries show their emoji text and collapse the icon.
 */
package com.belrazo.binder.ui.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

class EmojiconAdapter extends ArrayAdapter<Emojicon> {
	private boolean useSystemDefault = false;
    /**
     * Sentinels are matched with equals, both here and in the grid fragment's click handling; the
     * grid fragment fills unused slots with EMPTY_EMOJI.
     */
    public static Emojicon EMPTY_EMOJI = new Emojicon("Emoji_empty");
    public static Emojicon DELETE_EMOJI = new Emojicon("Emoji_delete");

    public EmojiconAdapter(Context context, Emojicon[] data, boolean useSystemDefault) {
        super(context, R.layout.emojicon_item, data);
        this.useSystemDefault = useSystemDefault;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = View.inflate(getContext(), R.layout.emojicon_item, null);
            holder = new ViewHolder();
            holder.emojiconText = (EmojiconTextView) v.findViewById(R.id.emojicon_icon);
            // Set only when a cell is first inflated; the flag never changes after construction,
            // so recycled cells already carry it.
            holder.emojiconText.setUseSystemDefault(useSystemDefault);
            holder.otherIcon = (ImageView) v.findViewById(R.id.iv_other);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Emojicon emoji = getItem(position);
        if (emoji.equals(EMPTY_EMOJI) || emoji.equals(DELETE_EMOJI)) {
            // INVISIBLE rather than GONE keeps the text view's layout space, so placeholder cells
            // stay the same size as filled ones.
            holder.emojiconText.setVisibility(View.INVISIBLE);

            holder.otherIcon.setVisibility(emoji.equals(DELETE_EMOJI) ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.emojiconText.setVisibility(View.VISIBLE);
            holder.emojiconText.setText(emoji.getEmoji());

            // GONE collapses the icon so it takes no space next to a normal emoji.
            holder.otherIcon.setVisibility(View.GONE);
        }

        return v;
    }

    static class ViewHolder {

        EmojiconTextView emojiconText;
        ImageView otherIcon;
    }
}
