/*
 * Turns an array of Emojicon items into grid cells, reusing inflated views through a holder kept
 * in each view's tag, and draws two marker items as a blank cell or a delete icon instead of emoji
 * text.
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
	 * Marker items that callers place in the data array; getView finds them by calling equals on
	 * each item.
	 */
	public static Emojicon emptyEmoji = new Emojicon("Emoji_empty");
	public static Emojicon deleteEmoji = new Emojicon("Emoji_delete");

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
			holder.emojiconView = (EmojiconTextView) v.findViewById(R.id.emojicon_icon);
			// The flag is applied only at inflation, so recycled views keep the setting they were
			// built with.
			holder.emojiconView.setUseSystemDefault(useSystemDefault);
			holder.otherIcon = (ImageView) v.findViewById(R.id.iv_other);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		Emojicon emoji = getItem(position);
		if (emoji.equals(EmojiconAdapter.emptyEmoji) || emoji.equals(EmojiconAdapter.deleteEmoji)) {
			// INVISIBLE rather than GONE keeps the text view's space, so marker cells keep the
			// same size.
			holder.emojiconView.setVisibility(View.INVISIBLE);
			// Only the delete marker shows the other icon; the empty marker leaves the cell blank.
			holder.otherIcon.setVisibility(emoji.equals(EmojiconAdapter.deleteEmoji) ? View.VISIBLE : View.INVISIBLE);
		} else {
			holder.emojiconView.setVisibility(View.VISIBLE);
			holder.emojiconView.setText(emoji.getEmoji());
			holder.otherIcon.setVisibility(View.GONE);
		}
		return v;
	}

	static class ViewHolder {
		EmojiconTextView emojiconView;
		ImageView otherIcon;
	}
}
