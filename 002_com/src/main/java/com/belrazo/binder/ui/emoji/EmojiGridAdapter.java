/*
 * Fills a grid of emoji cells from an array of Emojicon items, reusing each recycled cell's views
 * through a ViewHolder kept in the view tag. Two shared placeholder items mark special cells: the
 * empty one shows nothing, and the delete one hides the text but shows the image view.
 */
package com.belrazo.binder.ui.emoji;

import android.content.Context;
import android.support.text.emoji.widget.EmojiAppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;
import com.belrazo.common.framework.R;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

class EmojiGridAdapter extends ArrayAdapter<Emojicon> {

	/**
	 * Compared with equals in getView, so entries that match them draw as blank or delete cells
	 * instead of emoji text.
	 */
	public static Emojicon emptyEmoji = new Emojicon("Emoji_empty");
	public static Emojicon deleteEmoji = new Emojicon("Emoji_delete");

	public EmojiGridAdapter(Context context, Emojicon[] emojicons) {
		super(context, R.layout.emojicon_item, emojicons);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh cell is inflated and searched for its views; a recycled cell already
		// carries its holder in its tag, which is why the tag is set here.
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.emojicon_item, null);
			holder = new ViewHolder();
			holder.emojiText = (EmojiconTextView) convertView.findViewById(R.id.emojicon_icon);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_other);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Emojicon emoji = getItem(position);

		if (emoji.equals(emptyEmoji) || emoji.equals(deleteEmoji)) {
			((EmojiAppCompatTextView) holder.emojiText).setVisibility(View.INVISIBLE);
			holder.icon.setVisibility(emoji.equals(deleteEmoji) ? View.VISIBLE : View.INVISIBLE);
		} else {
			((EmojiAppCompatTextView) holder.emojiText).setVisibility(View.VISIBLE);
			((EmojiAppCompatTextView) holder.emojiText).setText(emoji.getEmoji());
			holder.icon.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		EmojiconTextView emojiText;
		ImageView icon;
	}
}
