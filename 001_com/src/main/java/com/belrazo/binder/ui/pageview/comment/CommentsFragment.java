/*
 * Shows the comments of a binder page in a list and lets the user post text or recorded voice
 * comments, play voice comments, and copy, edit or delete their own recent ones. A presenter
 * created in onCreate loads the data and calls back through the CommentsView methods to fill the
 * adapter, while the fragment forwards send, modify, delete and reload requests to it. Voice input
 * is a small state machine over isRecording, isHoldRecording, isLocked, isTapHandled and
 * isVoiceClicked. It is driven by a gesture detector on the voice button and by delayed messages
 * on one Handler, which also ticks the recording timer and the playback progress every 200 ms.
 * Recording goes through the AudioRecorder singleton, and a finished clip is sent only if its file
 * reports more than 0.8 seconds. One MediaPlayer is shared by all comments, and playingComment
 * marks the one whose progress is being updated.
 */
package com.belrazo.binder.ui.pageview.comment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.chat.AudioRecorder;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Serves as the list fragment, the close and send click listener, the row long-click listener, the
 * adapter's item callback and the presenter's view at once, so every callback below works on the
 * same shared fields.
 */
public class CommentsFragment extends MXListFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, CommentsAdapter.OnCommentItemListener, CommentsView {
    private static final String logTag = CommentsFragment.class.getSimpleName();

    /**
     * What codes for messageHandler. MSG_RECORD_DURATION and MSG_PLAY_PROGRESS repost themselves
     * every 200 ms while their condition holds; the other two are one-shot timeouts scheduled from
     * the voice gestures.
     */
    private static final int MSG_RECORD_DURATION = 0,
            MSG_PLAY_PROGRESS = 1,
            MSG_TAP_HANDLE_TIMEOUT = 3,
            MSG_RELEASE_LONG_HOLD = 4;

    /**
     * Matched in onRequestPermissionsResult to recognise the RECORD_AUDIO request made by
     * ensureRecordPermission.
     */
    private static final int RECORD_PERMISSION_REQUEST_CODE = 104;

    /**
     * Carries only the id taken from the "binderId" argument. It stays null when no arguments were
     * given, and onViewCreated then treats the user as a non-editor and hides the input bar.
     */
    private BinderObject binderObject;
    private boolean disabledFlag = false;
    /**
     * Told after every list refill from the presenter, even when the refill had nothing to show.
     */
    private OnCommentsListener commentsListener;
    /**
     * Created lazily on the first play request, reset between comments rather than recreated, and
     * released in onDestroy.
     */
    private MediaPlayer audioPlayer;
    /**
     * Created with the fragment, so it runs on the looper of the thread that constructs the
     * fragment; all timer, progress and gesture timeouts pass through it.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message message;
            switch (msg.what) {
                // Caps a recording at 60 s. Each tick adds 200 ms, so after 300 ticks the counter
                // reaches 60000 and the next tick finishes and sends instead of redrawing.
                case MSG_RECORD_DURATION:
                    if (recordDurationMs >= 60 * 1000) {
                        finishRecording();
                        return;
                    }
                    // The tick chain continues only while isRecording is set; finish and cancel
                    // clear it, so the next pending tick ends the chain.
                    if (isRecording) {
                        if (null != recordTimer) {
                            // Shows the value before it is incremented. For example, at 59800 ms
                            // the formatted "m:ss" text is "0:59", and this is the last value
                            // shown before the cap.
                            recordTimer.setText(DateFormatUtils.formatUTC(recordDurationMs, M_SS));
                        }
                        recordDurationMs += 200;
                        message = obtainMessage(MSG_RECORD_DURATION);
                        sendMessageDelayed(message, 200);
                    }
                    break;
                case MSG_PLAY_PROGRESS:
                    // Runs only while the player is actually playing and a comment is marked as
                    // playing, so a stop or a reset ends the progress chain on its next tick.
                    if (isAudioPlaying() && null != playingComment) {
                        // Within 400 ms of the end, the bar is forced to 100% with 0 ms left, so
                        // it looks complete even if completion comes before another tick. For
                        // example, duration 5000 and position 4700 leave 300 ms, which is less
                        // than 400, so progress is set to 100 and remaining to 0.
                        if ((audioPlayer.getDuration() -
                                audioPlayer.getCurrentPosition()) < 400) {
                            playingComment.setProgress(audioPlayer.getDuration() * 100 /
                                    audioPlayer.getDuration());
                            playingComment.setDuration(audioPlayer.getDuration() -
                                    audioPlayer.getDuration());
                        } else {
                            // Integer percent of the elapsed time. For example, position 2500 of a
                            // duration of 5000 gives 50, and the remaining duration shown is 2500
                            // ms.
                            playingComment.setProgress(audioPlayer.getCurrentPosition() * 100 / audioPlayer.getDuration());
                            playingComment.setDuration(audioPlayer.getDuration() - audioPlayer.getCurrentPosition());
                        }
                        if (commentsAdapter != null) {
                            // Redraws every visible row each tick so that the playing row shows
                            // its new progress.
                            commentsAdapter.notifyDataSetChanged();
                        }
                        message = obtainMessage(MSG_PLAY_PROGRESS);
                        sendMessageDelayed(message, 200);
                    }
                    break;
                // Fires 3 s after voice mode was entered by a single tap with no recording
                // started. It clears the gesture flags and goes back to text mode; a long press or
                // a double tap removes it first.
                case MSG_TAP_HANDLE_TIMEOUT:
                    removeMessages(MSG_TAP_HANDLE_TIMEOUT);
                    isHoldRecording = false;
                    isLocked = false;
                    isTapHandled = false;
                    if (!isHoldRecording && !isLocked) {
                        setVoiceMode(false);
                    }
                    break;
                // Scheduled 300 ms after a hold is released. If a double tap locked the recording
                // in that window, isLocked makes it return and recording continues hands-free.
                case MSG_RELEASE_LONG_HOLD:
                    removeMessages(MSG_RELEASE_LONG_HOLD);
                    if (isLocked) {
                        return;
                    }
                    if (isRecording) {
                        // Stops and sends the clip that the long press started, then resets every
                        // gesture flag and leaves voice mode.
                        finishRecording();
                    }
                    isHoldRecording = false;
                    isLocked = false;
                    isTapHandled = false;
                    setVoiceMode(false);
                    break;
            }
        }
    };
    private CommentsAdapter commentsAdapter;
    /**
     * Set to null in onDestroyView and rebuilt in onViewCreated, so every call on it is
     * null-guarded.
     */
    private CommentsPresenter presenter;

