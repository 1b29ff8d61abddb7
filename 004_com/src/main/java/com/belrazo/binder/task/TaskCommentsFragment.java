/*
 * Shows the FeedItem list from a SessionController's listAnnotations and posts new text from an
 * input box at the bottom. Both go through a static controller that must be set with setModel
 * before the view is created. Without it the list is empty and sending does nothing. The fragment
 * stays registered on the shared event bus from onCreate to onDestroy, and FileEvent codes 1 to 3
 * reload the list. Orientation is locked while the fragment is resumed, and an openKeyboard
 * argument focuses the input once the activity exists.
 */
package com.belrazo.binder.task;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.board.SessionController;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.event.FileEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseListFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

public class TaskCommentsFragment extends BaseListFragment implements View.OnClickListener, ActionBarProvider {
    private static final String TAG = TaskCommentsFragment.class.getSimpleName();
    private ListView listView;
    private TodoActivityAdapter adapter;
    /**
     * Static, so every instance shares it and it outlives any single fragment. A later setModel
     * replaces it for all instances.
     */
    private static SessionController model;
    private EditText commentInput;

    public static void setModel(SessionController model) {
        TaskCommentsFragment.model = model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so events can arrive while the view is destroyed
        // and recreated.
        EventBusHolder.getBus().register(this);
    }

    private boolean shouldOpenKeyboard() {
        if (getArguments() == null) {
            return false;
        }
        // No arguments or no key both mean false.
        return getArguments().getBoolean("openKeyboard", false);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        EventBusHolder.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_comments, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView)view.findViewById(android.R.id.list);
        listView.setDivider(null);

        List<FeedItem> list = null;
        // Falls back to an empty list when the model is unset or returns null, so the adapter
        // never receives null.
        if (model != null) {
            list = model.listAnnotations();
        }
        if (list == null) {
            list = new ArrayList<FeedItem>();
        }
        adapter = new TodoActivityAdapter(list, getActivity());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        final Button sendButton = (Button)view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        commentInput = (EditText)view.findViewById(R.id.edt_send_comment);
        // The send button is hidden whenever the text is empty and shown as soon as it is not.
        commentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sendButton != null) {
                    sendButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // commentInput is assigned in onViewCreated, which runs before this callback, so it is
        // non-null here.
        if (shouldOpenKeyboard()) {
            commentInput.requestFocus();
            AndroidUtils.setSoftInputState(getActivity());
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Paired with onPause, so orientation is locked only between resume and pause.
        AndroidUtils.lockOrientation(true, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the lock taken in onResume.
        AndroidUtils.lockOrientation(false, getActivity());
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isRoot) {

        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.hideLeftButton();
                actionBar.showRightButtonAsNormal(R.string.Close);
                actionBar.setTitle(R.string.Activities);
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The Close button set up in getActionBarConfig.
            case R.id.btn_right_text:
                AppUtils.finishActivity(getActivity());
                break;
            default:
        }
    }

    /**
     * Returns quietly when there is no input view, the text is empty, or no model is set.
     * Otherwise it passes the text to model.findPage, clears the box and hides the keyboard.
     * Whitespace-only text is still sent, because only isEmpty is checked.
     */
    private void sendComment() {
        if (commentInput == null) {
            return;
        }
        String comment = commentInput.getText().toString();
        if (comment.isEmpty()) {
            return;
        }
        if (model == null) {
            return;
        }
        model.findPage(comment);
        commentInput.setText("");
        AppUtils.hideSoftKeyboard(commentInput.getContext(), commentInput);
    }

    /**
     * Codes 1, 2 and 3 each reload the whole list from listAnnotations, with a null result
     * replaced by an empty list. Other codes are ignored, as are all events before onViewCreated
     * creates the adapter.
     */
    @com.squareup.otto.Subscribe
    public void onMXTodoModelEvent(FileEvent event) {
        switch (event.getCode()) {
            case 1:
            case 2:
            case 3:
                if (adapter != null && model != null) {
                    List<FeedItem> items = model.listAnnotations();
                    adapter.setItems(items != null ? items : new ArrayList<FeedItem>());
                }
                break;
            default:
                break;
        }
    }

}
