/*
 * Drives a chat input bar that switches between typing text and recording voice messages, and
 * reports every outcome through OnInputBoxListener. Callers create it with Builder(), then init()
 * binds the views and wires their listeners; the other setters configure the hint, the add and
 * voice buttons and mention suggestions. A long press on the voice button starts hold-to-talk
 * recording that ends on release, and a double tap starts a recording that a later tap ends. Touch
 * handlers, the gesture detector and a main-thread Handler share the recording flags; the Handler
 * also runs the timer, caps length and delays the stop after release. Recordings of 0.8 seconds or
 * less are discarded instead of sent.
 */
package com.belrazo.binder.ui.flow;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.chat.AudioRecorder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 输入框控制
 */
public class InputBoxHelper {
    private final static String TAG = InputBoxHelper.class.getSimpleName();

    /**
     * mIsDoubleTap is true while a double-tap recording mode is active. mIsSingleTap marks that a
     * single tap opened the voice view, which shows the hold hint and returns to text after 3 s.
     * Gesture callbacks and the Handler usually reset these flags together with
     * mHoldToTalkBtnPressed.
     */
    private boolean mIsDoubleTap = false;
    private boolean mIsSingleTap = false;
    /**
     * Set to the last argument of onTextOrVoiceButtonClicked; the gestures read it to decide
     * whether the voice view must be opened first.
     */
    private boolean mIsVoiceRecordViewShown = false;
    /**
     * True from a long press until the delayed release stop or a discard clears it;
     * recordingNext() and the drag handler read it.
     */
    private boolean mHoldToTalkBtnPressed;
    /**
     * True between startRecording() and stopRecording() or discardRecording(); stop() and the
     * slide-to-cancel drag check it before discarding.
     */
    private boolean mIsRecording;
    /**
     * These two hold the caller's request only; showAddButton and hasVoiceMessage combine them
     * with the current text and the ACL rights.
     */
    private boolean mIsAddButtonEnable = false;
    private boolean mIsVoiceButtonEnable = false;
    private boolean mIsShowSoftKeyBoard = true;
    /**
     * Created anew in each startRecording(); stopRecording() and discardRecording() cancel it, so
     * they rely on at least one recording having started.
     */
    private AlphaAnimation mRecordIndicatorIvAnim;

    private Activity mActivity;
    private OnInputBoxListener mListener;

    private BrandingImageButton mAddBtn;
    private EmojiconAutoMentionedTextView mEditor;
    private BrandingImageButton mBtnSend;
    private ImageButton mTextOrVoiceButton;
    private TextView mVoiceHoldTv;
    private TextView mVoiceRecordTimerTv;
    private ImageView mRecordIndicatorIv;
    private RelativeLayout mVoiceRecordLayout;
    /**
     * A value of 0 means "not captured yet"; the first touch on the voice button stores both x
     * positions as the home positions that animationToFirstPosition() returns to.
     */
    private float mVoiceBtnOriginalPosition = 0;
    private float mVoiceLayoutOriginalPosition = 0;
    /**
     * Overlay circle, 88 dp square, added to the window decor view and placed over the voice
     * button while it is held.
     */
    private ImageView mHoldingCircle;
    /**
     * Reused output buffer for getLocationInWindow, so no array is allocated on each drag step.
     */
    private int[] mHoldingViewLocation = new int[2];
    private LinearLayout mSendTextLayout;
    private MentionedPeopleAdapter mMentionedPeopleAdapter;

    /**
     * Message codes handled by mHandler.
     */
    private static final int AUDIO_RECORDING = 0;
    private static final int SWITCH_TO_SEND_TEXT_VIEW = 3;
    private static final int EVENT_ACTION_UP = 4;

    /**
     * Icon states accepted by showRecordIcon.
     */
    private static final int RECORD_STATE_NORMAL = 101;
    private static final int RECORD_STATE_PRE_RECORD = 102;
    private static final int RECORD_STATE_HOLD = 103;
    private static final int RECORD_STATE_RECORDING = 104;

    /**
     * 0 means the timer has not ticked yet; the first AUDIO_RECORDING tick stores the current time
     * here.
     */
    private long mRecordBaseTime = 0;

    /**
     * Returns a fresh helper; construction also creates mHandler with the no-argument Handler
     * constructor, so this must run on a thread with a Looper, such as the UI thread.
     */
    public static InputBoxHelper Builder() {
        return new InputBoxHelper();
    }

    /**
     * Must be called before setHint, setAddButtonEnable or setVoiceButtonEnable, because those
     * dereference views that are only assigned here.
     */
    public InputBoxHelper init(Activity activity, View view) {
        this.mActivity = activity;
        initViews(view);
        return this;
    }

