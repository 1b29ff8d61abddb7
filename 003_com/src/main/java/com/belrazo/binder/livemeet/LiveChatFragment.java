/*
 * Runs the chat panel of a live meet. onCreate takes the meet session and its TeamGroupApi, looks
 * up the local roster entry, creates the ChatAdapter and registers on MeetEventBus; with no
 * session it finishes the activity instead. onViewCreated fills the list with the meeting's
 * existing comments, and later bus events add, refresh or remove single comments. The send button
 * passes the typed text to the session. The local user's comments and other people's comments use
 * separate row layouts, and a long press on another sender's avatar or the Reply menu item
 * prefills an @mention in the input.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.browser2.DialogQueueFragment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.List;

public class LiveChatFragment extends DialogQueueFragment
        implements View.OnClickListener, View.OnLongClickListener {

    private EditText commentInput;

    private ChatListener listener;

    private ChatAdapter chatAdapter;

    private TeamGroupApi meeting;

    private LiveMeetPresenter session;

    /**
     * Local user's roster entry. A comment whose thumbnail URL equals its owner id counts as the
     * user's own, which picks both the row layout and the Delete menu item; it is null when the
     * meeting is.
     */
    private BoardItem2 selfMember;

    public interface ChatListener {

    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = MeetManager.getMeetSession();
        // With no session there is nothing to show, so the activity is closed and the adapter and
        // bus registration are skipped.
        if (session == null) {
            getActivity().finish();
            return;
        }

        meeting = (TeamGroupApi) session.getLiveSession();
        if (meeting != null) {
            selfMember = meeting.getMyRoster();
        }
        // Created here so onViewCreated can attach it; it stays null only after the early return
        // above.
        chatAdapter = new ChatAdapter(getActivity());
        MeetEventBus.register(this);
    }

    @Override
    public void onDestroy() {
        MeetEventBus.unregister(this);
        super.onDestroy();
        // Hides any soft keyboard still open for this fragment's view.
        AndroidUtils.hideKeyboard(getActivity(), getView());
    }

    @Subscribe
    public void onBoardViewEvent(MeetEventBus.ChannelEvent event) {
        // 778 adds a comment, 779 refreshes the list, 780 removes a comment
        switch (event.getType()) {
            case 778:
                // chatAdapter is null when onCreate returned early for a missing session, so every
                // case checks it before use.
                if (chatAdapter != null)
                    chatAdapter.add((PageComment) event.left);
                break;
            case 779:
                if (chatAdapter != null)
                    chatAdapter.notifyDataSetChanged();
                break;
            case 780:
                if (chatAdapter != null)
                    chatAdapter.remove((PageComment) event.left);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_chat, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the dividers between chat rows.
        getListView().setDivider(null);
        getListView().setAdapter(chatAdapter);
        // Long-pressing a row builds its menu in contextMenuListener, and the chosen item comes
        // back through onContextItemSelected.
        getListView().setOnCreateContextMenuListener(contextMenuListener);

        final ImageButton sendButton = (ImageButton) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        commentInput = (EditText) view.findViewById(R.id.et_comments);
        // The send button is shown only while the input holds text and is gone whenever it is
        // empty.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasText = !TextUtils.isEmpty(s);
                if (sendButton != null) {
                    sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

        });

        // Populate exist comments
        if (meeting != null) {
            // Loaded once when the view is created; comments that arrive later come through the
            // bus events instead.
            List<PageComment> comments = meeting.getComments();
            if (comments != null && !comments.isEmpty()) {
                chatAdapter.addAll(comments);
            }
        }
    }

    private void sendComment(View sendBtn) {
        AndroidUtils.hideKeyboard(sendBtn.getContext(), sendBtn);

        Editable text = commentInput.getText();
        // An empty input sends nothing.
        if (text == null || text.length() == 0) {
            return;
        }

        // Clear former text
        commentInput.setText("");

        // The input is cleared before the text goes to the session; with no session the text is
        // dropped.
        if (session != null) {
            session.createChatMessage2(text.toString());
        }
    }

    /**
     * Reached from the send button; the keyboard is hidden here and again at the start of
     * sendComment.
     */
    private void hideKeyboardAndSend(View sendBtn) {
        AndroidUtils.hideKeyboard(sendBtn.getContext(), sendBtn);
        sendComment(sendBtn);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btn_send == id) {
            hideKeyboardAndSend(view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        // Only avatar views in other senders' rows get this listener, and their tag is the comment
        // author set in bindRow.
        if (R.id.avatar == id) {
            BoardItem2 user = (BoardItem2) view.getTag();
            if (user == null) {
                // With an unknown author it returns false, so the long press is not consumed.
                return false;
            }
            commentInput.setText(
                    "@" + user.getOwnerPhone() + " " + user.getOwnerTitle() + " ");
            // The offset counts '@' and the two spaces: phone 55 and title Ann give "@55 Ann ",
            // length 3 + 2 + 3 = 8, so the cursor lands at the end.
            commentInput.setSelection(
                    user.getOwnerTitle().length() + user.getOwnerPhone().length() + 3);
            showKeyboard(commentInput);
        }
        // A long press on any other view is also reported as handled.
        return true;
    }

    private void showKeyboard(final TextView editText) {
        final Context context = editText.getContext();
        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without marking it as an explicit user request.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /***************** Context menu for chat message items *******************/
    private static final int MNU_COPY = 1;

    /**
     * The second menu item always carries this id, whether its title is Delete or Reply;
     * onContextItemSelected tells them apart by order and title instead of id.
     */
    private static final int MNU_DELETE = 2;

    /**
     * Builds the menu for the long-pressed row: Copy always, then one item with order 1 titled
     * Delete for the user's own comment or Reply for anyone else's.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            PageComment comment = (PageComment) getListView()
                    .getItemAtPosition(info.position);
            // No comment at that position means no menu items are added.
            if (comment == null)
                return;

            // Order Menu.NONE is 0, which onContextItemSelected maps to copying.
            menu.add(Menu.NONE, MNU_COPY, Menu.NONE,
                    ApplicationDelegate.getString(R.string.Copy));

            if (selfMember != null && comment.getThumbnailUrl() != null
                    && comment.getThumbnailUrl().equals(selfMember.getOwnerId())) {
                menu.add(Menu.NONE, MNU_DELETE, 1,
                        ApplicationDelegate.getString(R.string.Delete));
            } else {
                menu.add(Menu.NONE, MNU_DELETE, 1,
                        ApplicationDelegate.getString(R.string.Reply));
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on menu order, not id: 0 is Copy and 1 is the Delete-or-Reply item.
        int id = item.getOrder();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        PageComment comment = (PageComment) getListView().getItemAtPosition(info.position);
        if (comment == null)
            return false;

        switch (id) {
            case 0:
                // getFileName holds the message text, the same value bindRow shows in the row.
                ClipboardUtils.copyText(getActivity(), comment.getFileName());
                break;
            case 1:
                // Compares against the same string resource used as the title when the menu was
                // built.
                if (item.getTitle().equals(getActivity().getString(R.string.Delete))) {
                    meeting.deleteComment(comment);
                } else {
                    // Reply gives the same @mention prefill as a long press on an avatar, using
                    // the comment's author.
                    BoardItem2 user = meeting.getCommentAuthor(comment);
                    if (user == null)
                        return false;
                    commentInput.setText(
                            "@" + user.getOwnerPhone() + " " + user.getOwnerTitle() + " ");
                    commentInput.setSelection(
                            user.getOwnerTitle().length() + user.getOwnerPhone().length() + 3);
                    showKeyboard(commentInput);
                    // Triggers the input's click handling after the text and cursor are set.
                    commentInput.performClick();

                }
                break;
            default:
                break;
        }
        // Handled items still fall through to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Adapter with two row types: 0 for the local user's comments and 1 for all others. newView2
     * inflates a row by type and caches its views in a ViewHolder, and bindView2 fills them.
     */
    private class ChatAdapter extends BaseObjectAdapter<PageComment> {

        public ChatAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemViewType(int position) {
            PageComment comment = getItem(position);
            // Comments without a thumbnail URL, and all comments while selfMember is unknown, fall
            // to type 1.
            if (comment == null || comment.getThumbnailUrl() == null)
                return 1;

            if (selfMember != null) {
                return comment.getThumbnailUrl().equals(selfMember.getOwnerId()) ? 0 : 1;
            }

            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        protected void bindView2(View view, Context context, int position) {
            PageComment item = super.getItem(position);
            // other is true for type 1 rows, which are the only ones with a sender view.
            bindRow((ViewHolder) view.getTag(), item, getItemViewType(position) == 1);
        }

        private void bindRow(final ViewHolder holder, PageComment comment, boolean other) {
            // Without a meeting no author can be looked up, so the row is left unfilled.
            if (meeting == null)
                return;

            if (comment != null) {
                BoardItem2 user = meeting.getCommentAuthor(comment);
                // The name is set only in other senders' rows and only when the author is known.
                if (other && holder.senderView != null && user != null) {
                    holder.senderView.setText(user.getDisplayName());
                }

                holder.contentView.setText(comment.getFileName());

                // The author's URI is used first, and the comment's own URI is the fallback when
                // no author is found.
                URI uri = (user != null) ? user.getUri() : comment.getUri();
                if (holder.avatarView != null) {
                    // The tag is the author, possibly null, which onLongClick reads back.
                    holder.avatarView.setTag(user);
                    holder.avatarView.setAvatarPicture(uri == null ? null : uri.getPath(),
                            ContactItem.initialsOfPair(user));
                    holder.avatarView.showPresence(false);
                }
            } else {
                // A null comment leaves the content text empty.
                holder.contentView.setText("");
            }
        }

        @Override
        protected View newView2(Context context, int position, ViewGroup parent, int viewType) {
            // The type is recomputed from the position rather than taken from viewType; both come
            // from getItemViewType.
            int layout = getItemViewType(position);
            View view = null;
            ViewHolder holder = new ViewHolder();

            switch (layout) {

                case 0:
                    // Inflated without a parent, so the row is returned detached.
                    view = (RelativeLayout) RelativeLayout.inflate(parent.getContext(), R.layout.row_chat_talk_to,
                            null);
                    holder.contentView = (TextView) view.findViewById(R.id.tv_talk_content);
                    holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.avatar);
                    break;
                case 1:
                    view = (RelativeLayout) RelativeLayout.inflate(parent.getContext(), R.layout.row_chat_talk_from,
                            null);
                    holder.senderView = (TextView) view.findViewById(R.id.tv_message_from);
                    // The sender label starts hidden.
                    holder.senderView.setVisibility(View.GONE);
                    holder.contentView = (TextView) view.findViewById(R.id.tv_talk_content);
                    holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.avatar);
                    // Only other senders' avatars react to long presses, which prefill a mention.
                    holder.avatarView.setOnLongClickListener(LiveChatFragment.this);
                    break;
                default:
                    break;
            }

            if (view != null) {
                // The holder is stored as the tag so bindView2 can read it back.
                view.setTag(holder);
            }
            return view;
        }

        private class ViewHolder {
            TextView contentView;
            public TextView senderView;
            MXAvatarImageView avatarView;
        }
    }

}