    private EmojiconAutoMentionedTextView inputText;
    private ImageView sendButton;
    private ImageButton voiceButton;
    private RelativeLayout voiceRecordLayout;
    private TextView voiceRecordHoldInfo;
    private TextView recordTimer;
    private ImageView recordIndicator;
    /**
     * isRecording is true between startRecording and finish or cancel. isHoldRecording marks the
     * long-press mode and isLocked the double-tap hands-free mode. isTapHandled blocks repeated
     * single taps until reset, and isVoiceClicked mirrors whether voice mode is on.
     */
    private boolean isRecording, isLocked = false, isTapHandled = false, isVoiceClicked = false, isHoldRecording;
    /**
     * Counted by the 200 ms handler ticks, not read from the recorder, and reset to 0 on both
     * finish and cancel.
     */
    private long recordDurationMs = 0;
    private AlphaAnimation blinkAnimation;
    /**
     * Captured on the first touch of the voice button, where 0 means not yet captured.
     * resetVoiceButtonPosition measures the drag offset against these values.
     */
    private float voiceBtnOriginX = 0, recordLayoutOriginX = 0;
    /**
     * A floating circle added to the window's decor view so it can draw over the list and the
     * input bar while a hold recording is active.
     */
    private ImageView recordCircleView;
    private MentionedPeopleAdapter mentionedPeopleAdapter;
    /**
     * Reused buffer for getLocationInWindow, to avoid allocating on every move event.
     */
    private int[] location = new int[2];
    private LinearLayout sendTextLayout;

    public void setOnCommentsListener(OnCommentsListener listener) {
        commentsListener = listener;
    }

    /**
     * Creates the presenter here, before any view exists, and initialises it with binderObject,
     * which may be null when no arguments were passed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (super.getArguments() != null) {
            String binderId = super.getArguments().getString("binderId");
            binderObject = new BinderObject();
            binderObject.setObjectId(binderId);
        }
        // Built before the views so that bindViews can attach it to the input field and
        // refreshBinderMembers can fill it.
        mentionedPeopleAdapter = new MentionedPeopleAdapter(getActivity(), new ArrayList());
        presenter = new CommentsPresenterImpl();
        presenter.initialize(binderObject);
    }

    /**
     * Releases the shared player and drops the playing marker, so the progress tick stops on its
     * next run.
     */
    @Override
    public void onDestroy() {
        playingComment = null;
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // turn off speaker
        AndroidUtils.turnoffSpeaker(this.getContext());
    }

