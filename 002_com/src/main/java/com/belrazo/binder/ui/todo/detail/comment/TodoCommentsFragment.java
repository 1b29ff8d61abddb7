package com.belrazo.binder.ui.todo.detail.comment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.todo.detail.TodoDetailSubFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TodoCommentsFragment extends TodoDetailSubFragment<TodoCommentsPresenter> implements
        SimpleBarConfigurationFactory,
        View.OnClickListener,
        TodoCommentsView,
        View.OnLongClickListener {
    private static final String TAG = TodoCommentsFragment.class.getSimpleName();

    private ListView listView;

    private TodoActivitiesAdapter activitiesAdapter;
    private MentionedPeopleAdapter mentionedPeopleAdapter;

    private EmojiconAutoMentionedTextView commentInput;
    private View sendCommentLayout;

    /**
     * Boolean argument; when true, the comment input takes focus and the keyboard opens once the
     * activity is created.
     */
    public static final String ARG_OPEN_KEYBOARD = "openKeyboard";

    private boolean shouldOpenKeyboard() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean(ARG_OPEN_KEYBOARD, false);
    }

    /**
     * Whitespace-only text counts as non-empty and is sent. The input is cleared and the keyboard
     * hidden only after a send; an empty field or a null to-do leaves everything as it is.
     */
    private void sendComment() {
        if (commentInput == null) {
            return;
        }

        String content = commentInput.getText().toString();

        if (!content.isEmpty() && mBinderTodo != null) {
            mPresenter.createComment(content);
            commentInput.setText("");
            UIDevice.hideSoftKeyboard(commentInput.getContext(), commentInput);
        }
    }

    /**
     * Uses the same 30-minute window (1,800,000 ms since creation) as the adapter's long-click
     * check, further limited to comments whose commenter has the signed-in user's id. Another
     * user's comment is never modifiable.
     */
    private boolean canModifyComment(BinderComment comment) {
        if (comment == null) {
            return false;
        }

        // Comment By myself
        if (TextUtils.equals(comment.getCommenter().getUserId(), SdkFactory.getBinderSdk()
                .getUserId())) {
            return System.currentTimeMillis() - comment.getCreatedTime() <= 30 * 60 * 1000;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Created here with an empty list, before any view exists, so the input can attach it in
        // onViewCreated.
        mentionedPeopleAdapter = new MentionedPeopleAdapter(getActivity(),
                new ArrayList<BinderMember>(0));
        // The presenter is initialized with the to-do here, before onViewCreated calls
        // onViewCreate, so it already holds the to-do when the view is handed over.
        mPresenter = new TodoCommentsPresenterImpl();
        mPresenter.initialize(mBinderTodo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstState) {
        mRootView = inflater.inflate(R.layout.fragment_task_comments, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // setup the listview
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(null);
        // Starts empty, and rows appear once showActivities resets it. The fragment passes itself
        // as the long-click listener, which the adapter stores statically.
        activitiesAdapter = new TodoActivitiesAdapter(new ArrayList<BinderFeed>(0), getActivity(),
                this);
        listView.setAdapter(activitiesAdapter);

        final Button sendButton = (Button) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        commentInput = (EmojiconAutoMentionedTextView) view.findViewById(R.id.edt_send_comment);
        commentInput.setAdapter(mentionedPeopleAdapter);
        // Each filtering pass of the mention-aware input sets the typed constraint on the
        // suggestion adapter.
        commentInput
                .setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                    @Override
                    public void onPerformFiltering(CharSequence charSequence) {
                        if (mentionedPeopleAdapter != null) {
                            mentionedPeopleAdapter.setConstraint(charSequence.toString());
                        }
                    }
                });
        // The send button is hidden while the input is empty and shown as soon as it holds any
        // character.
        commentInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sendButton != null)
                    sendButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        sendCommentLayout = view.findViewById(R.id.layout_send_comment);
        // Users without write access see no input row at all.
        sendCommentLayout.setVisibility(mCanWrite ? View.VISIBLE : View.GONE);

        // Called only after the adapter and the input are set up, which showActivities and
        // setMentionedMemberList rely on.
        mPresenter.onViewCreate(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so commentInput is already bound.
        if (shouldOpenKeyboard()) {
            commentInput.requestFocus();
            AndroidUtils.showSoftKeyboard(getActivity());
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Rotation is locked while resumed and released again in onPause.
        AndroidUtils.lockScreenRotation(true, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        AndroidUtils.lockScreenRotation(false, getActivity());
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean swipeable) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.hideLeftButton();
                actionBarView.showRightButtonAsNormal(R.string.Close);
                actionBarView.setTitle(R.string.Activities);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Only the action bar's right text button, labelled Close in getBarConfiguration, closes
        // the UI.
        if (v.getId() == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void showActivities(List<BinderFeed> feeds) {
        activitiesAdapter.resetWith(feeds);
    }

    @Override
    public void setMentionedMemberList(List<BinderMember> members) {
        if (mentionedPeopleAdapter != null) {
            // Change notifications are suspended during the rebuild, so the suggestion list
            // refreshes once, at the end.
            mentionedPeopleAdapter.setNotifyOnChange(false);
            mentionedPeopleAdapter.clear();
            if (members != null) {
                Iterator<BinderMember> iterator = members.iterator();
                while (iterator.hasNext()) {
                    BinderMember member = iterator.next();
                    if (member == null) {
                        // Null entries are removed from the caller's own list, not just skipped.
                        iterator.remove();
                        continue;
                    }

                    // A team is added as one row, followed by each of its members except the
                    // current user; a plain member is added unless it is the current user. For
                    // example, a team of three that includes me, plus one other person, gives four
                    // rows: the team, two teammates and that person.
                    if (member.isTeam()) { // handle team
                        mentionedPeopleAdapter.add(member);
                        UserTeam team = member.getTeam();
                        if (team != null) {
                            List<TeamMember> teamMembers = team.getMembers();
                            if (teamMembers != null) {
                                for (TeamMember teamMember : teamMembers) {
                                    if (teamMember != null && !teamMember.isMyself()) {
                                        mentionedPeopleAdapter.add(teamMember);
                                    }
                                }
                            }
                        }
                    } else {
                        if (!member.isMyself()) {
                            mentionedPeopleAdapter.add(member);
                        }
                    }
                }
            }
            mentionedPeopleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        PopupMenu menu = new PopupMenu(getContext(), v);

        // The tag is the BinderComment that the adapter sets on comment rows inside their edit
        // window.
        final BinderComment comment = (BinderComment) v.getTag();
        // Item id 1 is Edit and id 2 is Delete; the click handler below dispatches on these ids.
        if (canModifyComment(comment)) {
            menu.getMenu().add(0, 1, 0, R.string.Edit);
        }

        if (canModifyComment(comment)) {
            menu.getMenu().add(0, 2, 0, R.string.Delete);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                            R.style.MXAlertDialog);
                    builder.setTitle(R.string.Edit);

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    final View view = inflater.inflate(R.layout.dialog_with_edit, null);
                    final EditText text = (EditText) view.findViewById(R.id.editText);
                    // Pre-filled with the comment's current text.
                    text.setText(comment.getText());

                    builder.setView(view);
                    builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UIDevice.hideSoftKeyboard(getActivity(), text);
                            String commentText = text.getText().toString();
                            if (mPresenter != null) {
                                // The new text is passed on as typed, even when it is unchanged or
                                // empty.
                                mPresenter.updateComment(comment, commentText);
                            }
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UIDevice.hideSoftKeyboard(getActivity(), text);
                                }
                            });

                    Dialog dlg = builder.create();
                    // Asks for the keyboard to be visible when the dialog window opens, so the
                    // pre-filled text can be edited at once.
                    dlg.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dlg.show();

                } else if (item.getItemId() == 2) {
                    if (mPresenter != null) {
                        // Deletes straight away, with no confirmation step.
                        mPresenter.deleteComment(comment);
                    }
                }
                // Returns true for any item, which marks the menu click as handled.
                return true;
            }
        });
        menu.show();
        // Returning true consumes the long press.
        return true;
    }
}
