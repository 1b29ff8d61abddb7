/*
 * Call dial pad that turns presses on its twelve keys into DTMF digits for an outside listener.
 * After inflation it labels each key, stops the digits field from being edited by touch, and wires
 * every key. A touch down sends the digit, asks the listener to play the matching tone, gives
 * haptic feedback and enters the key into the field. A set of held keys ensures the listener's
 * stopTone is called only when the last one is released. The hide and end buttons are only looked
 * up and exposed for the host to wire.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.content.res.Resources;
import android.media.ToneGenerator;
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

import com.belrazo.binder.R;
import com.belrazo.binder.ui.call.uc.dialpad.DialpadKeyButton;
import com.belrazo.binder.ui.util.AndroidUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

public class KeypadView extends LinearLayout implements TextWatcher, View.OnClickListener, View.OnKeyListener,
        View.OnLongClickListener, DialpadKeyButton.OnPressedListener {
    /**
     * Ordered 0 through 9, then star and pound, because setupNumberLabels uses the array index as
     * the digit label; reordering the digits would mislabel their keys.
     */
    private final int[] keypadButtonIds = {R.id.zero, R.id.one, R.id.two, R.id.three,
            R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};

    private EditText digitsInput;

    /**
     * Set of dialpad keys that are currently being pressed.
     */
    private final HashSet<View> pressedViews = new HashSet<>(12);
    private Button hideButton;
    private FancyButton endButton;
    private OnKeypadListener keypadListener;
    private boolean digitsEditable;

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
     * Sets the listener that receives DTMF digits and tone requests.
     *
     * @param listener The keypad listener.
     */
    public void setOnKeypadListener(OnKeypadListener listener) {
        // May be null; every call site checks it, so without a listener keys only vibrate and
        // enter digits.
        keypadListener = listener;
    }

    /**
     * Clear the content in the digits text view.
     */
    public void reset() {
        if (digitsInput != null) {
            digitsInput.setText("");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Walks all twelve ids and casts each view to DialpadKeyButton, so the layout must contain
        // every one of them.
        setupNumberLabels();

        digitsInput = (EditText) super.findViewById(R.id.digits);

        // Makes the field neither clickable, long-clickable nor focusable by touch, and hides its
        // cursor, so digits are entered through the keys rather than typed.
        setCanDigitsBeEdited(false);

        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isEnabled()) {
            // The text view must be selected to send accessibility events.
            digitsInput.setSelected(true);
        }
        // The handlers registered here are empty or return false, so clicks, long clicks, key
        // events and text changes on the field keep their default handling.
        digitsInput.setOnClickListener(this);
        digitsInput.setOnKeyListener(this);
        digitsInput.setOnLongClickListener(this);
        digitsInput.addTextChangedListener(this);

        // Check for the presence of the keypad
        View oneButton = super.findViewById(R.id.one);
        if (oneButton != null) {
            setupKeyListeners(this);
        }

        // Either may be null if the layout lacks the id; the getters return whatever was found.
        hideButton = (Button) findViewById(R.id.hideKeypadButton);
        endButton = (FancyButton) findViewById(R.id.dialpad_floating_action_button);
    }

    public Button getHideButton() {
        return hideButton;
    }

    public FancyButton getEndButton() {
        return endButton;
    }

    /**
     * Required by the implemented interfaces; these handlers do nothing and never consume the
     * event.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence input, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence input, int start, int before, int changeCount) {
    }

    @Override
    public void afterTextChanged(Editable input) {
    }

    /**
     * Handles a dialpad key going down or up; the tone stops once no key is pressed.
     */
    @Override
    public void onPressed(View view, boolean pressed) {
        // Only a key going down maps to a digit; an unknown id still joins pressedViews but sends
        // nothing.
        if (pressed) {
            int i = view.getId();
            if (i == R.id.one) {
                handleDialKey(KeyEvent.KEYCODE_1);
            } else if (i == R.id.two) {
                handleDialKey(KeyEvent.KEYCODE_2);
            } else if (i == R.id.three) {
                handleDialKey(KeyEvent.KEYCODE_3);
            } else if (i == R.id.four) {
                handleDialKey(KeyEvent.KEYCODE_4);
            } else if (i == R.id.five) {
                handleDialKey(KeyEvent.KEYCODE_5);
            } else if (i == R.id.six) {
                handleDialKey(KeyEvent.KEYCODE_6);
            } else if (i == R.id.seven) {
                handleDialKey(KeyEvent.KEYCODE_7);
            } else if (i == R.id.eight) {
                handleDialKey(KeyEvent.KEYCODE_8);
            } else if (i == R.id.nine) {
                handleDialKey(KeyEvent.KEYCODE_9);
            } else if (i == R.id.zero) {
                handleDialKey(KeyEvent.KEYCODE_0);
            } else if (i == R.id.pound) {
                handleDialKey(KeyEvent.KEYCODE_POUND);
            } else if (i == R.id.star) {
                handleDialKey(KeyEvent.KEYCODE_STAR);
            }
            // A set, so repeated down reports for the same key count it once and a single up
            // clears it.
            pressedViews.add(view);
        } else {
            // Example: hold 1, press 2, release 1; the set still holds 2, so the tone keeps
            // playing until 2 is released too.
            pressedViews.remove(view);
            if (pressedViews.isEmpty()) {
                if (keypadListener != null) {
                    keypadListener.stopTone();
                }
            }
        }
    }

    private void setupNumberLabels() {
        Resources resources = getContext().getResources();
        Locale locale = resources.getConfiguration().locale;
        NumberFormat numberFormat;
        // Only a Persian locale formats digits in its own locale; every other locale uses English
        // formatting, whatever the system language.
        if ("fa".equals(locale.getLanguage())) {
            numberFormat = DecimalFormat.getInstance(resources.getConfiguration().locale);
        } else {
            numberFormat = DecimalFormat.getInstance(Locale.ENGLISH);
        }
        for (int i = 0; i < keypadButtonIds.length; i++) {
            DialpadKeyButton dialpadKey = (DialpadKeyButton) findViewById(keypadButtonIds[i]);
            TextView numberView = (TextView) dialpadKey.findViewById(R.id.dialpad_key_number);
            final String numberString, numr;

            if (keypadButtonIds[i] == R.id.pound) {
                numberString = resources.getString(R.string.dialpad_pound_number);
                numr = numberString;
            } else if (keypadButtonIds[i] == R.id.star) {
                numberString = resources.getString(R.string.dialpad_star_number);
                numr = numberString;
            } else {
                // The array index is the digit: index 0 is the zero key and formats as 0, index 9
                // as 9.
                numberString = numberFormat.format(i);
                numr = numberString;
            }
            numberView.setText(numberString);
            // setElegantTextHeight exists only from API 21, hence the version check.
            if (AndroidUtils.isAndroidL()) {
                numberView.setElegantTextHeight(false);
            }
            // The content description repeats the visible label, so accessibility services read
            // the same digit or symbol.
            dialpadKey.setContentDescription(numr);
        }
    }

    private void setCanDigitsBeEdited(boolean canBeEdited) {
        digitsInput.setClickable(canBeEdited);
        digitsInput.setLongClickable(canBeEdited);
        digitsInput.setFocusableInTouchMode(canBeEdited);
        // The cursor is hidden whatever the argument.
        digitsInput.setCursorVisible(false);
        digitsEditable = canBeEdited;
    }


    /**
     * Ordered differently from keypadButtonIds, but only the ids are used here, so order does not
     * matter.
     */
    private void setupKeyListeners(View fragmentView) {
        final int[] buttonIds = new int[]{R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
                R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound};
        for (int i = 0; i < buttonIds.length; i++) {
            DialpadKeyButton dialpadKey = (DialpadKeyButton) fragmentView.findViewById(buttonIds[i]);
            dialpadKey.setOnPressedListener(this);
            // Touch down and up are also fed to onPressed; returning false lets the button go on
            // handling the event itself.
            dialpadKey.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onPressed(v, true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        onPressed(v, false);
                    }
                    return false;
                }
            });
        }

        // Only 1 and 0 get a long-click listener, and onLongClick returns false, so a long press
        // is not consumed.
        final DialpadKeyButton one = (DialpadKeyButton) fragmentView.findViewById(R.id.one);
        one.setOnLongClickListener(this);

        final DialpadKeyButton zero = (DialpadKeyButton) fragmentView.findViewById(R.id.zero);
        zero.setOnLongClickListener(this);
    }

    // When a key is pressed, we send the DTMF digit, start playing its tone, do vibration, and
    // enter the digit. When all keys are released, the tone is stopped in onPressed().
    private void handleDialKey(int keyCode) {
        // Ignore key presses while the keypad is translated.
        if (super.getTranslationY() != 0) {
            return;
        }

        // Each key sends its digit as a one-character string and starts its tone with a duration
        // of -1, passed to the listener as is; star sends * with TONE_DTMF_S and pound sends #
        // with TONE_DTMF_P.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                if (keypadListener != null) {
                    keypadListener.callDtmf("0");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_0, -1);
                }
                break;
            case KeyEvent.KEYCODE_1:
                if (keypadListener != null) {
                    keypadListener.callDtmf("1");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_1, -1);
                }
                break;
            case KeyEvent.KEYCODE_2:
                if (keypadListener != null) {
                    keypadListener.callDtmf("2");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_2, -1);
                }
                break;
            case KeyEvent.KEYCODE_3:
                if (keypadListener != null) {
                    keypadListener.callDtmf("3");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_3, -1);
                }
                break;
            case KeyEvent.KEYCODE_4:
                if (keypadListener != null) {
                    keypadListener.callDtmf("4");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_4, -1);
                }
                break;
            case KeyEvent.KEYCODE_5:
                if (keypadListener != null) {
                    keypadListener.callDtmf("5");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_5, -1);
                }
                break;
            case KeyEvent.KEYCODE_6:
                if (keypadListener != null) {
                    keypadListener.callDtmf("6");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_6, -1);
                }
                break;
            case KeyEvent.KEYCODE_7:
                if (keypadListener != null) {
                    keypadListener.callDtmf("7");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_7, -1);
                }
                break;
            case KeyEvent.KEYCODE_8:
                if (keypadListener != null) {
                    keypadListener.callDtmf("8");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_8, -1);
                }
                break;
            case KeyEvent.KEYCODE_9:
                if (keypadListener != null) {
                    keypadListener.callDtmf("9");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_9, -1);
                }
                break;
            case KeyEvent.KEYCODE_STAR:
                if (keypadListener != null) {
                    keypadListener.callDtmf("*");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_S, -1);
                }
                break;
            case KeyEvent.KEYCODE_POUND:
                if (keypadListener != null) {
                    keypadListener.callDtmf("#");
                    keypadListener.playTone(ToneGenerator.TONE_DTMF_P, -1);
                }
                break;
            default:
                break;
        }

        // Runs for every key code, so the vibration and the entered digit happen even without a
        // listener.
        super.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // A synthetic key-down lets the field's own key handling enter the pressed key.
        digitsInput.onKeyDown(keyCode, event);

        // If the cursor is at the end of the text we hide it.
        final int length = digitsInput.length();
        // Example: text 12 with the caret after the 2 has its cursor hidden; a caret inside the
        // text leaves its visibility unchanged.
        if (length == digitsInput.getSelectionStart() && length == digitsInput.getSelectionEnd()) {
            digitsInput.setCursorVisible(false);
        }
    }

    /**
     * callDtmf and playTone arrive on each key press; stopTone arrives once the last held key is
     * released.
     */
    public interface OnKeypadListener {
        void callDtmf(String text);

        void playTone(int tone, int durationMs);

        void stopTone();
    }
}