    @Override
    public void onPause() {
        // Leaving the screen stops playback and discards an unfinished recording; cancelRecording
        // calls stop(true), so nothing is sent.
        super.onPause();
        // reset speaker
        AndroidUtils.resetSpeaker(this.getContext());
        stopAudioPlayback();
        if (isRecording) {
            cancelRecording();
            if (messageHandler != null) {
                // Drops the tick still queued from the discarded recording.
                messageHandler.removeMessages(MSG_RECORD_DURATION);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the inflated layout in mRootView, the root field used by the base list fragment.
        mRootView = inflater.inflate(R.layout.fragment_comments, container, false);
        return mRootView;
    }

    /**
     * The list adapter, scroll handling and input views are wired here, and then the presenter is
     * attached to this view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commentsAdapter = new CommentsAdapter(getActivity());
        commentsAdapter.setOnCommentItemListener(this);
        super.getListView().setAdapter(commentsAdapter);
        super.getListView().setDivider(null);

        View inputContainer = view.findViewById(R.id.input_container);
        boolean isEditor = false;
        if (binderObject != null) {
            int accessType = binderObject.getAccessType();
            // Only board read-write or board owner access shows the input container; any other
            // access type, including a missing binderObject, hides it.
            isEditor = (accessType == Constants.BinderAccessType.BOARD_READ_WRITE ||
                    accessType == Constants.BinderAccessType.BOARD_OWNER);
        }
        inputContainer.setVisibility(isEditor ? View.VISIBLE : View.GONE);

        View closeBtn = view.findViewById(R.id.iv_close_comments);
        closeBtn.setOnClickListener(this);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll that leaves the idle state ends inline editing, so an edit field does
                // not scroll away while still open.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (commentsAdapter != null) {
                        commentsAdapter.editDone();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        super.getListView().setOnItemLongClickListener(this);

        bindViews(view);

        // After onDestroyView set the presenter to null, a recreated view needs a fresh one before
        // onViewCreate can attach to it.
        if (presenter == null) {
            presenter = new CommentsPresenterImpl();
            presenter.initialize(binderObject);
        }
        presenter.onViewCreate(this);
    }

    /**
     * Finds the input views and sets up text entry, mention suggestions, slide-to-cancel and the
     * voice gestures. It ends by creating the floating record circle, which the gesture callbacks
     * only touch later when events arrive.
     */
    private void bindViews(View view) {
        sendTextLayout = (LinearLayout) view.findViewById(R.id.layout_send_text);
        voiceRecordHoldInfo = (TextView) view.findViewById(R.id.tv_voice_record_hold_info);
        recordTimer = (TextView) view.findViewById(R.id.tv_record_timer);
        voiceRecordLayout = (RelativeLayout) view.findViewById(R.id.layout_voice_record);
        recordIndicator = (ImageView) view.findViewById(R.id.iv_record_indicator);
        voiceButton = (ImageButton) view.findViewById(R.id.iv_voice);
        sendButton = (ImageView) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextComment(v);
            }
        });
        inputText = (EmojiconAutoMentionedTextView) view.findViewById(R.id.et_input);
        inputText.setAdapter(mentionedPeopleAdapter);
        // The typed filter text after the mention trigger is passed to the suggestion adapter as
        // its constraint.
        inputText.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence filterText) {
                if (mentionedPeopleAdapter != null) {
                    mentionedPeopleAdapter.setConstraint(filterText.toString());
                }
            }
        });

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the send button only when there is text, and otherwise shows the voice
                // button. The 44 dp right margin on an empty field leaves room for the voice
                // button.
                boolean hasContent = !TextUtils.isEmpty(s);
                if (sendButton != null) {
                    sendButton.setVisibility(hasContent ? View.VISIBLE : View.GONE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sendTextLayout
                            .getLayoutParams();
                    if (hasContent) {
                        params.setMargins(0, 0, 0, 0);
                    } else {
                        params.setMargins(0, 0, UIDevice.dip2px(getActivity(), 44), 0);
                    }
                    sendTextLayout.setLayoutParams(params);
                }
                if (voiceButton != null) {
                    voiceButton.setVisibility(hasContent ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        inputText.setOnClickListener(this);
        inputText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UIDevice.showSoftKeyboard(inputText.getContext(), inputText);
                // Returning false lets the view's own long-click handling, such as text selection,
                // still run after the keyboard is shown.
                return false;
            }
        });

        TextView slideToCancelTv = (TextView) view.findViewById(R.id.tv_slide_to_cancel);

        // Starts in text mode; this also sets the voice button's NORMAL icon.
        setVoiceMode(false);

        if (slideToCancelTv != null) {
            // Acts only during a locked (double-tap) recording. Dragging moves the record bar by
            // each move's delta, and a total leftward drag of more than a third of the screen
            // width cancels the recording.
            slideToCancelTv.setOnTouchListener(new View.OnTouchListener() {
                float downRawX = 0;
                float startRawX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        downRawX = event.getRawX();
                        // startRawX keeps the first down position of the gesture, where 0 means
                        // unset, so the cancel distance is measured from where the drag began.
                        if (startRawX == 0) {
                            startRawX = downRawX;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (isRecording && isLocked) {
                            float distanceX = downRawX - event.getRawX();
                            animateRecordLayout(distanceX);

                            downRawX = event.getRawX();
                            // For example, on a screen 1080 px wide the limit is 360. Starting at
                            // 900 and moving to 530 gives -370, which is below -360, so the
                            // recording is cancelled.
                            if ((event.getRawX() - startRawX) < -(UIDevice.getScreenSize(getActivity()).width / 3)) {
                                cancelRecording();
                                if (startRawX != 0) {
                                    startRawX = 0;
                                    resetVoiceButtonPosition();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (startRawX != 0) {
                            startRawX = 0;
                            resetVoiceButtonPosition();
                        }
                    }
                    // Consumes every event so the text view does not also handle the drag.
                    return true;
                }
            });
        }

        if (null != voiceButton) {
            // Gestures on the voice button: a long press starts a hold recording, a double tap
            // starts a locked recording, and a confirmed single tap either enters voice mode or
            // stops a locked recording.
            final GestureDetectorCompat detector = new GestureDetectorCompat(
                    getActivity(), new GestureDetector.OnGestureListener() {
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
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press during a locked recording is ignored so it cannot restart the
                    // recording.
                    if (isLocked) {
                        return;
                    }

                    // Without permission the request is shown and this press is dropped; the user
                    // must press again after granting.
                    if (!ensureRecordPermission()) {
                        return;
                    }
                    messageHandler.removeMessages(MSG_TAP_HANDLE_TIMEOUT);
                    isHoldRecording = true;
                    isLocked = false;
                    isTapHandled = false;
                    if (!isVoiceClicked) {
                        setVoiceMode(true);
                    }
                    updateVoiceButtonState(RECORD_STATE_HOLD);
                    prepareRecording();
                    positionRecordCircle();
                    // The circle is placed over the button before it is shown, so it appears
                    // centred under the finger.
                    recordCircleView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
            detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // isTapHandled blocks further single taps until a timeout, a stop or a new
                    // gesture clears it.
                    if (isTapHandled) {
                        return false;
                    }
                    isTapHandled = true;
                    // In a locked recording a tap works as the stop button: the clip is finished
                    // and sent, and the screen returns to text mode.
                    if (isLocked) {
                        if (isRecording) {
                            finishRecording();
                        }
                        isHoldRecording = false;
                        isLocked = false;
                        isTapHandled = false;
                        setVoiceMode(false);
                    } else {
                        // enter voice mode
                        setVoiceMode(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!ensureRecordPermission()) {
                        return false;
                    }
                    // Cancels the pending tap timeout and starts a hands-free recording.
                    // isTapHandled is cleared so no new timeout is scheduled, and the button shows
                    // the stop icon.
                    messageHandler.removeMessages(MSG_TAP_HANDLE_TIMEOUT);
                    isHoldRecording = false;
                    isLocked = true;
                    isTapHandled = false;
                    if (!isVoiceClicked) {
                        setVoiceMode(true);
                    }
                    updateVoiceButtonState(RECORD_STATE_RECORDING);
                    prepareRecording();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });
            // Records the origins, moves the button with the finger during a hold recording, and
            // cancels on a long leftward drag. Every event is then passed to the gesture detector,
            // and true is returned so the button receives the whole gesture.
            voiceButton.setOnTouchListener(new View.OnTouchListener() {
                float startRawX = 0;
                float lastRawX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (voiceBtnOriginX == 0) {
                        voiceBtnOriginX = voiceButton.getX();
                    }
                    if (recordLayoutOriginX == 0) {
                        recordLayoutOriginX = voiceRecordLayout.getX();
                    }
                    int action = event.getAction();
                    // A down during a recording does not move the drag start, so a tap to stop a
                    // locked recording does not shift the cancel reference.
                    if (action == MotionEvent.ACTION_DOWN && !isRecording) {
                        lastRawX = event.getRawX();
                        if (startRawX == 0) {
                            startRawX = lastRawX;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (isRecording && isHoldRecording) {
                            // A positive distance means the finger moved left. For example, a
                            // lastRawX of 500 and a new raw x of 480 give 20, and the button and
                            // the bar both move 20 px left.
                            float distanceX = lastRawX - event.getRawX();
                            moveVoiceButton(distanceX);

                            lastRawX = event.getRawX();
                            //cancel the record once the button is dragged left by more than a third of the screen width
                            if ((event.getRawX() - startRawX) < -(UIDevice.getScreenSize(
                                    getActivity()).width / 3)) {
                                cancelRecording();
                                if (startRawX != 0) {
                                    startRawX = 0;
                                    resetVoiceButtonPosition();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (isHoldRecording) {
                            // The stop is delayed 300 ms instead of done here, which gives a
                            // following double tap time to lock the recording;
                            // MSG_RELEASE_LONG_HOLD returns when isLocked is set.
                            messageHandler.sendEmptyMessageDelayed(MSG_RELEASE_LONG_HOLD, 300);
                            if (startRawX != 0) {
                                startRawX = 0;
                                resetVoiceButtonPosition();
                            }
                        }
                        // The floating circle is hidden on every release or cancel, whatever the
                        // mode.
                        recordCircleView.setVisibility(View.GONE);
                    }
                    // The detector receives the event after the drag handling, so long-press and
                    // tap detection see the same event stream.
                    detector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(logTag, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The circle is sized 88 dp and uses the branding filters of the HOLD button state. It is
        // attached to the decor view so its translation is in window coordinates, the same
        // coordinates positionRecordCircle reads.
        recordCircleView = new ImageView(getContext());
        recordCircleView.setImageResource(R.drawable.chat_action_record);
        recordCircleView.setScaleType(ImageView.ScaleType.CENTER);
        Drawable bg = getResources().getDrawable(R.drawable.blue_circle_bg);
        bg.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        recordCircleView.setBackgroundDrawable(bg);
        recordCircleView.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
        ((ViewGroup) getActivity().getWindow().getDecorView()).addView(recordCircleView,
                UIDevice.dip2px(
                        getActivity(), 88), UIDevice.dip2px(getActivity(), 88));
        recordCircleView.setVisibility(View.GONE);
    }

    /**
     * Switching off cancels the tap timeout, shows the text layout and resets the icon. Switching
     * on hides the keyboard and the text layout, tints the icon, and arms the 3 s timeout only
     * when a single tap caused the switch.
     */
    private void setVoiceMode(boolean isClicked) {
        Log.d(logTag, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (voiceButton != null) {
            isVoiceClicked = isClicked;
            if (!isClicked) {
                messageHandler.removeMessages(MSG_TAP_HANDLE_TIMEOUT);
                sendTextLayout.setVisibility(View.VISIBLE);
                updateVoiceButtonState(RECORD_STATE_NORMAL);
            } else {
                UIDevice.hideSoftKeyboard(getActivity(), inputText);
                sendTextLayout.setVisibility(View.GONE);
                updateVoiceButtonState(RECORD_STATE_PRE_RECORD);
                if (isTapHandled) {
                    messageHandler.sendEmptyMessageDelayed(MSG_TAP_HANDLE_TIMEOUT, 3000);
                }
            }
        }
    }

    /**
     * Asks the recorder for a fresh file path for each clip. A null path is only logged, and the
     * UI switch and the recording start still run.
     */
    private void prepareRecording() {
        AudioRecorder.getInstance().createFilePath();
        String path = AudioRecorder.getInstance().getRecordAbsPath();
        if (path == null) {
            Log.e(logTag, "getRecordAbsPath() returns null");
        }
        setRecordingUi(true);
        startRecording();
    }

    @SuppressWarnings("WeakerAccess")
    public void startRecording() {
        // isRecording must be set before the first duration tick is sent, because the tick stops
        // at once when the flag is false.
        isRecording = true;
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            stopAudioPlayback();
        }

        // Screen rotation is locked while recording and unlocked again by finish, cancel or
        // stopping playback.
        AndroidUtils.lockScreenRotation(true, getActivity());

        // start recording
        AudioRecorder.getInstance().start();

        messageHandler.sendEmptyMessage(MSG_RECORD_DURATION);
        startRecordIndicatorBlink();
    }

    private void stopAudioPlayback() {
        // Does nothing unless the player is playing. It unlocks rotation because playback no
        // longer needs the orientation held.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
            audioPlayer.reset();
            AndroidUtils.lockScreenRotation(false, getActivity());
        }
    }

    private void startRecordIndicatorBlink() {
        // Fades the indicator from opaque to clear over 700 ms and back, repeating until finish or
        // cancel cancels it.
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(700);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        recordIndicator.startAnimation(blinkAnimation);
    }

    /**
     * Keeps the recorded file with stop(false) and hands it to sendRecordedVoice. It relies on
     * startRecording having created blinkAnimation. A clip that is too short makes
     * sendRecordedVoice call cancelRecording, which stops the recorder again and leaves voice
     * mode.
     */
    private void finishRecording() {
        AudioRecorder.getInstance().stop(false);
        // keep the orientation locked while audio is playing
        if (audioPlayer == null || !audioPlayer.isPlaying()) {
            AndroidUtils.lockScreenRotation(false, getActivity());
        }
        isRecording = false;
        recordDurationMs = 0;

        sendRecordedVoice();

        setRecordingUi(false);
        blinkAnimation.cancel();
    }

    private void cancelRecording() {
        // stop(true) discards the clip. Unlike finish, this also clears the hold and lock flags
        // and leaves voice mode.
        AudioRecorder.getInstance().stop(true);
        // keep the orientation locked while audio is playing
        if (audioPlayer == null || !audioPlayer.isPlaying()) {
            AndroidUtils.lockScreenRotation(false, getActivity());
        }
        isRecording = false;
        recordDurationMs = 0;
        isHoldRecording = false;
        isLocked = false;

        setVoiceMode(false);

        setRecordingUi(false);
        blinkAnimation.cancel();
    }

    /**
     * Voice button looks: NORMAL is the plain icon, PRE_RECORD the branded tint, HOLD a filled
     * branded circle, and RECORDING the untinted stop icon.
     */
    public static final int
            RECORD_STATE_NORMAL = 101,
            RECORD_STATE_PRE_RECORD = 102,
            RECORD_STATE_HOLD = 103,
            RECORD_STATE_RECORDING = 104;

    private void updateVoiceButtonState(int state) {
        if (voiceButton == null) {
            return;
        }
        switch (state) {
            case RECORD_STATE_NORMAL:
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setColorFilter(null);
                voiceButton.setImageResource(R.drawable.chat_action_record);
                break;
            case RECORD_STATE_PRE_RECORD:
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                voiceButton.setImageResource(R.drawable.chat_action_record);
                break;
            case RECORD_STATE_HOLD: {
                voiceButton.setImageResource(R.drawable.chat_action_record);
                Drawable bg = getResources().getDrawable(R.drawable.blue_circle_bg);
                bg.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                voiceButton.setBackgroundDrawable(bg);
                voiceButton.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
                break;
            }
            case RECORD_STATE_RECORDING:
                voiceButton.setImageResource(R.drawable.chat_record_stop);
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setColorFilter(null);
                break;
        }
    }

    /**
     * Swaps the hold hint for the timer bar while recording, and back again afterwards.
     */
    private void setRecordingUi(boolean isRecording) {
        if (isRecording) {
            voiceRecordHoldInfo.setVisibility(View.GONE);
            voiceRecordLayout.setVisibility(View.VISIBLE);
        } else {
            voiceRecordHoldInfo.setVisibility(View.VISIBLE);
            voiceRecordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * When AndroidUtils.checkSelfPermission reports true, RECORD_AUDIO is requested and false is
     * returned, so the calling gesture stops; otherwise recording may go ahead.
     */
    private boolean ensureRecordPermission() {
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            Log.i(logTag, "Request <RECORD_AUDIO> permission");
            super.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RECORD_PERMISSION_REQUEST_CODE:
                //If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
        }
    }

    /**
     * Format for DateFormatUtils.formatUTC. UTC keeps a duration in milliseconds free of any
     * timezone shift; for example, 75000 ms formats as "1:15".
     */
    public static final String M_SS = "m:ss";

    /**
     * The comment whose row shows playback progress. It is cleared on stop, completion, failure
     * and onDestroy, but stays set while a comment is only marked for download.
     */
    private DecoratedComment playingComment;

    @Override
    public void onDestroyView() {
        // Once the presenter is released here, reload, send and delete calls become no-ops until
        // the view is created again.
        if (presenter != null) {
            presenter.onViewDestroy();
            presenter = null;
        }
        super.onDestroyView();
    }

    /**
     * Empties the list at once so the old page's comments do not show while the presenter loads
     * the new page.
     */
    public void reload(BinderPage page) {
        if (commentsAdapter != null) {
            commentsAdapter.clear();
        }

        if (presenter != null) {
            presenter.reload(page);
        }
    }

    @Override
    public void setListItemsByComments(List<BinderComment> comments) {
        if (comments != null && commentsAdapter != null) {
            // Turning notify off batches the adds into the one notifyDataSetChanged call below,
            // which also turns ArrayAdapter notification back on.
            commentsAdapter.setNotifyOnChange(false);
            commentsAdapter.clear();
            for (BinderComment c : comments) {
                commentsAdapter.add(DecoratedComment.wrap(c));
            }
            commentsAdapter.notifyDataSetChanged();
        }
        if (commentsListener != null) {
            // The listener is called even when comments is null or the adapter is gone.
            commentsListener.onCommentCountChanged();
        }
    }

    @Override
    public void setListItemsByFeeds(List<BinderFeed> feeds) {
        if (feeds != null && commentsAdapter != null) {
            commentsAdapter.setNotifyOnChange(false);
            commentsAdapter.clear();
            for (BinderFeed c : feeds) {
                commentsAdapter.add(DecoratedComment.wrap(c));
            }
            commentsAdapter.notifyDataSetChanged();
        }
        if (commentsListener != null) {
            commentsListener.onCommentCountChanged();
        }
    }

    /**
     * Added and deleted feeds trigger a full reload from the presenter, while updated feeds only
     * redraw the existing rows.
     */
    @Override
    public void notifyItemsAdded(List<BinderFeed> feeds) {
        if (presenter != null) {
            presenter.reload();
        }
    }

    @Override
    public void notifyItemsUpdated(List<BinderFeed> feeds) {
        if (commentsAdapter != null) {
            commentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyItemsDeleted(List<BinderFeed> feeds) {
        if (presenter != null) {
            presenter.reload();
        }
    }

    /**
     * A long press opens the menu with Copy allowed; a plain click below opens it without Copy.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showCommentMenu(position, true);
        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        showCommentMenu(position, false);
    }
    /**
     * Kept so that a second tap cannot open another menu while this one is showing.
     */
    private AlertDialog optionsDialog;

    /**
     * Builds a menu keyed by action ids: 0 Copy, 1 Delete, 2 Modify. A text comment gets Copy on a
     * long press, plus Delete and Modify if it is the user's own and at most 30 minutes old. A
     * media comment offers only Delete, and only on a long press of an own recent one. With no
     * entries no dialog is shown; for example, a plain tap on someone else's text comment does
     * nothing.
     */
    private void showCommentMenu(final int position, boolean longPressed) {
        if (commentsAdapter == null) {
            return;
        }

        if (optionsDialog != null && optionsDialog.isShowing()) {
            return;
        }

        final DecoratedComment c = commentsAdapter.getItem(position);
        if (c == null) {
            return;
        }

        //exit Edit mode if any
        commentsAdapter.editDone();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);

        final SparseIntArray ids = new SparseIntArray();
        if (!c.hasMedia()) {
            if (longPressed) {
                ids.put(0, R.string.Copy);
            }
            if (isOwnRecentComment(c.getComment())) {
                ids.put(1, R.string.Delete);
            }
            if (isOwnRecentComment(c.getComment())) {
                ids.put(2, R.string.Modify);
            }
        } else {
            if (longPressed && isOwnRecentComment(c.getComment())) {
                ids.put(1, R.string.Delete);
            }
        }
        if (ids.size() > 0) {
            final ArrayAdapter<String> arrayAdapter = AndroidUtils
                    .createArrayAdapter(getActivity(), ids);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Reads back the SparseIntArray key, not the row index, so the actions match
                    // 0, 1 and 2 whatever number of rows the menu has.
                    int id = (int) arrayAdapter.getItemId(which);
                    if (id == 1) {
                        deleteComment(c);
                    } else if (id == 2) {
                        if (commentsAdapter != null) {
                            commentsAdapter.setEditingComment(c);
                            // Editing happens inline in the row, so the list scrolls to the row
                            // that was chosen.
                            getListView().smoothScrollToPosition(position);
                        }
                    } else if (id == 0) {
                        // An empty text is neither copied nor confirmed with a toast.
                        if (!TextUtils.isEmpty(c.getText())) {
                            ClipboardUtil.copyToClipboard(ApplicationDelegate.getContext(), c.getText());
                            UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            optionsDialog = builder.show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close_comments) {
            closeComments();
        } else if (id == R.id.btn_send) {
            sendTextComment(v);
        }
    }

    /**
     * Hides the keyboard and ignores empty input. The field is cleared before the presenter is
     * asked to send, and nothing is sent if the presenter was released.
     */
    private void sendTextComment(View v) {
        AndroidUtils.hideSoftKeyboard(v.getContext(), v);
        Editable content = inputText.getText();
        if (!TextUtils.isEmpty(content.toString())) {
            inputText.setText("");
            if (presenter != null) {
                presenter.sendComment(content.toString());
            }
        }
    }

    private void closeComments() {
        // ask the host to close the comments panel
        ActionEvent evt = new ActionEvent(ActionEvent.ACTION_HIDE_PAGE_COMMENT_VIEW);
        BusProvider.getInstance().post(evt);
    }

    /**
     * Toggles playback. Tapping the playing comment stops it; tapping another one stops the
     * current clip and marks the new one as playing. A comment with no local media path is set to
     * DOWNLOAD and not played, while still marked as playingComment.
     */
    @Override
    public void onPageCommentPlay(View v, DecoratedComment comment) {
        if (comment == null) {
            return;
        }

        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
        }

        if (isCommentPlaying(comment)) {
            audioPlayer.reset();
            setCommentAudioState(comment, AudioFeedState.NORMAL);
            playingComment = null;
        } else {
            if (isAudioPlaying()) {
                audioPlayer.reset();
                setCommentAudioState(playingComment, AudioFeedState.NORMAL);
            }
            playingComment = comment;
            String path = comment.getMediaPath();
            if (TextUtils.isEmpty(path)) {
                setCommentAudioState(comment, AudioFeedState.DOWNLOAD);
                return;
            }

            playAudioFile(comment, path);
        }
    }

    @Override
    public void onPageCommentShare(View v) {
    }

    /**
     * Ignores an empty or unchanged text and any comment older than 30 minutes (1,800,000 ms). For
     * example, a comment created 31 minutes ago is only logged and not sent to the presenter.
     */
    @Override
    public void onPageCommentUpdate(DecoratedComment comment, String newText) {
        if (comment == null || TextUtils.isEmpty(newText)) {
            return;
        }

        String oldText = comment.getText();
        if (TextUtils.equals(oldText, newText)) {
            return;
        }

        if ((System.currentTimeMillis() - comment.getCreatedTime()) > (30 * 60 * 1000)) {
            Log.w(logTag, "onPageCommentUpdate(), cannot edit the comment if duration is over than 30 mins!");
            return;
        }

        if (presenter != null) {
            presenter.modifyComment(comment.getComment(), newText);
        }
    }

    /**
     * Closes any inline edit when the comments panel is hidden.
     */
    public void onHidden() {
        if (commentsAdapter != null) {
            commentsAdapter.setEditingComment(null);
        }
    }

    private boolean isAudioPlaying() {
        return (audioPlayer != null && audioPlayer.isPlaying());
    }

    /**
     * True only when the comment equals the marked one and the player is actually playing.
     */
    private boolean isCommentPlaying(DecoratedComment comment) {
        return (playingComment != null && playingComment.equals(comment) &&
                audioPlayer != null && audioPlayer.isPlaying());
    }

    /**
     * Every state change redraws the list so the row's play button matches its state.
     */
    private void setCommentAudioState(DecoratedComment comment, AudioFeedState state) {
        comment.setAudioState(state);
        if (commentsAdapter != null) {
            commentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the file through a stream and hands its descriptor to the player, which can be closed
     * once setDataSource returns. On success the comment becomes PLAYING and the progress tick
     * starts. After any caught failure the state is not PLAYING, so the finally block resets the
     * player and clears the marker.
     */
    private void playAudioFile(final DecoratedComment comment, String path) {
        if (TextUtils.isEmpty(path)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Failed);
            return;
        }

        // prepare audio player
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            audioPlayer.setDataSource(is.getFD());
            audioPlayer.prepare();

            // play the audio
            audioPlayer.start();
            comment.setAudioState(AudioFeedState.PLAYING);
            messageHandler.sendEmptyMessage(MSG_PLAY_PROGRESS);
        } catch (FileNotFoundException e) {
            Log.e(logTag, "playAudio()", e);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "playAudio()", e);
        } catch (SecurityException e) {
            Log.e(logTag, "playAudio()", e);
        } catch (IllegalStateException e) {
            Log.e(logTag, "playAudio()", e);
        } catch (IOException e) {
            Log.e(logTag, "playAudio()", e);
        } finally {
            if (comment.getAudioState() != AudioFeedState.PLAYING) {
                audioPlayer.reset();
                playingComment = null;
                setCommentAudioState(comment, AudioFeedState.NORMAL);
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Installed after the try block, so a later completion resets the player, the row and the
        // marker, and stops the progress ticks.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                setCommentAudioState(comment, AudioFeedState.NORMAL);
                playingComment = null;
                messageHandler.removeMessages(MSG_PLAY_PROGRESS);
            }
        });
    }

    private void deleteComment(DecoratedComment c) {
        if (presenter != null) {
            presenter.deleteComment(c.getComment());
        }
    }

    /**
     * True when the commenter's user id equals the signed-in user's id from the SDK and the
     * comment is at most 30 minutes old. For example, an own comment 29 minutes old qualifies, but
     * one 31 minutes old does not.
     */
    private boolean isOwnRecentComment(BinderComment comment) {
        if (comment == null) {
            return false;
        }

        boolean isMyComment = TextUtils.equals(comment.getCommenter().getUserId(), SdkFactory.getBinderSdk().getUserId());
        if (isMyComment) {
            return (System.currentTimeMillis() - comment.getCreatedTime()) <= (30 * 60 * 1000);
        }
        return false;
    }

    /**
     * Sharing needs the commenter to be an owner or an editor; a missing comment or commenter
     * gives false.
     */
    public boolean canShare(BinderComment comment) {
        if (comment == null) {
            return false;
        }

        BinderMember commenter = comment.getCommenter();
        if (commenter == null) {
            return false;
        }

        return (commenter.isOwner() || commenter.isEditor());
    }

    /**
     * Refills the mention suggestions. A team entry is added, followed by each of its members
     * except the user. A non-team member is added unless it is the user. Null entries are removed
     * from the caller's list itself. The filled adapter is then given to the comments adapter for
     * mentions in inline edits.
     */
    @Override
    public void refreshBinderMembers(List<BinderMember> members) {
        if (mentionedPeopleAdapter != null && members != null) {
            mentionedPeopleAdapter.setNotifyOnChange(false);
            mentionedPeopleAdapter.clear();
            if (members != null) {
                Iterator<BinderMember> iterator = members.iterator();
                while (iterator.hasNext()) {
                    BinderMember user = iterator.next();
                    if (user == null) {
                        iterator.remove();
                        continue;
                    }
                    if (user.isTeam()) {
                        mentionedPeopleAdapter.add(user);
                        UserTeam team = user.getTeam();
                        if (team != null) {
                            List<TeamMember> teamMembers = team.getMembers();
                            if (teamMembers != null) {
                                Iterator<TeamMember> memberIterator = teamMembers.iterator();
                                while (memberIterator.hasNext()) {
                                    TeamMember member = memberIterator.next();
                                    if (member != null && !member.isMyself()) {
                                        mentionedPeopleAdapter.add(member);
                                    }
                                }
                            }

                        }
                    } else if (!user.isMyself()) {
                        mentionedPeopleAdapter.add(user);
                    }
                }
            }
            mentionedPeopleAdapter.notifyDataSetChanged();

            if (commentsAdapter != null) {
                commentsAdapter.setMentionedPeopleAdapter(mentionedPeopleAdapter);
            }
        } else {
            Log.e(logTag, "reloadBinderMembers(), mMentionedPeopleAdapter is null");
        }
    }

    public interface OnCommentsListener {
        void onCommentCountChanged();
    }

    /**
     * Centres the circle on the voice button in window coordinates. For example, a 144 px button
     * at (900, 1700) has its centre at (972, 1772), so a 264 px circle is translated to (840,
     * 1640).
     */
    private void positionRecordCircle() {
        voiceButton.getLocationInWindow(location);
        int centerX = location[0] + voiceButton.getWidth() / 2;
        int centerY = location[1] + voiceButton.getHeight() / 2;
        float translationX = centerX - recordCircleView.getWidth() / 2.0f;
        float translationY = centerY - recordCircleView.getHeight() / 2.0f;
        recordCircleView.setTranslationX(translationX);
        recordCircleView.setTranslationY(translationY);
    }

    /**
     * Passes the offset from the captured origins to moveVoiceAndLayout, which subtracts it and so
     * puts both views back. For example, an origin of 900 and a current x of 700 give -200, and
     * 700 minus -200 returns the button to 900.
     */
    private void resetVoiceButtonPosition() {
        float voiceBtnX = voiceButton.getX() - voiceBtnOriginX;
        float recordLayoutX = voiceRecordLayout.getX() - recordLayoutOriginX;
        moveVoiceAndLayout(voiceBtnX, recordLayoutX);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(voiceButton, "scaleX", 1.0f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(voiceButton, "scaleY", 1.0f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{animatorX, animatorY});
        animatorSet.setDuration(500);
        animatorSet.start();
        positionRecordCircle();
        recordCircleView.setVisibility(View.GONE);
    }

    /**
     * The button and the record bar get the same delta so they move together, and the circle
     * follows the button.
     */
    private void moveVoiceButton(float distanceX) {
        moveVoiceAndLayout(distanceX, distanceX);
        positionRecordCircle();
        recordCircleView.setVisibility(View.VISIBLE);
    }

    /**
     * Moves only the record bar by the delta, with a zero-length animation, so it follows the
     * finger in a locked recording.
     */
    private void animateRecordLayout(float recordLayoutX) {
        float nextLayoutX = voiceRecordLayout.getX() - recordLayoutX;
        ObjectAnimator layoutX = ObjectAnimator.ofFloat(voiceRecordLayout, "x", voiceRecordLayout.getX(), nextLayoutX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{layoutX});
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Clamps the button's new x between 0 and the screen width minus its own width; the record bar
     * is not clamped. For example, on a screen 1080 px wide a 144 px button stops at 936.
     */
    private void moveVoiceAndLayout(float voiceBtnX, float recordLayoutX) {
        float nextX = voiceButton.getX() - voiceBtnX;
        if (nextX < 0) {
            nextX = 0;
        } else if (nextX > (UIDevice.getScreenSize(getActivity()).width - voiceButton.getWidth())) {
            nextX = UIDevice.getScreenSize(getActivity()).width - voiceButton.getWidth();
        }
        float nextLayoutX = voiceRecordLayout.getX() - recordLayoutX;
        ObjectAnimator layoutX = ObjectAnimator.ofFloat(voiceRecordLayout, "x", voiceRecordLayout.getX(), nextLayoutX);
        ObjectAnimator voiceButtonX = ObjectAnimator.ofFloat(voiceButton, "x", voiceButton.getX(), nextX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{voiceButtonX, layoutX});
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    @Override
    public void onSendVoiceMessageSuccess() {
        if (messageHandler != null) {
            // Posted to the handler's thread. If the user is still holding or the recording is
            // locked, which is the case after the 60 s cap finishes a clip without clearing those
            // flags, a new clip starts at once.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isHoldRecording || isLocked) {
                        prepareRecording();
                    }
                }
            });
        }
    }

    //request focus on edit text and pop up the soft keyboard.
    public void requestFocusOnEdit() {
        if (inputText != null) {
            // Posted to the view's queue so focus and the keyboard request run after the current
            // call returns rather than inside it.
            inputText.post(new Runnable() {
                @Override
                public void run() {
                    inputText.requestFocus();
                    AndroidUtils.showSoftKeyboard(getActivity(), inputText);
                }
            });
        }
    }

    /**
     * Reads the clip's duration from its file metadata and sends it only when it is longer than
     * 0.8 s. Missing metadata leaves the duration at 0, which is treated as too short. Any error
     * while reading returns without sending or cancelling.
     */
    private void sendRecordedVoice() {
        String path = AudioRecorder.getInstance().getRecordAbsPath();

        if (TextUtils.isEmpty(path)) {
            return;
        }
        // upload audio file
        if (getActivity() == null) {
            return;
        }
        FileInputStream is = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long duration = 0;
        try {
            is = new FileInputStream(path);
            retriever.setDataSource(is.getFD());
            String sDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (!StringUtils.isEmpty(sDuration)) {
                duration = Long.parseLong(sDuration);
            }
        } catch (Throwable e) {
            Log.e(logTag, "uploadRecording()", e);
            return;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try { retriever.release(); } catch (IOException ignored) { }
        }

        // For example, 800 ms gives 0.8, which is not above 0.8, so the clip is cancelled and
        // discarded; 1200 ms gives 1.2 and is sent with its duration in milliseconds.
        double durationSecond = duration / 1000.0;
        if (durationSecond > 0.8) {
            if (presenter != null) {
                presenter.sendVoiceComment(path, duration);
            }
        } else {
            cancelRecording();
        }

    }
}
