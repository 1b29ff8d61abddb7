/*
 * Lets the user type a meet number and join that meet. A TextWatcher reformats the input after
 * each edit with BinderDisplayUtils.formatPhoneInput. When the user deletes a single space, the
 * watcher also removes the character next to it. Joining starts from the keyboard Done action or
 * from a btn_right_text or btn_join_meet click, and the btn_join_meet view is hidden once it is
 * inflated. joinMeet reduces the text to digits and passes them to MeetManager.joinCallById. The
 * success callback opens the live meet and finishes the host activity.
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

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;

public class JoinMeetFragment extends BaseFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, ActionBarProvider {
    private ClearableEditText meetNumberInput;
    /**
     * beforeTextChanged records whether the coming edit deletes one space, and the matching
     * afterTextChanged acts on that record, so the two calls must pair up for each edit.
     */
    private TextWatcher meetNumberWatcher = new TextWatcher() {

        // Set only when the edit removes exactly one space character while the selection is
        // collapsed; read by the next afterTextChanged.
        public boolean spaceRemoval;
        // Index of the removed space in the text as it was before the edit.
        public int spacePosition;
        // True when the caret sat just after the space, as with a backspace, and false when it sat
        // before it, as with a forward delete.
        public boolean cursorAfterSpace;
        // Edits made inside afterTextChanged fire this watcher again, and this flag makes those
        // nested calls return at once.
        private boolean selfChange;

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            if (selfChange) {
                return;
            }
            int selStart;
            int selEnd;
            selStart = Selection.getSelectionStart(text);
            selEnd = Selection.getSelectionEnd(text);

            // Example: for "12 34" with the caret at 3, a backspace gives start 2, count 1, after
            // 0 and a space at index 2, so spaceRemoval is set, spacePosition is 2 and
            // cursorAfterSpace is true.
            if (text.length() > 1 && count == 1 && after == 0 && text.charAt(start) == ' '
                    && selStart == selEnd) {
                spaceRemoval = true;
                spacePosition = start;
                if (selStart == start + 1) {
                    cursorAfterSpace = true;
                } else {
                    cursorAfterSpace = false;
                }
            } else {
                spaceRemoval = false;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable text) {
            if (selfChange) {
                return;
            }
            selfChange = true;
            // A space removed at index 0 deletes nothing extra, since the backspace case would
            // need index -1.
            if (spaceRemoval && spacePosition > 0) {
                if (cursorAfterSpace) {
                    // Continuing the example, the text is now "1234", and delete(1, 2) removes the
                    // "2" that stood before the space, leaving "134" before reformatting.
                    if (spacePosition - 1 < text.length()) {
                        text.delete(spacePosition - 1, spacePosition);
                    }
                } else {
                    // For a forward delete, the character that followed the space has moved down
                    // to spacePosition and is removed. The length checks keep both deletes inside
                    // the edited text.
                    if (spacePosition < text.length()) {
                        text.delete(spacePosition, spacePosition + 1);
                    }
                }
            }
            // Runs after every edit that is not nested, whether or not a space was removed.
            // selfChange stays true across this call, so its own changes do not re-enter the
            // watcher.
            BinderDisplayUtils.formatPhoneInput(text);
            selfChange = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_join_meet, container, false);
        View btnJoinMeet = rootView.findViewById(R.id.btn_join_meet);
        btnJoinMeet.setOnClickListener(this);
        btnJoinMeet.setVisibility(View.GONE);
        meetNumberInput = (ClearableEditText) rootView.findViewById(R.id.et_meet_number);
        meetNumberInput.addTextChangedListener(meetNumberWatcher);
        meetNumberInput.setOnEditorActionListener(this);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // meetNumberInput is assigned only in onCreateView, so it can still be null here.
        if (meetNumberInput != null) {
            meetNumberInput.removeTextChangedListener(meetNumberWatcher);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Simulates a tap on the input 300 ms after each resume.
        AppUtils.simulateClick(meetNumberInput, 300L);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // btn_left_text closes the screen. btn_right_text and btn_join_meet both lead to the same
        // join attempt.
        if (R.id.btn_left_text == i) {
            hideKeyboard();
        } else if (R.id.btn_right_text == i || R.id.btn_join_meet == i) {
            joinMeet();
        }
    }

    /**
     * Hides the soft keyboard and then finishes the host activity, so this also serves as the
     * cancel path.
     */
    private void hideKeyboard() {
        AppUtils.hideSoftKeyboard(getActivity(),meetNumberInput);
        AppUtils.finishActivity(getActivity());
    }

    private void joinMeet() {
        // The formatted text is reduced by extractDigits before use. An empty result gives focus
        // back to the input and sends no request.
        String txt = BinderDisplayUtils.extractDigits(meetNumberInput.getText());
        if (StringUtils.isEmpty(txt)) {
            meetNumberInput.requestFocus();
            return;
        }
        // The keyboard is hidden as soon as joinCallById returns, without waiting for either
        // callback. A failed join changes nothing, so the user stays on this screen.
        MeetManager.joinCallById(txt, new MeetManager.MeetJoinListener() {
            @Override
            public void onMeetJoined(String s, BoardBase boardBase) {
                // On success, the live meet screen is opened from the current activity, and that
                // activity is then finished.
                LiveMeetActivity.joinLiveMeet2(getActivity());
                AppUtils.finishActivity(getActivity());
            }

            @Override
            public void onMeetJoinFailed() {
                // Do nothing
            }
        });
        AppUtils.hideSoftKeyboard(getActivity(),meetNumberInput);
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean landscape) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Meet);
                actionbar.showLeftButtonAsNormal(R.string.Cancel);
                actionbar.setRightButtonTextColor(ApplicationDelegate.getColor2(R.color.belrazo_orange));
                actionbar.showRightButtonAsNormal(R.string.Join_Meet);
            }
        };
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action triggers a join; returning false for other actions leaves them to
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            joinMeet();
            return true;
        }
        return false;
    }
}
