/*
 * Shows a task's activity list from a shared SessionController and lets users with write privilege
 * post comments. The model is set statically through setCommentModel, and onViewCreated fills a
 * TaskActivityAdapter from listAnnotations. Bus events keep the screen current: FileEvent codes 1
 * to 3 reload the list, and a PairEvent with code 6 updates the write privilege and shows or hides
 * the send area. The privilege comes from the arguments on first creation and from saved state
 * after that. Screen orientation is locked while the fragment is resumed.
 */
package com.belrazo.binder.todo;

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

import com.squareup.otto.Subscribe;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.SessionController;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.event.FileEvent;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

public class TaskCommentsFragment extends BaseListFragment implements View.OnClickListener, ActionBarProvider {
    private static final String logTag = TaskCommentsFragment.class.getSimpleName();

    /**
     * This field is static, so every instance shares one model. If it is still null when the view
     * is built, the list starts empty.
     */
    private static SessionController commentModel;

    private EditText commentInput;
    private ListView listView;
    private TaskActivityAdapter adapter;
    private View sendLayout;
    private boolean hasWritePrivilege;

    public static void setCommentModel(SessionController model) {
        commentModel = model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        // The fragment is registered here and unregistered in onDestroy, so bus handlers can run
        // while no view exists. That is why the handlers check adapter and sendLayout for null.
        EventBus.getInstance().register(this);

        // First, restore state from the arguments
        if (savedInstanceState == null) {
            restoreState(getArguments());
        }
        // Restore state from the savedInstanceState
        else {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This key must match the one restoreState reads.
        outState.putBoolean("@ReadWritePrivilege@", hasWritePrivilege);
    }

    /**
     * The value is read from the arguments, not from saved state, so it applies again whenever the
     * fragment is recreated. With no arguments it is false.
     */
    private boolean shouldOpenKeyboard() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("openKeyboard", false);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // A missing key reads as false, which hides the send area.
        hasWritePrivilege = savedInstanceState.getBoolean("@ReadWritePrivilege@");
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task_comments, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(null);
        List cmts = null;
        if (commentModel != null) {
            cmts = commentModel.listAnnotations();
        }
        // A null result becomes an empty list, so the adapter never holds null.
        if (cmts == null) {
            cmts = new ArrayList<>();
        }
        adapter = new TaskActivityAdapter(cmts, getActivity());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        final Button btnSend = (Button) view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendComment();
            }
        });

        commentInput = (EditText) view.findViewById(R.id.edt_send_comment);
        sendLayout = view.findViewById(R.id.layout_send_comment);
        sendLayout.setVisibility(hasWritePrivilege ? View.VISIBLE : View.GONE);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (btnSend != null) {
                    // The send button is hidden whenever the input is empty, so empty comments
                    // cannot be sent from it.
                    btnSend.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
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
        // This runs after onViewCreated, so commentInput is already set.
        if (shouldOpenKeyboard()) {
            commentInput.requestFocus();
            AndroidUtils.setSoftInputState(getActivity());
        }
    }

    @Override
    public void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
        // The lock is released in onPause, so orientation is fixed only while the fragment is in
        // front.
        AndroidUtils.lockOrientation(true, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        AndroidUtils.lockOrientation(false, getActivity());
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean inActionMode) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.hideLeftButton();
                actionBarView.hideRightButton();
                actionBarView.showRightButtonAsNormal(R.string.Close);
                actionBarView.setTitle(R.string.Activities);
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_right_text:
                AppUtils.finishActivity(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * The text goes to the model's findPage. The input is cleared and the keyboard hidden only
     * when the text is non-empty and a model is set; otherwise the typed text stays.
     */
    private void sendComment() {
        if (commentInput == null) {
            return;
        }
        String cmt = commentInput.getText().toString();
        if (!cmt.isEmpty() && commentModel != null) {
            commentModel.findPage(cmt);

            commentInput.setText("");
            AppUtils.hideSoftKeyboard(commentInput.getContext(), commentInput);
        }

    }

    /**
     * Codes 1, 2 and 3 replace the adapter's data with a fresh listAnnotations result, and a null
     * result becomes an empty list. All other codes are ignored.
     */
    @Subscribe
    public void onMXTodoModelEvent(FileEvent event) {
        int what = event.getCode();
        switch (what) {
            case 1:
            case 2:
            case 3:
                if (adapter != null && commentModel != null) {
                    List cmts = commentModel.listAnnotations();
                    adapter.setActivities(cmts != null ? cmts : new ArrayList<>());
                }

                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        int what = event.getCode();
        switch (what) {
            // read/write privilege changed
            case 6: {
                // The event's first value is unboxed into the field, so it must be a non-null
                // Boolean.
                hasWritePrivilege = (Boolean) event.first;
                if (sendLayout != null) {
                    sendLayout.setVisibility(hasWritePrivilege ? View.VISIBLE : View.GONE);
                }
                break;
            }
            default:
                break;
        }
    }
}
