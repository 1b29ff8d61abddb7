/*
 * Shows the live meeting's comments as a chat list and lets the user post, copy, delete or reply
 * to them. onCreate takes the meeting session from MeetManager and uses its live session as the
 * comment source. It also records the current user, builds the adapter and subscribes to
 * MeetEventBus. onViewCreated attaches the adapter and fills it with the comments the source
 * already holds, and later bus events add, refresh or remove rows. Sending goes back through the
 * session, and both the context menu and an avatar long click can prefill the input with an
 * @-mention of a comment's author.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.h.BaseListFragment2;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.List;

public class CommentsFragment extends BaseListFragment2 implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Created in onCreate only when a session exists, which is why every later use checks it for
     * null.
     */
    private CommentsAdapter messageAdapter;

    private LiveMeetPresenter session;

    /**
     * The roster entry of the local user. It stays null when the live session is absent, and then
     * every comment is treated as another user's.
     */
    private BoardItem2 currentUser;

    private EditText inputEditText;

    private TeamGroupApi chatSource;

    /**
     * Receives the close-icon click. When it is unset, that click does nothing.
     */
    private ChatWindowListener chatWindowListener;

    public void setChatWindowListener(ChatWindowListener chatWindowListener) {
        this.chatWindowListener = chatWindowListener;
    }

    public interface ChatWindowListener {
        void onChatWindowClosed(View v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = MeetManager.getMeetSession();
        // With no session the activity is closed and onCreate returns before the adapter is built
        // and the bus registration is made.
        if (session == null) {
            getActivity().finish();
            return;
        }
        chatSource = (TeamGroupApi) session.getLiveSession();

        if (chatSource != null) {
            currentUser = chatSource.getMyRoster();
        }

        messageAdapter = new CommentsAdapter(super.getActivity());
        MeetEventBus.register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before teardown stops bus events from reaching the adapter while the
        // fragment is being destroyed.
        MeetEventBus.unregister(this);
        super.onDestroy();
        AndroidUtils.hideKeyboard(super.getActivity(), getView());
    }

    private class CommentsAdapter extends BaseObjectAdapter<PageComment> {
        public CommentsAdapter(Context context) {
            super(context);
        }

        private class ViewHolder {
            MXAvatarImageView avatarView;
            TextView contentView;
            public TextView nameView;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks a comment whose getThumbnailUrl() equals the current user's owner id.
            // Every other case is type 1: a null comment, a null value, a different id or no
            // current user. The context menu uses the same test to choose Delete or Reply.
            PageComment comment = getItem(position);
            if (comment != null && comment.getThumbnailUrl() != null) {
                if (currentUser != null) {
                    if (comment.getThumbnailUrl().equals(currentUser.getOwnerId())) {
                        return 0;
                    } else
                        return 1;
                } else
                    return 1;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        protected void bindView2(View view, Context context, int position) {
            PageComment message = super.getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            int type = getItemViewType(position);
            // Passing type == 1 as ignoreName means only rows of other users get the author's name
            // written.
            bindMessage(holder, message, type == 1);
        }

        private void bindMessage(ViewHolder holder, PageComment message, boolean ignoreName) {
            // Without a comment source nothing is bound, so a reused row keeps whatever it showed
            // before.
            if (chatSource == null) {
                return;
            }
            if (message != null) {
                BoardItem2 creator = chatSource.getCommentAuthor(message);
                if (ignoreName && holder.nameView != null && creator != null) {
                    holder.nameView.setText(creator.getDisplayName());
                }
                // The visible text of a comment is its getFileName() value, which the Copy menu
                // action also copies.
                holder.contentView.setText(message.getFileName());

                URI avatarUri = null;
                // The author's URI is preferred for the avatar, with the comment's own URI as the
                // fallback when the author is unknown.
                if (creator != null) {
                    avatarUri = creator.getUri();
                } else {
                    avatarUri = message.getUri();
                }
                if (holder.avatarView != null) {
                    // The tag carries the author to onLongClick, which builds the mention from it.
                    // A null tag makes onLongClick return false.
                    holder.avatarView.setTag(creator);
                    holder.avatarView.setAvatarPicture(avatarUri != null ? avatarUri.getPath() : null, ContactItem.initialsOfPair(creator));
                    holder.avatarView.showPresence(false);
                }
            } else {
                holder.contentView.setText("");
            }
        }

        @Override
        protected View newView2(Context context, int position, ViewGroup parent, int viewType) {
            // The type is recomputed from the position instead of read from viewType. Both come
            // from getItemViewType, so they agree.
            int type = getItemViewType(position);
            ViewHolder holder = new ViewHolder();
            RelativeLayout rowView = null;

            switch (type) {
                case 0: {
                    rowView = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_chat_talk_to, null);
                    TextView content = (TextView) rowView.findViewById(R.id.tv_talk_content);
                    MXAvatarImageView avatar = (MXAvatarImageView) rowView.findViewById(R.id.avatar);
                    holder.avatarView = avatar;
                    holder.contentView = content;
                }
                break;

                case 1: {
                    rowView = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_chat_talk_from, null);
                    TextView name = (TextView) rowView.findViewById(R.id.tv_message_from);
                    TextView content = (TextView) rowView.findViewById(R.id.tv_talk_content);
                    MXAvatarImageView avatarImageView = (MXAvatarImageView) rowView.findViewById(R.id.avatar);
                    // Only type 1 avatars get a long-click listener, so a mention can be started
                    // only from another user's comment.
                    avatarImageView.setOnLongClickListener(CommentsFragment.this);
                    holder.avatarView = avatarImageView;
                    holder.contentView = content;
                    holder.nameView = name;
                }
                break;

                default:
                    break;
            }

            if (rowView != null) {
                // bindView2 reads the holder back from this tag on every bind.
                rowView.setTag(holder);
            }
            // rowView is null only in the default branch, which getItemViewType never selects
            // because it returns only 0 or 1.
            return rowView;
        }
    }

    @Subscribe
    public void onBoardViewEvent(MeetEventBus.ChannelEvent event) {
        // Each case checks the adapter, since onCreate may have returned before creating it.
        // event.left carries the comment, and event types not listed are ignored.
        switch (event.getType()) {
            // comment added
            case 778:
                if (messageAdapter != null) {
                    messageAdapter.add((PageComment) event.left);
                }
                break;
            // comment changed
            case 779:
                if (messageAdapter != null) {
                    // This only rebinds the visible rows, so it picks up changes made to comment
                    // objects already held by the adapter. The event's payload is not read.
                    messageAdapter.notifyDataSetChanged();
                }
                break;
            // comment removed
            case 780:
                if (messageAdapter != null) {
                    messageAdapter.remove((PageComment) event.left);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_comments, container, false);
        rootView.setBackgroundResource(R.drawable.meet_chat_bg);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.getListView().setDivider(null);
        super.getListView().setAdapter(messageAdapter);
        super.getListView().setOnCreateContextMenuListener(contextMenuListener);
        // The root view also gets this listener, but onClick acts only on the close icon.
        view.setOnClickListener(this);
        view.findViewById(R.id.iv_close_comments).setOnClickListener(this);

        inputEditText = (EditText) view.findViewById(R.id.et_comments);
        inputEditText.setHint(R.string.Send_message);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Enter or IME action, so the editor does not handle
                // it a second time.
                if (AppUtils.isEnterKeyEvent(actionId, event)) {
                    sendMessage(v);
                    return true;
                }
                return false;
            }
        });

        ((ImageView)view.findViewById(R.id.iv_close_comments)).setImageResource(R.drawable.meet_chat_close);
        // Comments that already exist are loaded once the list has its adapter. Any that arrive
        // later come through the add case in onBoardViewEvent.
        if (chatSource != null) {
            List<PageComment> comments = chatSource.getComments();
            if (comments != null && !comments.isEmpty()) {
                messageAdapter.addAll(comments);
            }
        }
    }

    private void sendMessage(View v) {
        // The keyboard is hidden even when there is nothing to send.
        AndroidUtils.hideKeyboard(v.getContext(), v);

        Editable text = this.inputEditText.getText();

        // Empty input returns without clearing the field or sending anything.
        if (text == null || text.length() == 0) {
            return;
        }

        this.inputEditText.setText("");

        if (session != null) {
            // No row is added here. The adapter gains rows only in onViewCreated and in the add
            // case of onBoardViewEvent.
            session.createChatMessage2(text.toString());
        }


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close_comments) {
            if (chatWindowListener != null) {
                chatWindowListener.onChatWindowClosed(v);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        // Only avatars in type 1 rows carry this listener, set up in newView2.
        if (R.id.avatar == id) {
            BoardItem2 user = (BoardItem2) v.getTag();
            if (user == null) {
                return false;
            }

            inputEditText.setText("@" + user.getOwnerPhone() + " " + user.getOwnerTitle() + " ");
            // The cursor goes to the end of the prefilled mention, whose length is phone + title +
            // 3 for the "@" and two spaces. With "abc" and "Ann", the text "@abc Ann " has 9
            // characters, and 3 + 3 + 3 = 9.
            inputEditText.setSelection(user.getOwnerPhone().length() + user.getOwnerTitle().length() + 3);

            showKeyboard(inputEditText);
        }
        // Returns true for every view except an avatar with no tagged author, so the long click is
        // consumed.
        return true;
    }

    private void showKeyboard(TextView textView) {
        InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Copy is added with id 1 and order 0. The second item is added with id 2 and order 1 and
     * reads Delete on the user's own comment and Reply otherwise. onContextItemSelected dispatches
     * on the order.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            PageComment comment = (PageComment) getListView().getItemAtPosition(info.position);

            if (comment == null) {
                return;
            }

            menu.add(0, 1, 0, ApplicationDelegate.getString(R.string.Copy));

            // This is the same ownership test as getItemViewType type 0.
            if (currentUser != null && comment.getThumbnailUrl() != null && comment.getThumbnailUrl().equals(currentUser.getOwnerId())) {
                menu.add(0, 2, 1, ApplicationDelegate.getString(R.string.Delete));
            } else {
                menu.add(0, 2, 1, ApplicationDelegate.getString(R.string.Reply));
            }
        }

    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        PageComment comment = (PageComment) super.getListView().getItemAtPosition(info.position);
        if (comment == null) {
            return false;
        }

        // Dispatch is on the item's order, 0 for Copy and 1 for the second item, not on its id.
        switch (item.getOrder()) {
            case 0: {
                ClipboardUtils.copyText(getActivity(), comment.getFileName());
            }
            break;

            case 1: {
                // Delete and Reply share id 2 and order 1, so they are told apart by comparing the
                // title with the localized Delete string.
                if (item.getTitle().equals(super.getActivity().getString(R.string.Delete))) {
                    // The row is not removed here. The adapter drops a row only on the remove case
                    // of onBoardViewEvent.
                    chatSource.deleteComment(comment);
                } else {
                    BoardItem2 creator = chatSource.getCommentAuthor(comment);
                    if (creator == null) {
                        return false;
                    }

                    // This builds the same @-mention and cursor position as onLongClick.
                    inputEditText.setText("@" + creator.getOwnerPhone() + " " + creator.getOwnerTitle() + " ");
                    inputEditText.setSelection(creator.getOwnerPhone().length() + creator.getOwnerTitle().length() + 3);

                    showKeyboard(inputEditText);
                    inputEditText.performClick();
                }
            }
            break;
        }

        return super.onContextItemSelected(item);
    }
}
