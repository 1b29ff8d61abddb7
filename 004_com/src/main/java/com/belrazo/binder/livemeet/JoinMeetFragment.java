/*
 * Lets the user type a meet number and join that meet. A text watcher reformats the number through
 * BoardTitleFormatter as the user types. It also makes deleting a separator space delete the
 * character next to it. Joining can start from the action bar's right button, the layout's join
 * button or the keyboard's Done action. All three go through joinMeet, which unformats the text
 * and asks LiveMeetManager to join; on success it opens the live meet screen and dismisses this
 * one.
 */
package com.belrazo.binder.livemeet;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.fragment.ActionBarConfig;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ClearableEditText;

public class JoinMeetFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        ActionBarProvider {
    private ClearableEditText meetNumberInput;
    /**
     * Formatting watcher. The delete and format calls edit the Editable, which calls this watcher
     * again; the applying flag makes those nested calls return at once so the reformat does not
     * recurse.
     */
    private TextWatcher meetNumberWatcher = new TextWatcher() {
        private boolean applying;
        public int spacePosition;
        public boolean cursorAfterSpace;
        public boolean spaceRemoved;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (applying) {
                return;
            }

            int selStart = Selection.getSelectionStart(s);
            int selEnd = Selection.getSelectionEnd(s);

            // Remember a single deleted space so the character next to it is removed as well.
            if (s.length() > 1 && count == 1 && after == 0 && s.charAt(start) == ' '
                    && selStart == selEnd) {
                spaceRemoved = true;
                spacePosition = start;
                cursorAfterSpace = false;
                // Backspace leaves the cursor just after the space, while forward delete leaves it
                // on the space. Example: in "123 456", backspace with the cursor at 4 gives start
                // 3 and selStart 4, so cursorAfterSpace is true. Forward delete with the cursor at
                // 3 leaves it false.
                if (selStart == start + 1) {
                    cursorAfterSpace = true;
                }
            } else {
                spaceRemoved = false;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (applying) {
                return;
            }

            applying = true;

            // A space at index 0 is not handled. In the earlier example, backspace turns "123456"
            // into "12456" by deleting index 2, and forward delete removes index 3 to give
            // "12356". The length checks skip the delete if the text became too short.
            if (spaceRemoved && spacePosition > 0) {
                if (cursorAfterSpace) {
                    if (spacePosition - 1 < s.length()) {
                        s.delete(spacePosition - 1, spacePosition);
                    }
                } else {
                    if (spacePosition < s.length()) {
                        s.delete(spacePosition, spacePosition + 1);
                    }
                }
            }

            // The reformat runs on every user edit, whether or not a space was removed.
            BoardTitleFormatter.format(s);
            applying = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_join_meet, container, false);

        View joinBtn = rootView.findViewById(R.id.btn_join_meet);
        joinBtn.setOnClickListener(this);
        // The join button in the layout is hidden, so joining goes through the action bar or the
        // Done key.
        joinBtn.setVisibility(View.GONE);
        meetNumberInput = (ClearableEditText) rootView.findViewById(R.id.et_meet_number);
        meetNumberInput.addTextChangedListener(meetNumberWatcher);
        meetNumberInput.setOnEditorActionListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (meetNumberInput != null) {
            // Detaches the watcher so the destroyed view's input no longer calls back into this
            // fragment.
            meetNumberInput.removeTextChangedListener(meetNumberWatcher);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        UiUtils.showKeyboardDelayed(meetNumberInput, 300L);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_left_text == id) {
            cancelJoin();
        } else if (R.id.btn_right_text == id || R.id.btn_join_meet == id) {
            joinMeet();
        }
    }

    private void cancelJoin() {
        UiUtils.hideSoftInput(getActivity(), meetNumberInput);
        UiUtils.dismiss(getActivity());
    }

    private void joinMeet() {
        String meetNumber = BoardTitleFormatter.unformat(meetNumberInput.getText());
        // An empty number only moves focus to the input; no join request is sent.
        if (StringUtils.isEmpty(meetNumber)) {
            meetNumberInput.requestFocus();
            return;
        }

        // Success opens the live meet activity and closes this screen; failure does nothing and
        // the user stays here.
        LiveMeetManager.joinMeet(meetNumber, new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onMeetJoined(String binderId, BinderFileSource fileSource) {
                LiveMeetActivity.joinLiveMeet2(getActivity());
                UiUtils.dismiss(getActivity());
            }

            @Override
            public void onMeetJoinFailed() {
            }
        });

        // The keyboard is hidden right after the request is sent, without waiting for its result.
        UiUtils.hideSoftInput(getActivity(), meetNumberInput);
    }

    // implements ActionBarProvider
    @Override
    public ActionBarConfig createActionBarConfig(boolean isLand) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Meet);
                actionBar.setLeftButtonText(R.string.Cancel);
                actionBar.setRightButtonTextColor(AppContext.getColor(R.color.belrazo_orange));
                actionBar.setRightButtonText(R.string.Join_Meet);
            }
        };
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            joinMeet();
            // Returning true consumes the Done action; other actions keep their default handling.
            return true;
        }
        return false;
    }
}
