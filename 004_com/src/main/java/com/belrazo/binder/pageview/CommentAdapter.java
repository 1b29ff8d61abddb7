/*
 * Binds Comment items to recycled list rows, showing owner, text, date, avatar and, for media
 * comments, play and share controls with a length and duration label. Each row's play, share and
 * modify views carry their Comment as a tag, and this adapter is the single click handler for all
 * of them. Play and share go straight to the CommentActionListener, while modify opens a popup
 * whose edit and delete buttons also route back through onClick. Choosing edit stores the comment
 * in selectedComment and redraws the list, which swaps that row's text for an inline EditText.
 * Submitting it with Enter or the Done action reports the new text and clears the selection.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.Comment;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.DurationFormatter;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.widget.QuickActionsPopup;

import java.net.URI;

public class CommentAdapter extends BaseListAdapter<Comment> implements
		View.OnClickListener {

	/**
	 * Callbacks for row actions. Play and share receive the clicked view, whose tag holds the
	 * Comment, while the others receive the Comment itself.
	 */
	public interface CommentActionListener {
		public void onPlayClicked(View v);
		public void onShareClicked(View v);
		public void onDeleteClicked(Comment comment);
		public void onCommentEdited(Comment comment, String editedContent);
		public void onModifyClicked(Comment comment);
	}

	/**
	 * Caches a row's child views so bindView avoids repeated lookups. contentTextView uses the
	 * same id as contentView, and editTextAlt the same id as editView, so each pair names one
	 * widget.
	 */
	private static class CommentViewHolder {
		public TextView ownerView;
		public TextView contentView;
		public TextView durationView;
		public TextView updatedTimeView;
		public ImageView avatarView;
		public ImageView playView;
		public ImageView shareView;
		public ImageView modifyView;
		public EditText editView;
		public View recordPlayLayout;
		public TextView contentTextView;
		public EditText editTextAlt;
	}

	private CommentActionListener listener = null;

	/**
	 * Each showQuickActions call uses one of the two popups: quickActionsPopup on tablet layouts,
	 * contextMenuHelper otherwise. Both are dismissed before an edit or delete choice is acted on.
	 */
	private QuickActionsPopup quickActionsPopup;
	private CommentPopupHelper contextMenuHelper;
	/**
	 * The row in inline edit mode, compared by reference in bindView; null means no row is being
	 * edited.
	 */
	private Comment selectedComment;

	public CommentAdapter(Context context) {
		super(context);
	}

	@Override
	protected View newView(Context context, int cursor, ViewGroup parent, int idx) {
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.row_comment, null);

		CommentViewHolder holder = new CommentViewHolder();
		holder.ownerView = (TextView) view.findViewById(R.id.tv_owner);
		holder.contentView = (TextView) view.findViewById(R.id.tv_content);
		holder.durationView = (TextView) view.findViewById(R.id.tv_duration);
		holder.updatedTimeView = (TextView) view
				.findViewById(R.id.tv_updated_time);
		holder.avatarView = (ImageView) view.findViewById(R.id.iv_user_avator1);
		holder.playView = (ImageView) view.findViewById(R.id.iv_play);
		holder.shareView = (ImageView) view.findViewById(R.id.iv_share);
		holder.modifyView = (ImageView) view.findViewById(R.id.iv_modify);
		holder.recordPlayLayout = (View) view.findViewById(R.id.ll_rec_play);
        holder.editView = (EditText)view.findViewById(R.id.et_content);
        holder.contentTextView = (TextView) view.findViewById(R.id.tv_content);
        holder.editTextAlt = (EditText)view.findViewById(R.id.et_content);
        // Enter is consumed on both key down and key up, but the edit is submitted only on key
        // down, so one press submits once.
        holder.editTextAlt.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        submitEdit(v);
                    }
                    return true;
                }
                return false;
            }
        });
        holder.editTextAlt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Done from the keyboard, or an Enter key event, submits the edit; other actions
                // return false so their default handling still runs.
                boolean processed = false;
                // IME actions other than DONE may come without a key event
                if(actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null &&
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
                    submitEdit(v);
                    processed = true;
                }

                return processed;
            }
        });

		// All three buttons share this adapter's onClick, which tells them apart by view id.
		holder.playView.setOnClickListener(this);
		holder.shareView.setOnClickListener(this);
		holder.modifyView.setOnClickListener(this);
		view.setTag(holder);
		return view;
	}

	@Override
	protected void bindView(View view, Context context, int position) {
		Comment comment = getItem(position);

		CommentViewHolder holder = (CommentViewHolder) view.getTag();
		holder.ownerView.setText(comment.getOwnerName());
		holder.contentView.setText(comment.getContent());
        holder.editTextAlt.setText(comment.getContent());
		holder.updatedTimeView.setText(StringUtils.formatDate(comment
				.getUpdatedTime()));

		// The avatar is decoded from the local file path on every bind. A missing URI falls back
		// to the default drawable, so a recycled row never keeps another comment's image.
		URI uri = comment.getAvatarUri();
		if (uri != null) {
			Bitmap bm = BitmapFactory.decodeFile(uri.getPath());
			holder.avatarView.setImageBitmap(bm);
		} else {
			holder.avatarView.setImageResource(R.drawable.user_default_avatar);
		}

		if (comment.isMediaComment()) {
			holder.playView.setImageResource(R.drawable.play_button);
            String duration = DurationFormatter.format(comment.getDurationMs());
            // The label pairs whole seconds from getLengthMs, truncated by integer division, with
            // the formatted getDurationMs; a length of 2500 ms shows as 2 sec.
            long lengthSec = comment.getLengthMs()/1000;
            holder.durationView.setText(String.format("%d sec / %s", lengthSec, duration));

	    	holder.shareView.setVisibility(View.VISIBLE);
	    	holder.recordPlayLayout.setVisibility(View.VISIBLE);
		} else {
			// Rows are recycled, so the text-only branch clears the play icon and duration text a
			// media row may have set. Share stays INVISIBLE to keep its space, while the record
			// and play area is removed from the layout.
			holder.playView.setImageURI(null);
			holder.durationView.setText(null);
	    	holder.shareView.setVisibility(View.INVISIBLE);
	    	holder.recordPlayLayout.setVisibility(View.GONE);
		}

        // Only the selected comment's row swaps its text view for the edit field and takes focus.
        // Every other row is reset to show text, which undoes an earlier edit state on a recycled
        // view.
        if(selectedComment != null && selectedComment == comment){
            holder.contentView.setVisibility(View.GONE);
            holder.editView.setVisibility(View.VISIBLE);
            holder.editView.requestFocus();
        }else{
            holder.contentView.setVisibility(View.VISIBLE);
            holder.editView.setVisibility(View.GONE);
        }

		// The Comment tags let onClick, showQuickActions and the listener recover which item a
		// button belongs to.
		holder.playView.setTag(comment);
		holder.shareView.setTag(comment);
		holder.modifyView.setTag(comment);
		// The modify button appears when the comment can be either edited or deleted.
		if (comment.canEdit() || comment.canDelete()) {
			holder.modifyView.setVisibility(View.VISIBLE);
		} else {
			holder.modifyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Play and share forward the view itself; modify only opens the popup and does not notify
		// the listener.
		if (id == R.id.iv_play) {
            if(listener != null) {
                listener.onPlayClicked(v);
            }

		} else if (id == R.id.iv_modify) {
			showQuickActions(v);

		} else if (id == R.id.iv_share) {
            if(listener != null) {
                listener.onShareClicked(v);
            }

		}else if (id == R.id.btn_comment_modify) {
            if (quickActionsPopup != null) {
                quickActionsPopup.dismiss();
            }
            if (contextMenuHelper != null) {
                contextMenuHelper.dismiss();
            }
            setSelectedComment((Comment)v.getTag());
            if(listener != null) {
                listener.onModifyClicked((Comment)v.getTag());
            }
        }else if (id == R.id.btn_comment_delete) {
            if (quickActionsPopup != null) {
                quickActionsPopup.dismiss();
            }
            if (contextMenuHelper != null) {
                contextMenuHelper.dismiss();
            }
            if(listener != null) {
                listener.onDeleteClicked((Comment)v.getTag());
            }
        }
	}

    public void setListener(CommentActionListener listener) {
		this.listener = listener;
	}


    /**
     * On a tablet layout a fresh popup is inflated each time, and any previous one is dismissed
     * first, so only one stays open. Its edit and delete buttons copy the anchor's Comment tag so
     * onClick can read it. Otherwise a CommentPopupHelper is built with this adapter as its click
     * handler.
     */
    private void showQuickActions(View anchor) {
        Context ctx = AppContext.getContext();
        boolean isTabletLayout = DeviceUtils.isTabletLayout(ctx);

        if (isTabletLayout) {
            View rootView = LayoutInflater.from(ctx)
                    .inflate(R.layout.layout_page_comment_quick_actions, null);
            Button editBtn = (Button) rootView.findViewById(R.id.btn_comment_modify);
            editBtn.setOnClickListener(this);
            editBtn.setTag(anchor.getTag());
            Button deleteBtn = (Button) rootView.findViewById(R.id.btn_comment_delete);
            deleteBtn.setOnClickListener(this);
            deleteBtn.setTag(anchor.getTag());

            if (quickActionsPopup != null) {
                quickActionsPopup.dismiss();
                quickActionsPopup = null;
            }

            quickActionsPopup = new QuickActionsPopup(rootView);
            quickActionsPopup.showAt(anchor);
        }else {
            contextMenuHelper = new CommentPopupHelper(anchor, this);
            contextMenuHelper.show();
        }
    }
    /**
     * Sets the comment whose content is being edited
     *
     * @param comment
     */
    public void setSelectedComment(Comment comment){
        this.selectedComment = comment;
        notifyDataSetChanged();
    }

    /**
     * Hides the keyboard and reports non-empty text for the currently selected comment. The
     * selection is cleared in every case, so the row returns to its text view; empty text ends
     * editing without a callback.
     */
    private void submitEdit(View view){
        DeviceUtils.hideKeyboard(view.getContext(),view);

        Editable text = ((EditText)(view)).getEditableText();
        if(!TextUtils.isEmpty(text.toString())){
            if(listener != null) {
                listener.onCommentEdited(selectedComment, text.toString());
            }
        }
        setSelectedComment(null);
    }
}
