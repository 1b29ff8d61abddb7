/*
 * Fragment that edits an existing comment's text and hands the result back to the fragment that
 * opened it. The starting text and an edit type come from the arguments; the text goes into a
 * mention-aware field whose suggestions come from the target fragment's adapter. Done submits:
 * blank text is ignored, unchanged text just closes, and otherwise the edit type picks which
 * update method on the target fragment receives the new text. Cancel pops the fragment without
 * saving.
 */
package com.belrazo.binder.ui.flow.textmessage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.page.PageFlowDetailsFragment;
import com.belrazo.binder.ui.flow.position.PositionFlowDetailsFragment;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.common.framework.R;

import org.apache.commons.lang3.StringUtils;

public class TextMessageFlowEditFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory {
    /**
     * Each edit type selects the target-fragment cast and update method in submitEdit;
     * TYPE_EDIT_BASE_OBJECT_FEED and any unknown value fall to the final else branch.
     */
    public static final int TYPE_EDIT_FLOW_FEED = 1;
    public static final int TYPE_EDIT_BASE_OBJECT_FEED = 2;
    public static final int TYPE_EDIT_POSITIN_COMMENT = 3;
    public static final int TYPE_EDIT_PAGE_COMMENT = 4;
    public static final int TYPE_EDIT_TODO_COMMENT = 5;
    public static final String ARG_MESSAGE = "flow_text_message";
    public static final String ARG_EDIT_TYPE = "flow_edit_type";

    public static final String TAG = TextMessageFlowEditFragment.class.getSimpleName();
    private AutoMentionedTextView messageView;
    private MentionedPeopleAdapter mentionedPeopleAdapter;

    /**
     * Blank text returns without closing, so the editor stays open. The change check uses the
     * untrimmed text, so initial "hi" edited to "hi " counts as changed and is submitted as "hi ".
     */
    private void submitEdit() {
        String message = messageView.getText().toString();
        if (TextUtils.isEmpty(message.trim())) {
            return;
        }

        if (StringUtils.equals(message, getInitialMessage())) {
            // no change, simply close the view.
            UIDevice.hideSoftKeyboard(getActivity(), messageView);
            onClose();
            return;
        }

        // The target fragment must be the type that matches the edit type, or the cast throws
        // ClassCastException.
        if (getEditType() == TYPE_EDIT_FLOW_FEED) {
            ((AbsFlowDetailsFragment) getTargetFragment()).updateFlowComment(message);
        } else if (getEditType() == TYPE_EDIT_POSITIN_COMMENT) {
            ((PositionFlowDetailsFragment) getTargetFragment()).updatePositionComment(message);
        } else if (getEditType() == TYPE_EDIT_PAGE_COMMENT) {
            ((PageFlowDetailsFragment) getTargetFragment()).updatePageComment(message);
        } else if (getEditType() == TYPE_EDIT_TODO_COMMENT) {
            ((TodoDetailsFragment)getTargetFragment()).updateTodoComment(message);
        } else {
            // edit the message in base object comment
            ((TextMessageFlowDetailsFragment) getTargetFragment()).updateBaseObjectComment(message);
        }

        // The keyboard is hidden before the fragment is popped, on both the unchanged path and the
        // submit path.
        UIDevice.hideSoftKeyboard(getActivity(), messageView);
        onClose();
    }

    private String getInitialMessage() {
        // A missing message becomes an empty string, so submitEdit and setText never receive null;
        // arguments must have been set.
        String message = getArguments().getString(ARG_MESSAGE, "");
        return message == null ? "" : message;
    }

    private int getEditType() {
        // A missing key and the getInt default both give TYPE_EDIT_FLOW_FEED.
        if (getArguments().containsKey(ARG_EDIT_TYPE)) {
            return getArguments().getInt(ARG_EDIT_TYPE,
                    TYPE_EDIT_FLOW_FEED);
        } else {
            return TYPE_EDIT_FLOW_FEED;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This cast runs for every edit type, so each target fragment must be an
        // AbsFlowDetailsFragment.
        mentionedPeopleAdapter = ((AbsFlowDetailsFragment) getTargetFragment()).getMentionedPeopleAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_message_flow_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = (AutoMentionedTextView) view.findViewById(R.id.et_name);
        messageView.setText(getInitialMessage());
        messageView.setAdapter(mentionedPeopleAdapter);
        // Each filtering constraint is passed to the adapter so that suggestions follow the typed
        // text; this is skipped when the target gave no adapter.
        messageView.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence constraint) {
                if (mentionedPeopleAdapter != null) {
                    mentionedPeopleAdapter.setConstraint(constraint.toString());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right button is the one labelled Done in getBarConfiguration and submits; the left
        // one, Cancel, closes without saving.
        if (id == R.id.btn_right_text) {
            submitEdit();
        } else if (R.id.btn_left_text == id) {
            onClose();
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isToSubPage) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                actionBarView.showRightButtonAsNormal(R.string.Done);
                actionBarView.setTitle(getString(R.string.Edit));
            }
        };
    }

    /**
     * Closing pops this fragment from the activity; subclasses may override it.
     */
    protected void onClose() {
        UIDevice.popFragment(getActivity());
    }
}