    public InputBoxHelper setHint(int resId) {
        mEditor.setHint(resId);
        return this;
    }

    public InputBoxHelper setListener(OnInputBoxListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Each auto-mention callback from the editor passes its text to the adapter as the constraint.
     * Called before init, mEditor is still null, so the adapter is only stored.
     */
    public InputBoxHelper setMentionedPeopleAdapter(MentionedPeopleAdapter mentionedPeopleAdapter) {
        mMentionedPeopleAdapter = mentionedPeopleAdapter;
        if (mEditor != null) {
            mEditor.setAdapter(mMentionedPeopleAdapter);
            mEditor.setOnAutoMentionedListener((text -> {
                if (mMentionedPeopleAdapter != null) {
                    mMentionedPeopleAdapter.setConstraint(text.toString());
                }
            }));
        }
        return this;
    }

    /**
     * Message code 0 is AUDIO_RECORDING, so removing it ends the timer ticks of the discarded
     * recording; the keyboard is hidden whether or not a recording was running.
     */
    public void stop() {
        if (this.mIsRecording) {
            discardRecording();
            if (mHandler != null) {
                mHandler.removeMessages(0);
            }
        }

        showSoftKeyboard(false);
    }

    /**
     * stopRecording() calls this last, so when the 59.8 s cap stops a recording while the button
     * is still held or double-tap mode is on, a new file starts at once. Paths that mean to end
     * recording clear both flags before calling stopRecording().
     */
    public void recordingNext() {
        if (this.mHoldToTalkBtnPressed || this.mIsDoubleTap) {
            preStartRecording();
        }
    }

    /**
     * Enables or disables the add button
     *
     * @param isEnable true if show, false hide
     */
    public InputBoxHelper setAddButtonEnable(boolean isEnable) {
        mIsAddButtonEnable = isEnable;
        showAddButton(isEnable);
        return this;
    }

    /**
     * Enables or disables the voice button
     *
     * @param isEnable true if show, false hide
     */
    public InputBoxHelper setVoiceButtonEnable(boolean isEnable) {
        mIsVoiceButtonEnable = isEnable;
        showVoiceButton(isEnable);
        // The send button's visibility and the text layout's right margin depend on voice
        // availability, so they are recomputed here.
        checkSendButton();
        return this;
    }


    private void initViews(View view) {
        mAddBtn = view.findViewById(R.id.iv_addbutton);
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the add button is not selected, the keyboard is hidden before the listener
                // runs.
                if (!v.isSelected()) {
                    showSoftKeyboard(false);
                }
                if (mListener != null) {
                    mListener.onAddButtonClicked(v);
                }
            }
        });
        mSendTextLayout = (LinearLayout) view.findViewById(R.id.layout_send_text);
        mVoiceHoldTv = view.findViewById(R.id.tv_voice_record_hold_info);
        mVoiceRecordTimerTv = view.findViewById(R.id.tv_record_timer);
        mVoiceRecordLayout = view.findViewById(R.id.layout_voice_record);
        mRecordIndicatorIv = view.findViewById(R.id.iv_record_indicator);
        mTextOrVoiceButton = view.findViewById(R.id.iv_voice);
        mBtnSend = view.findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String content = mEditor.getText().toString();
                // Only spaces and newlines are stripped for this check: " \n " is ignored, but a
                // lone tab is sent. The text is passed on as typed, untrimmed.
                if (TextUtils.isEmpty(content) || TextUtils.isEmpty(
                        content.replaceAll(" ", "").replaceAll("\n", ""))) {
                    return;
                }
                // The editor is cleared before the listener is called, so the listener already
                // sees an empty editor.
                mEditor.setText("");
                if (!TextUtils.isEmpty(content)) {
                    if (mListener != null) {
                        mListener.onSendText(content);
                    }
                }
            }
        });

        mEditor = (EmojiconAutoMentionedTextView) view.findViewById(R.id.et_input);

        mEditor.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on every edit. Typing the first character hides the voice and add buttons and
            // shows an enabled send button; deleting the last character reverses this, within the
            // enable flags and ACL rights.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasContent = !TextUtils.isEmpty(s);
                checkSendButton();
                showVoiceButton(!hasContent);
                if (mAddBtn != null) {
                    showAddButton(!hasContent);
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
        mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus closes the listener's bottom panel so it does not sit under the
                // keyboard; both branches use the adjust-resize soft input mode.
                if (null != mActivity) {
                    if (hasFocus) {
                        if (null != mListener) {
                            mListener.hideBottomPanel();
                        }
                        Window window = mActivity.getWindow();
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        Window window = mActivity.getWindow();
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            }
        });

        mEditor.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mListener) {
                    mListener.hideBottomPanel();
                }
                showSoftKeyboard(true);
                // Returning false leaves the long click unconsumed, so the editor's own long-press
                // handling still runs.
                return false;
            }
        });

        mEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.hideBottomPanel();
                }
            }
        });

        // Touch handler for the slide-to-cancel label, used to cancel a double-tap recording by
        // dragging.
        TextView mSlideToCancelTv = view.findViewById(R.id.tv_slide_to_cancel);

        // Starts the bar in text mode. This runs before mHoldingCircle exists, which works because
        // the text-mode branch never touches the circle; it needs mSendTextLayout and
        // mTextOrVoiceButton, both assigned above.
        onTextOrVoiceButtonClicked(false);
        if (mSlideToCancelTv != null) {
            mSlideToCancelTv.setOnTouchListener(new View.OnTouchListener() {
                // Per-listener drag state: mFirstX is the x where the drag began (0 means unset)
                // and mLastX is the previous sample.
                float mLastX = 0;
                float mFirstX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        mLastX = event.getRawX();
                        if (mFirstX == 0) {
                            mFirstX = mLastX;
                        }

                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Here a drag moves only the record layout, and only while a double-tap
                        // recording is running.
                        if (!mIsRecording || !mIsDoubleTap) {
                            return true;
                        }
                        float deltaX = mLastX - event.getRawX();
                        startRecordLayoutAnimation(deltaX);
                        mLastX = event.getRawX();

                        // The cancel threshold is a third of the screen width, using integer
                        // division. On a 1080 px screen that is 360 px: starting at 900 and
                        // reaching 539 gives -361, so the recording is discarded.
                        if (event.getRawX() - mFirstX < -(UIDevice.getScreenSize(mActivity).width / 3)) {
                            discardRecording();
                            if (mFirstX != 0) {
                                mFirstX = 0;
                                animationToFirstPosition();
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mFirstX != 0) {
                            mFirstX = 0;
                            animationToFirstPosition();
                        }
                    }
                    return true;
                }
            });
        }
        if (null != mTextOrVoiceButton) {
            // The detector receives every touch event forwarded by the touch listener below; only
            // long press and the double-tap callbacks act.
            final GestureDetectorCompat detector = new GestureDetectorCompat(
                    mActivity, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                        float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press is ignored during double-tap mode, so a second recording cannot
                    // start on top of the first.
                    if (mIsDoubleTap) {
                        return;
                    }

                    if (!checkAudioRecordPermission()) {
                        return;
                    }

                    mHandler.removeMessages(SWITCH_TO_SEND_TEXT_VIEW);
                    mHoldToTalkBtnPressed = true;
                    mIsDoubleTap = false;
                    mIsSingleTap = false;
                    // onTextOrVoiceButtonClicked(true) sets mIsVoiceRecordViewShown before showing
                    // the concurrent-audio alert and returning, so this block reverts the flag and
                    // aborts the hold.
                    if (!mIsVoiceRecordViewShown) {
                        onTextOrVoiceButtonClicked(true);
                        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
                            mIsVoiceRecordViewShown = false;
                            mHoldToTalkBtnPressed = false;
                            return;
                        }
                    }
                    // Shows the filled hold icon, starts recording and shows the overlay circle
                    // over the button under the finger.
                    showRecordIcon(RECORD_STATE_HOLD);
                    preStartRecording();
                    setHoldingCirclePosition();
                    mHoldingCircle.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                       float velocityY) {
                    return false;
                }

            });
            detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A further single tap is ignored while the first one's hint is showing, until
                    // the 3 s switch or another path clears mIsSingleTap.
                    if (mIsSingleTap) {
                        return false;
                    }

                    mIsSingleTap = true;
                    // A single tap during double-tap mode ends it; the flags are cleared before
                    // stopRecording() so recordingNext() does not start a new recording.
                    if (mIsDoubleTap) {
                        mHoldToTalkBtnPressed = false;
                        mIsDoubleTap = false;
                        mIsSingleTap = false;
                        if (mIsRecording) {
                            stopRecording();
                        }
                        onTextOrVoiceButtonClicked(false);
                    } else {
                        // Otherwise the tap opens the voice view in single-tap mode, which shows
                        // the hold hint and returns to text after 3 s.
                        onTextOrVoiceButtonClicked(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!checkAudioRecordPermission()) {
                        return false;
                    }
                    // A double tap while recording acts as a stop toggle: it uploads the recording
                    // and returns to text.
                    if (mIsRecording) {
                        mHoldToTalkBtnPressed = false;
                        mIsDoubleTap = false;
                        mIsSingleTap = false;
                        stopRecording();
                        onTextOrVoiceButtonClicked(false);
                        return true;
                    }

                    // Cancels any pending return to text scheduled by an earlier single tap.
                    mHandler.removeMessages(SWITCH_TO_SEND_TEXT_VIEW);
                    mHoldToTalkBtnPressed = false;
                    mIsDoubleTap = true;
                    mIsSingleTap = false;
                    if (!mIsVoiceRecordViewShown) {
                        onTextOrVoiceButtonClicked(true);
                        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
                            mIsVoiceRecordViewShown = false;
                            mIsDoubleTap = false;
                            return true;
                        }
                    }
                    // The stop icon is shown because the next tap on the button ends this
                    // recording.
                    showRecordIcon(RECORD_STATE_RECORDING);
                    preStartRecording();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });
            mTextOrVoiceButton.setOnTouchListener(new View.OnTouchListener() {
                float mLastX = 0;
                float mFirstX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The home positions are captured lazily on the first touch, when the views
                    // have already been laid out.
                    if (mVoiceBtnOriginalPosition == 0) {
                        mVoiceBtnOriginalPosition = mTextOrVoiceButton.getX();
                    }
                    if (mVoiceLayoutOriginalPosition == 0) {
                        mVoiceLayoutOriginalPosition = mVoiceRecordLayout.getX();
                    }
                    int action = event.getAction();
                    // A down event during a recording does not move the drag origin, so the cancel
                    // distance keeps counting from where the hold began.
                    if (action == MotionEvent.ACTION_DOWN && !mIsRecording) {
                        mLastX = event.getRawX();
                        if (mFirstX == 0) {
                            mFirstX = mLastX;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Dragging only works in hold-to-talk mode; the button and the record
                        // layout move together and the circle follows them.
                        if (mIsRecording && mHoldToTalkBtnPressed) {
                            float deltaX = mLastX - event.getRawX();

                            startAnimation(deltaX);
                            mLastX = event.getRawX();
                            // Slide to cancel discards the recording
                            if (event.getRawX() - mFirstX < -(UIDevice.getScreenSize(mActivity).width / 3)) {
                                discardRecording();
                                if (mFirstX != 0) {
                                    mFirstX = 0;
                                    animationToFirstPosition();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (mListener != null) {
                            mListener.onTouchUp();
                        }
                        if (mHoldToTalkBtnPressed) {
                            // The stop is deferred by 300 ms through EVENT_ACTION_UP; if
                            // mIsDoubleTap is set by then, the Handler returns without stopping.
                            mHandler.sendEmptyMessageDelayed(EVENT_ACTION_UP, 300);
                            if (mFirstX != 0) {
                                mFirstX = 0;
                                animationToFirstPosition();
                            }
                        }
                        // The overlay circle is hidden on every up or cancel event.
                        mHoldingCircle.setVisibility(View.GONE);
                    }
                    // Every event is passed to the detector after the handling above; returning
                    // true keeps the rest of the touch stream coming to this listener.
                    detector.onTouchEvent(event);
                    return true;
                }

            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), mTextOrVoiceButton is null.");
        }

        // The circle is added to the window decor view so it can be placed in window coordinates,
        // above the input bar.
        mHoldingCircle = new ImageView(mActivity);
        mHoldingCircle.setImageResource(R.drawable.chat_action_record);
        mHoldingCircle.setScaleType(ImageView.ScaleType.CENTER);
        Drawable bgCircle = mActivity.getResources().getDrawable(R.drawable.blue_circle_bg);
        bgCircle.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        mHoldingCircle.setBackgroundDrawable(bgCircle);
        mHoldingCircle.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mHoldingCircle,
                                                                   UIDevice.dip2px(mActivity, 88f),
                                                                   UIDevice.dip2px(mActivity,
                                                                                   88f));
        mHoldingCircle.setVisibility(View.GONE);

        // When no ACL manager is available, both rights default to allowed; voice also needs the
        // feature configuration switch.
        boolean canSendChatMessage = true;
        boolean canSendVoiceMessage = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            canSendChatMessage =
                    MEPCoreManager.getInstance().getACLManager().canSendChatMessage();
            canSendVoiceMessage =
                    MEPCoreManager.getInstance().getACLManager().canSendVoiceMessage()
                            && MXUIFeatureConfig.isVoiceMessageEnabled();
        }
        // Send starts enabled only if chat is allowed and the editor already holds text.
        mBtnSend.setEnabled(canSendChatMessage && !TextUtils.isEmpty(mEditor.getText().toString()));
        mBtnSend.setVisibility(canSendChatMessage ? View.VISIBLE : View.GONE);
        if (mTextOrVoiceButton != null) {
            mTextOrVoiceButton.setEnabled(canSendVoiceMessage);
            mTextOrVoiceButton.setVisibility(canSendVoiceMessage ? View.VISIBLE : View.GONE);
            // The voice button is tinted as disabled when either right is missing, even if it
            // stays visible.
            if (!canSendChatMessage || !canSendVoiceMessage) {
                mTextOrVoiceButton.setColorFilter(
                    OrgBranding.getInstance().getDisabledColorFilter()); //disabled 效果
            }
        }
        mEditor.setFocusable(canSendChatMessage);
        mEditor.setEnabled(canSendChatMessage);
        mEditor.setVisibility(canSendChatMessage ? View.VISIBLE : View.GONE);
    }

    private void onTextOrVoiceButtonClicked(boolean isClicked) {

        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (mTextOrVoiceButton != null) {
            mIsVoiceRecordViewShown = isClicked;
            // Text mode: cancels the pending auto-switch and restores the text layout to full
            // width.
            if (!isClicked) {
                mHandler.removeMessages(SWITCH_TO_SEND_TEXT_VIEW);
                mSendTextLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The right margin is kept only when the voice button is actually shown; isShown
                // is also false if an ancestor is hidden.
                if (mTextOrVoiceButton.isShown()) {
                    layoutParams.setMarginEnd(mActivity.getResources()
                                                      .getDimensionPixelSize(R.dimen.flow_input_box_margin_right));
                }
                mSendTextLayout.setLayoutParams(layoutParams);

                showRecordIcon(RECORD_STATE_NORMAL);
            } else {
                // While a meeting's audio is running, voice mode is refused with an alert;
                // mIsVoiceRecordViewShown is already true at this point, so callers reset it.
                if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted()) {
                    MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                                            ApplicationDelegate.getString(R.string.Concurrent_Audio_Device),
                                            null);
                    return;
                }
                mSendTextLayout.setVisibility(View.VISIBLE);
                // Shrinking the text layout to 1x1 px keeps it VISIBLE but out of sight, leaving
                // the space to the record views.
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(1, 1);
                mSendTextLayout.setLayoutParams(layoutParams);

                showRecordIcon(RECORD_STATE_PRE_RECORD);
                // Only a single-tap entry schedules the return to text after 3000 ms and shows the
                // hold hint.
                if (mIsSingleTap) {
                    mHandler.sendEmptyMessageDelayed(SWITCH_TO_SEND_TEXT_VIEW, 3000);
                }
                mVoiceHoldTv.setVisibility(mIsSingleTap ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void startRecordLayoutAnimation(float deltaX) {
        // A positive delta means the finger moved left (previous x minus current x), so the layout
        // shifts left by that amount; the zero duration makes it jump.
        float newXX = mVoiceRecordLayout.getX() - deltaX;
        ObjectAnimator animX =
                ObjectAnimator.ofFloat(mVoiceRecordLayout, "x", mVoiceRecordLayout.getX(), newXX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animX);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * The order matters: listener notified, recorder stopped with false, rotation unlocked, flag
     * cleared, then upload, which may call discardRecording(). After that the record view is
     * hidden, the blink stopped, and recordingNext() may start a new recording.
     */
    private void stopRecording() {
        if (mListener != null) {
            mListener.onStopRecording();
        }
        AudioRecorder.getInstance().stop(false);
        // Rotation locking and unlocking are skipped on Android 8.0 (API 26) here and in the other
        // recording paths.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockScreenRotation(false, mActivity);
        }
        mIsRecording = false;

        uploadRecording();

        showRecordVoiceMessageView(false);
        mRecordIndicatorIvAnim.cancel();
        recordingNext();
    }

    /**
     * Stops the recorder with true, where stopRecording() passes false. Clearing the hold and
     * double-tap flags keeps recordingNext() from restarting when this runs inside stopRecording()
     * for a too-short upload. The listener is told last.
     */
    private void discardRecording() {
        AudioRecorder.getInstance().stop(true);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockScreenRotation(false, mActivity);
        }
        mIsRecording = false;
        mHoldToTalkBtnPressed = false;
        mIsDoubleTap = false;

        onTextOrVoiceButtonClicked(false);
        showRecordVoiceMessageView(false);
        mRecordIndicatorIvAnim.cancel();

        if (mListener != null) {
            mListener.onDiscardRecording();
        }
    }

    private void setHoldingCirclePosition() {
        mTextOrVoiceButton.getLocationInWindow(mHoldingViewLocation);

        // Centers the circle on the button. Example: button at (900, 1700), 120 px square, gives
        // center (960, 1760); a 264 px circle gets translation (828, 1628).
        int centerX = mHoldingViewLocation[0] + mTextOrVoiceButton.getWidth() / 2;
        int centerY = mHoldingViewLocation[1] + mTextOrVoiceButton.getHeight() / 2;
        Log.i(TAG, "centerX: " + centerX + "centerY: " + centerY);
        float xX =
                centerX - mHoldingCircle.getWidth() / 2f;
        float yY =
                centerY
                        -
                        mHoldingCircle.getHeight() / 2f;
        mHoldingCircle.setTranslationX(xX);
        mHoldingCircle.setTranslationY(yY);
    }

    private void animationToFirstPosition() {
        // Offsets from the captured home positions; passing them to startAnimation moves the
        // button and layout back in one step.
        float deltaBtnX = mTextOrVoiceButton.getX() - mVoiceBtnOriginalPosition;
        float deltaLayoutX = mVoiceRecordLayout.getX() - mVoiceLayoutOriginalPosition;

        startAnimation(deltaBtnX, deltaLayoutX);

        // Sets both scales to 1 over 500 ms on the button.
        ObjectAnimator scaleAniX =
                ObjectAnimator.ofFloat(mTextOrVoiceButton, "scaleX", 1.0f, 1.0f);
        ObjectAnimator scaleAniY =
                ObjectAnimator.ofFloat(mTextOrVoiceButton, "scaleY", 1.0f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleAniX, scaleAniY);
        animatorSet.setDuration(500);
        animatorSet.start();

        setHoldingCirclePosition();
        mHoldingCircle.setVisibility(View.GONE);
    }

    private void startAnimation(float deltaX) {
        // Button and record layout move by the same delta, then the circle is repositioned over
        // the button and kept visible.
        startAnimation(deltaX, deltaX);
        setHoldingCirclePosition();
        mHoldingCircle.setVisibility(View.VISIBLE);
    }

    private void startAnimation(float btnDeltaX, float layoutDeltaX) {
        // The button's x is clamped to the screen. With a 1080 px screen and a 120 px button the
        // range is 0 to 960, so 1000 becomes 960 and -15 becomes 0; the record layout's x is not
        // clamped.
        float newX = mTextOrVoiceButton.getX() - btnDeltaX;
        if (newX < 0) {
            newX = 0;
        } else if (newX > UIDevice.getScreenSize(mActivity).width - mTextOrVoiceButton.getWidth()) {
            newX = UIDevice.getScreenSize(mActivity).width - mTextOrVoiceButton.getWidth();
        }

        float newXX = mVoiceRecordLayout.getX() - layoutDeltaX;
        ObjectAnimator anim =
                ObjectAnimator.ofFloat(mVoiceRecordLayout, "x", mVoiceRecordLayout.getX(), newXX);
        ObjectAnimator animX =
                ObjectAnimator.ofFloat(mTextOrVoiceButton, "x", mTextOrVoiceButton.getX(), newX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animX, anim);
        animatorSet.setDuration(0);
        animatorSet.start();
    }


    /**
     * Shows the record timer layout or the hold hint, never both.
     */
    private void showRecordVoiceMessageView(boolean showRecordView) {
        if (showRecordView) {
            mVoiceHoldTv.setVisibility(View.GONE);
            mVoiceRecordLayout.setVisibility(View.VISIBLE);
        } else {
            mVoiceHoldTv.setVisibility(View.VISIBLE);
            mVoiceRecordLayout.setVisibility(View.GONE);
        }
    }

    private void showRecordIcon(int state) {
        if (mTextOrVoiceButton == null) {
            return;
        }
        // Normal and pre-record share an unbacked record icon tinted by brand or disabled state;
        // hold adds a branded circle background; recording shows the stop icon without tint.
        switch (state) {
            case RECORD_STATE_NORMAL:
            case RECORD_STATE_PRE_RECORD:
                mTextOrVoiceButton.setBackgroundDrawable(null);
                if (mTextOrVoiceButton.isEnabled()) {
                    mTextOrVoiceButton.setColorFilter(
                            OrgBranding.getInstance().getBrandingColorFilter());
                } else {
                    mTextOrVoiceButton.setColorFilter(
                            OrgBranding.getInstance().getDisabledColorFilter()); //disabled 效果
                }
                mTextOrVoiceButton.setImageResource(R.drawable.chat_action_record);
                break;
            case RECORD_STATE_HOLD:
                mTextOrVoiceButton.setImageResource(R.drawable.chat_action_record);
                Drawable bg = mActivity.getResources().getDrawable(R.drawable.blue_circle_bg);
                bg.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                mTextOrVoiceButton.setBackgroundDrawable(bg);
                mTextOrVoiceButton.setColorFilter(
                        OrgBranding.getInstance().getBrandingForegroundColorFilter());
                break;
            case RECORD_STATE_RECORDING:
                mTextOrVoiceButton.setImageResource(R.drawable.chat_record_stop);
                mTextOrVoiceButton.setBackgroundDrawable(null);
                mTextOrVoiceButton.setColorFilter(null);
                break;
            default:
                break;
        }
    }

    private void uploadRecording() {
        // Reads the duration of the just-stopped file through a file descriptor, then sends or
        // discards based on that duration.
        String recordAbsPath = AudioRecorder.getInstance().getRecordAbsPath();
        if (TextUtils.isEmpty(recordAbsPath)) {
            return;
        }
        if (mActivity != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            long duration = 0;
            try {
                inputStream = new FileInputStream(recordAbsPath);
                FileDescriptor fileDescriptor = inputStream.getFD();
                retriever.setDataSource(fileDescriptor);
                String value = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata duration is a millisecond string; an empty value leaves duration at
                // 0, which leads to discard.
                if (!StringUtils.isEmpty(value)) {
                    duration = Long.parseLong(value);
                }
            } catch (Throwable t) {
                Log.e(TAG, "uploadRecording()", t);
                return;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The finally block runs on the early return too, so the stream and retriever are
                // released on every path (release() throws IOException on API 29+).
                try { retriever.release(); } catch (IOException ignored) { }
            }
            // Example: 800 ms gives 0.8, which is not above the limit and is discarded; 1200 ms
            // gives 1.2 and is sent with duration 1200.
            double durationSecond = (double) duration / 1000;
            if (durationSecond > 0.8) {
                if (mListener != null) {
                    mListener.onSendVoice(recordAbsPath, duration);
                }
            } else {
                discardRecording();
            }
        }
    }

    /**
     * Creates a new file path for each recording; a null path is only logged, and the flow
     * continues with null passed to onCreateAudioFeed.
     */
    private void preStartRecording() {
        AudioRecorder.getInstance().createFilePath();
        String recordAbsPath = AudioRecorder.getInstance().getRecordAbsPath();
        if (recordAbsPath == null) {
            Log.e(TAG, "getRecordAbsPath() returns null");
        }
        showRecordVoiceMessageView(true);
        if (mListener != null) {
            mListener.onCreateAudioFeed(recordAbsPath);
        }
        startRecording();
    }

    /**
     * The flag is set before the listener call so listener code sees the recording as started; the
     * listener hears of it before the recorder starts.
     */
    public void startRecording() {
        mIsRecording = true;

        if (mListener != null) {
            mListener.onStartRecording();
        }
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockScreenRotation(true, mActivity);
        }
        AudioRecorder.getInstance().start();
        // Reset so the first tick stamps a new base time instead of reusing the previous
        // recording's.
        mRecordBaseTime = 0;
        // The first tick runs at once and reschedules itself every 200 ms.
        mHandler.sendEmptyMessage(AUDIO_RECORDING);
        showRecordIndicatorAnimation();
    }

    /**
     * Sets add button's checked status
     *
     * @param isChecked true if checked, false not checked
     */
    public void setAddButtonChecked(boolean isChecked) {
        // The selected state is only written when it changes.
        if (mAddBtn != null && mAddBtn.isSelected() != isChecked) {
            mAddBtn.setSelected(isChecked);
        }
    }

    private void showRecordIndicatorAnimation() {
        // Blinks the indicator from opaque to invisible and back, 700 ms each way, until
        // cancelled.
        mRecordIndicatorIvAnim = new AlphaAnimation(1, 0);
        mRecordIndicatorIvAnim.setDuration(700);
        mRecordIndicatorIvAnim.setRepeatCount(-1);
        mRecordIndicatorIvAnim.setRepeatMode(Animation.REVERSE);
        mRecordIndicatorIv.startAnimation(mRecordIndicatorIvAnim);
    }

    private boolean checkAudioRecordPermission() {
        // Without a listener this returns false, so the long press and the double tap do nothing.
        if (mListener != null) {
            return mListener.onCheckAudioRecordPermission();
        }
        return false;
    }


    private void showAddButton(boolean show) {
        // The add button appears only when asked to and enabled by setAddButtonEnable.
        if (show && this.mIsAddButtonEnable) {
            mAddBtn.setVisibility(View.VISIBLE);
        } else {
            mAddBtn.setVisibility(View.GONE);
        }
    }

    private void showVoiceButton(boolean show) {
        if (mTextOrVoiceButton == null) {
            return;
        }
        // The voice button appears only when asked to and hasVoiceMessage() allows it.
        if (show && hasVoiceMessage()) {
            mTextOrVoiceButton.setVisibility(View.VISIBLE);
        } else {
            mTextOrVoiceButton.setVisibility(View.GONE);
        }
    }


    private void checkSendButton() {
        boolean hasContent = !TextUtils.isEmpty(mEditor.getText());
        // Send is shown whenever there is text or voice is unavailable; it is enabled only with
        // text and chat rights.
        boolean show = hasContent || !hasVoiceMessage();

        if (mBtnSend != null) {
            boolean canSendChatMessage = true;
            if (MEPCoreManager.getInstance().getACLManager() != null) {
                canSendChatMessage =
                        MEPCoreManager.getInstance().getACLManager().canSendChatMessage();
            }
            mBtnSend.setVisibility(show && canSendChatMessage? View.VISIBLE : View.GONE);
            mBtnSend.setEnabled(canSendChatMessage && hasContent);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (show) {
                layoutParams.setMargins(0, 0, 0, 0);
            } else {
                // With send hidden, a 44 dp right margin leaves room for the voice button.
                layoutParams.setMargins(0, 0, UIDevice.dip2px(mActivity, 44f), 0);
            }
            mSendTextLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows/hides soft keyboard
     *
     * @param show true is show, else hide
     */
    protected void showSoftKeyboard(boolean show) {
        // Showing also moves focus to the editor; hiding clears focus so the focus listener can
        // react again on the next tap.
        if (show && mEditor != null) {
            mEditor.requestFocus();
            AndroidUtils.showSoftKeyboard(mActivity, mEditor);
        } else {
            AndroidUtils.hideSoftKeyboard(mActivity, mEditor);
            if (mEditor != null) {
                mEditor.clearFocus();
            }
        }
    }

    private boolean hasVoiceMessage() {
        // Voice needs all three: the caller's enable flag, the ACL right (assumed when no ACL
        // manager exists) and the feature configuration switch.
        boolean canSendVoiceMessage = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            canSendVoiceMessage =
                    MEPCoreManager.getInstance().getACLManager().canSendVoiceMessage();
        }
        return mIsVoiceButtonEnable && canSendVoiceMessage
                && MXUIFeatureConfig.isVoiceMessageEnabled();
    }

    /**
     * Bound to the Looper of the thread that built the helper; all delayed state changes and timer
     * ticks run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SWITCH_TO_SEND_TEXT_VIEW: {
                    // The 3 s single-tap timeout: drops duplicate switch messages, clears every
                    // gesture flag and returns to text mode.
                    mHandler.removeMessages(SWITCH_TO_SEND_TEXT_VIEW);
                    mHoldToTalkBtnPressed = false;
                    mIsDoubleTap = false;
                    mIsSingleTap = false;
                    if (!mHoldToTalkBtnPressed && !mIsDoubleTap) {
                        onTextOrVoiceButtonClicked(false);
                    }
                    break;
                }
                // The deferred release from hold-to-talk; duplicate release messages are dropped
                // first.
                case EVENT_ACTION_UP: {
                    mHandler.removeMessages(EVENT_ACTION_UP);
                    // In double-tap mode the stop belongs to the next tap, so the release is
                    // ignored.
                    if (mIsDoubleTap) {
                        return;
                    }

                    mHoldToTalkBtnPressed = false;
                    mIsDoubleTap = false;
                    mIsSingleTap = false;
                    if (mIsRecording) {
                        stopRecording();
                    }
                    onTextOrVoiceButtonClicked(false);
                    break;
                }
                // Timer tick: the first tick stamps the base time, later ticks compute the elapsed
                // time.
                case AUDIO_RECORDING: {
                    long currentTime = System.currentTimeMillis();

                    if (mRecordBaseTime == 0) {
                        mRecordBaseTime = currentTime;
                    }

                    long recordingTime = currentTime - mRecordBaseTime;
                    // The cap stops the recording at 59.8 s, just under a minute, so the timer
                    // never reaches 1:00.
                    if (recordingTime >= 59800) {
                        stopRecording();
                    } else if (mIsRecording) {
                        if (mVoiceRecordTimerTv != null) {
                            mVoiceRecordTimerTv
                                    .setText(
                                            DateFormatUtils.formatUTC(recordingTime,
                                                                      "m:ss"));
                        }
                        msg = obtainMessage(AUDIO_RECORDING);
                        sendMessageDelayed(msg, 200);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Callbacks in recording order: onCreateAudioFeed(path), onStartRecording, then
     * onStopRecording followed by onSendVoice or onDiscardRecording, or onDiscardRecording alone
     * on cancel. onCheckAudioRecordPermission must return true before any gesture records.
     */
    public interface OnInputBoxListener {
        void onStartRecording();

        void onTouchUp();

        boolean onCheckAudioRecordPermission();

        void onCreateAudioFeed(String filePath);

        void onStopRecording();

        void onDiscardRecording();

        void onSendVoice(String recordFilePath, long duration);

        void onSendText(String text);

        void onAddButtonClicked(View view);

        void hideBottomPanel();
    }

}
