/*
 * Dial pad view for sending DTMF tones during a call. onFinishInflate labels the twelve keys,
 * grabs the digits field and wires each key's press listener and touch listener to onPressed. A
 * press goes through sendKeyPress, which asks the OnKeypadListener to send the digit and play its
 * tone, then types the digit into the read-only digits field. Pressed keys are tracked so the tone
 * stops only once every key has been released. The hide and end buttons are only exposed through
 * getters for the host to wire.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.call.uc.dialpad.DialpadKeyButton;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

public class KeypadView extends LinearLayout
        implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener,
        TextWatcher, DialpadKeyButton.OnPressedListener {

    /**
     * Order matters: updateDigitLabels uses each id's index as the digit it shows, so zero through
     * nine must occupy indices 0 to 9.
     */
    private final int[] keyIds = new int[] { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
        R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};

    /**
     * Keys currently held down; a set, so repeated press events for the same key are absorbed.
     */
    private final HashSet<View> pressedViews = new HashSet<>(12);

    private EditText digitsField;
    private Button hideButton;
    private FancyButton endButton;

    private OnKeypadListener keypadListener;

    public KeypadView(Context context) {
        super(context);
    }

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeypadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Persian locales show digits in that locale's numerals, every other locale uses English
     * digits so labels match the tones sent.
     */
    private void updateDigitLabels() {
        Resources res = getContext().getResources();
        NumberFormat nf;
        if ("fa".equals(res.getConfiguration().locale.getLanguage())) {
            nf = DecimalFormat.getInstance(res.getConfiguration().locale);
        } else {
            nf = DecimalFormat.getInstance(Locale.ENGLISH);
        }

        for (int index = 0; index < keyIds.length; index++) {
            DialpadKeyButton dpb = (DialpadKeyButton)findViewById(keyIds[index]);
            TextView tv = (TextView)dpb.findViewById(R.id.dialpad_key_number);

            // Example: index 3 is R.id.three, so nf.format(3) gives "3" in English; star and pound
            // come from string resources instead.
            String text = keyIds[index] == R.id.pound? res.getString(R.string.dialpad_pound_number) :
                                                    (keyIds[index] == R.id.star ? res.getString(R.string.dialpad_star_number):nf.format(index));

            tv.setText(text);

            if (AndroidUtils.isAndroidL()) {
                tv.setElegantTextHeight(false);
            }

            dpb.setContentDescription(text);
        }
    }

    /**
     * The cursor is hidden whatever the flag, so the field never shows a caret.
     */
    private void setCanDigitsBeEdited(boolean canBeEdited) {
        digitsField.setClickable(canBeEdited);
        digitsField.setLongClickable(canBeEdited);
        digitsField.setFocusableInTouchMode(canBeEdited);
        digitsField.setCursorVisible(false);
    }

    private void setDialpadListeners(View fragmentView) {
        for (int id : new int[]{
                R.id.one, R.id.two, R.id.three,
                R.id.four, R.id.five, R.id.six,
                R.id.seven, R.id.eight, R.id.nine, R.id.star,
                R.id.zero, R.id.pound
        }) {
            DialpadKeyButton dialpadKey = (DialpadKeyButton)fragmentView.findViewById(id);
            dialpadKey.setOnPressedListener(this);

            // Touch events also drive onPressed, so DOWN starts a key and UP releases it.
            dialpadKey.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onPressed(v, true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        onPressed(v, false);
                    }
                    // Returning false leaves the event to the button's own handling, keeping click
                    // and long-click working.
                    return false;
                }
            });

        }

        ((DialpadKeyButton)fragmentView.findViewById(R.id.one)).setOnLongClickListener(this);
        ((DialpadKeyButton)fragmentView.findViewById(R.id.zero)).setOnLongClickListener(this);
    }

    private void sendKeyPress(int keyCode) {
        // While the view is shifted vertically nothing is sent, no tone plays and no digit is
        // typed.
        if (getTranslationY() != 0) return;

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                if (keypadListener != null) {
                    keypadListener.callDtmf("0");
                    keypadListener.playTone(0, -1);
                }
                break;
            case KeyEvent.KEYCODE_1:
                if (keypadListener != null) {
                    keypadListener.callDtmf("1");
                    keypadListener.playTone(1, -1);
                }
                break;
            case KeyEvent.KEYCODE_2:
                if (keypadListener != null) {
                    keypadListener.callDtmf("2");
                    keypadListener.playTone(2, -1);
                }
                break;
            case KeyEvent.KEYCODE_3:
                if (keypadListener != null) {
                    keypadListener.callDtmf("3");
                    keypadListener.playTone(3, -1);
                }
                break;
            case KeyEvent.KEYCODE_4:
                if (keypadListener != null) {
                    keypadListener.callDtmf("4");
                    keypadListener.playTone(4, -1);
                }
                break;
            case KeyEvent.KEYCODE_5:
                if (keypadListener != null) {
                    keypadListener.callDtmf("5");
                    keypadListener.playTone(5, -1);
                }
                break;
            case KeyEvent.KEYCODE_6:
                if (keypadListener != null) {
                    keypadListener.callDtmf("6");
                    keypadListener.playTone(6, -1);
                }
                break;
            case KeyEvent.KEYCODE_7:
                if (keypadListener != null) {
                    keypadListener.callDtmf("7");
                    keypadListener.playTone(7, -1);
                }
                break;
            case KeyEvent.KEYCODE_8:
                if (keypadListener != null) {
                    keypadListener.callDtmf("8");
                    keypadListener.playTone(8, -1);
                }
                break;
            case KeyEvent.KEYCODE_9:
                if (keypadListener != null) {
                    keypadListener.callDtmf("9");
                    keypadListener.playTone(9, -1);
                }
                break;
            case KeyEvent.KEYCODE_STAR:
                if (keypadListener != null) {
                    keypadListener.callDtmf("*");
                    // Tone numbers follow the digit for 0 to 9, with star as 10 and pound as 11;
                    // the duration passed is always -1.
                    keypadListener.playTone(10, -1);
                }
                break;
            case KeyEvent.KEYCODE_POUND:
                if (keypadListener != null) {
                    keypadListener.callDtmf("#");
                    keypadListener.playTone(11, -1);
                }
                break;
        }
        // Runs for any key code, including ones the switch did not match.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Feeding a synthetic key-down into the field appends the digit as if typed, even though
        // the field is not editable by touch.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        digitsField.onKeyDown(keyCode, event);

        final int length = digitsField.length();
        // The cursor is hidden when the selection is collapsed at the end of the text.
        if (length == digitsField.getSelectionStart() && length == digitsField.getSelectionEnd()) {
            digitsField.setCursorVisible(false);
        }
    }

    public void setOnKeypadListener(OnKeypadListener listener) {
        this.keypadListener = listener;
    }

    /**
     * Safe before inflation because the field may still be null.
     */
    public void reset() {
        if (digitsField != null) digitsField.setText("");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        updateDigitLabels();

        digitsField = (EditText)super.findViewById(R.id.digits);
        setCanDigitsBeEdited(false);

        AccessibilityManager accessibilityManager = (AccessibilityManager)getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        // Selecting the field when accessibility is on lets the digits be announced.
        if (accessibilityManager.isEnabled()) {
            digitsField.setSelected(true);
        }

        digitsField.setOnClickListener(this);
        digitsField.setOnKeyListener(this);
        digitsField.setOnLongClickListener(this);
        digitsField.addTextChangedListener(this);

        // Key listeners are attached only when the layout contains the key buttons.
        if (super.findViewById(R.id.one) != null) {
            setDialpadListeners(this);
        }

        hideButton = (Button)findViewById(R.id.hideKeypadButton);
        endButton = (FancyButton)findViewById(R.id.dialpad_floating_action_button);
    }

    public Button getHideButton() {
        return hideButton;
    }

    public FancyButton getEndButton() {
        return endButton;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onPressed(View view, boolean pressed) {
        // Press sends the key and records it; release removes it and stops the tone only when no
        // other key is held.
        if (pressed) {
            int id = view.getId();
            if (id == R.id.one) {
                sendKeyPress(KeyEvent.KEYCODE_1);
            } else if (id == R.id.two) {
                sendKeyPress(KeyEvent.KEYCODE_2);
            } else if (id == R.id.three) {
                sendKeyPress(KeyEvent.KEYCODE_3);
            } else if (id == R.id.four) {
                sendKeyPress(KeyEvent.KEYCODE_4);
            } else if (id == R.id.five) {
                sendKeyPress(KeyEvent.KEYCODE_5);
            } else if (id == R.id.six) {
                sendKeyPress(KeyEvent.KEYCODE_6);
            } else if (id == R.id.seven) {
                sendKeyPress(KeyEvent.KEYCODE_7);
            } else if (id == R.id.eight) {
                sendKeyPress(KeyEvent.KEYCODE_8);
            } else if (id == R.id.nine) {
                sendKeyPress(KeyEvent.KEYCODE_9);
            } else if (id == R.id.zero) {
                sendKeyPress(KeyEvent.KEYCODE_0);
            } else if (id == R.id.pound) {
                sendKeyPress(KeyEvent.KEYCODE_POUND);
            } else if (id == R.id.star) {
                sendKeyPress(KeyEvent.KEYCODE_STAR);
            }
            pressedViews.add(view);
        } else {
            pressedViews.remove(view);
            // Example: press 1, press 2, release 1 leaves {2} so the tone continues; releasing 2
            // empties the set and stopTone is called.
            if (pressedViews.isEmpty() && keypadListener != null) {
                keypadListener.stopTone();
            }
        }
    }

    /**
     * Host callbacks: callDtmf carries the digit text, playTone the tone number and duration,
     * stopTone ends the tone.
     */
    public interface OnKeypadListener {
        void callDtmf(String digit);

        void playTone(int tone, int durationMs);

        void stopTone();
    }
}
