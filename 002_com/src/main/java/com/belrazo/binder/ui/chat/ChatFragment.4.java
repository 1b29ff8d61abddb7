package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.RelativePos;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.SPUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.FteBubble;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;

public class ChatFragment extends MvpFragment<ChatPresenter> implements
        ChatView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ChatListViewAdapterNotification,
        View.OnTouchListener,
        VoiceFeedHelper.OnVoiceCommentListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    private static final String TAG = "chat_fragment";

    private static final String SPUTILS_SHARING_COTEXT_TIPS = "sharing_content_tips";

    ChatControllerImpl chatController;

    private ChatConfig chatConfig;

    ListView chatListView;

    private EmojiconAutoMentionedTextView messageInput;
    private Button sendButton2;

    private BinderFeed editingFeed = null;

    private FileImportFragment fileImportFragment;

    private LinearLayout addPanelLayout;

    private RelativeLayout inputContainer;

    private LinearLayout inputContainer2;

    private LinearLayout emojiPanel;

    private TextView replyTextView;


    private ImageView avatarView;

    private TextView titleView;

    private TextView subtitleView;

    private ImageButton voiceButton;

    private Handler uiHandler;

    private boolean hasMoreHistory = false;

    private boolean editing;

    private boolean isRecordingLocked = false;

    private boolean holdToTalkActive;

    private View emptyStateView;

    private View emptyStateView2;

    private View contentView;

    BrandingImageButton addButton;

    private CheckableImageButton emojiButton;

    private boolean isTapPending = false;


    private View actionView;

    /**
     * Initializes the voice button and the touch, tap and drag handling used for voice recording.
     *
     * @param root
     */
    private void setupVoiceButton(final View root, final boolean createFeedOnShortClicked) {
        voiceButton = (ImageButton) root.findViewById(R.id.iv_voice);

        if (!isVoiceMessageAllowed()) {
            voiceButton.setVisibility(View.GONE);
        }

        if (!isDefaultInputLayout()) {
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hasMoreHistory is set true only by the holding branch of
                    // onVoiceButtonToggled, so each click flips between the two states.
                    onVoiceButtonToggled(!hasMoreHistory);
                }
            });

            return;
        }
        final TextView tvSlideToCancel = (TextView) root.findViewById(R.id.tv_slide_to_cancel);
        // The default layout starts in the non-holding state.
        onVoiceButtonToggled(false);
        if (tvSlideToCancel != null) {
            tvSlideToCancel.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0;
                float tmpX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    boolean change = false;

                    if (action == MotionEvent.ACTION_DOWN) {
                        tmpX = event.getRawX();
                        // lastX anchors the whole slide and is set only while it is 0, so it
                        // survives later touches until a cancel or ACTION_UP resets it. tmpX holds
                        // the previous move's position for the step-by-step drag.
                        if (lastX == 0) {
                            lastX = tmpX;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (editing && isRecordingLocked) {
                            float relative = tmpX - event.getRawX();
                            moveInputLayout(relative);
                            tmpX = event.getRawX();

                            // Slide-to-cancel fires once the finger is more than a third of the
                            // screen width from the anchor lastX, leftwards by default and
                            // rightwards in STYLE_CLASSIC. The division is on whole numbers: a
                            // 1080 px screen gives 360 px, a 1000 px screen gives 333 px.
                            change = event.getRawX() - lastX < -(UIDevice.getScreenSize(getActivity()).width / 3L);
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                change = event.getRawX() - lastX > UIDevice.getScreenSize(getActivity()).width / 3L;
                            }
                            if (change) {
                                discardRecording();
                                if (lastX != 0) {
                                    lastX = 0;
                                    resetVoiceButtonPosition();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (lastX != 0) {
                            lastX = 0;
                            resetVoiceButtonPosition();
                        }
                    }
                    return true;
                }
            });
        }
        if (voiceButton != null) {
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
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
                    // A long press while a double-tap recording is locked is ignored, so the two
                    // recording modes never overlap.
                    if (isRecordingLocked) {
                        return;
                    }
                    if (!requestRecordAudioPermission()) return;
                    // Cancels the delayed message 3 that onVoiceButtonToggled queues 3000 ms after
                    // a pending tap, so it cannot fire during this recording.
                    timerHandler.removeMessages(3);
                    holdToTalkActive = true;
                    isRecordingLocked = false;
                    isTapPending = false;
                    if (!hasMoreHistory) {
                        onVoiceButtonToggled(true);
                    }
                    updateVoiceButtonState(103);
                    startVoiceRecording();

                    updateRecordIndicatorPosition();
                    lockIconView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // isTapPending stays set after the unlocked branch below. onVoiceButtonToggled
                    // then reads it to queue message 3 and show the title. Only the locked branch,
                    // a long press, a double tap or the concurrent-audio alert clear it.
                    if (isTapPending) {
                        // ignore further taps while one is being handled
                        return false;
                    }
                    isTapPending = true;
                    if (isRecordingLocked) {
                        if (editing) {
                            stopRecording();
                        }
                        holdToTalkActive = false;
                        isRecordingLocked = false;
                        isTapPending = false;
                        onVoiceButtonToggled(false);
                    } else {
                        onVoiceButtonToggled(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!requestRecordAudioPermission()) return false;
                    // A double tap while recording stops it. Otherwise recording starts in the
                    // locked state, which needs no finger held down.
                    if (editing) {
                        stopRecording();
                        holdToTalkActive = false;
                        isRecordingLocked = false;
                        isTapPending = false;
                        onVoiceButtonToggled(false);
                        return true;
                    }
                    timerHandler.removeMessages(3);
                    holdToTalkActive = false;
                    isRecordingLocked = true;
                    isTapPending = false;
                    if (!hasMoreHistory) {
                        onVoiceButtonToggled(true);
                    }
                    updateVoiceButtonState(104);
                    startVoiceRecording();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            voiceButton.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0;
                float tmpX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 0 means no home position has been recorded yet. The first touch captures
                    // where the button and input container rest so resetVoiceButtonPosition can
                    // return them there.
                    if (startX == 0) {
                        startX = voiceButton.getX();
                    }
                    if (inputLayoutStartX == 0) {
                        inputLayoutStartX = inputContainer.getX();
                    }
                    int action = event.getAction();
                    boolean change = false;

                    if (action == MotionEvent.ACTION_DOWN && !editing) {

                        lastX = event.getRawX();
                        if (tmpX == 0) {
                            tmpX = lastX;
                        }
                        if (mPresenter != null) {
                            mPresenter.setVoiceButtonHold(true);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (editing && holdToTalkActive) {
                            float relative = lastX - event.getRawX();
                            dragVoiceButton(relative);
                            lastX = event.getRawX();

                            // The roles of the two fields are swapped here compared with the
                            // slide-to-cancel label: tmpX is the anchor and lastX is the previous
                            // move's position. The threshold is the same third of the screen
                            // width, mirrored for STYLE_CLASSIC.
                            change = event.getRawX() - tmpX < -(UIDevice.getScreenSize(getActivity()).width / 3L);
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                change = event.getRawX() - tmpX > UIDevice.getScreenSize(getActivity()).width / 3L;
                            }
                            if (change) {
                                discardRecording();
                                if (tmpX != 0) {
                                    tmpX = 0;
                                    resetVoiceButtonPosition();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (holdToTalkActive) {
                            // Releasing during hold-to-talk does not stop recording here. Message
                            // 4 is queued 300 ms later instead.
                            timerHandler.sendEmptyMessageDelayed(4, 300);

                            if (tmpX != 0) {
                                tmpX = 0;
                                resetVoiceButtonPosition();
                            }
                        }
                        if (!editing && mPresenter != null) {
                            mPresenter.setVoiceButtonHold(false);
                        }

                        lockIconView.setVisibility(View.GONE);
                    }
                    // Every event is handed to the gesture detector after the drag handling above.
                    // The listener always returns true so the button keeps the whole touch
                    // sequence, which long-press and double-tap detection need.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The lock icon is added to the window's decor view so it can float over the voice button
        // in window coordinates. It is 88 dp square and stays hidden until a long press or a drag
        // shows it.
        lockIconView = new ImageView(getContext());
        lockIconView.setImageResource(R.drawable.chat_action_record);
        lockIconView.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = getResources().getDrawable(R.drawable.blue_circle_bg);
        drawable.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        lockIconView.setBackgroundDrawable(drawable);
        lockIconView.setColorFilter(OrgBranding.getInstance().getBrandingForegroundColorFilter());
        ((ViewGroup) getActivity().getWindow().getDecorView()).addView(lockIconView, UIDevice.dip2px(getActivity(), 88.0f), UIDevice.dip2px(getActivity(), 88.0f));
        lockIconView.setVisibility(View.GONE);
    }

    private int[] viewLocation = new int[2];

    private ImageView lockIconView;

    /**
     * Centres the lock icon on the voice button. For example, a button at x 900 that is 120 px
     * wide has its centre at 960. A 264 px icon then gets translationX 960 - 132 = 828. An icon
     * not yet laid out has width 0 and is offset by 0.
     */
    private void updateRecordIndicatorPosition() {
        voiceButton.getLocationInWindow(viewLocation);

        int centerX = viewLocation[0] + voiceButton.getWidth() / 2;
        int centerY = viewLocation[1] + voiceButton.getHeight() / 2;

        float w = lockIconView.getWidth() / 2.0f;
        float h = lockIconView.getHeight() / 2.0f;
        lockIconView.setTranslationX(centerX - w);
        lockIconView.setTranslationY(centerY - h);
    }

    private float startX = 0;

    /**
     * Passing the current offset from the recorded home positions makes moveVoiceAndLayout land
     * both views back on those positions. The 1-to-1 scale animation resets any scale left on the
     * button.
     */
    private void resetVoiceButtonPosition() {
        moveVoiceAndLayout(voiceButton.getX() - startX, inputContainer.getX() - inputLayoutStartX);

        ObjectAnimator animator4 = ObjectAnimator.ofFloat(voiceButton, "scaleX", 1.f, 1.f);
        ObjectAnimator animator5 = ObjectAnimator.ofFloat(voiceButton, "scaleY", 1.f, 1.f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animator4, animator5);
        animSet.setDuration(500);
        animSet.start();

        updateRecordIndicatorPosition();
        lockIconView.setVisibility(View.GONE);
    }

    private float inputLayoutStartX = 0;

    /**
     * rel is the previous x minus the current x, so it is positive when the finger moves left.
     * Both the button and the input container shift by the same amount.
     */
    private void dragVoiceButton(float rel) {
        moveVoiceAndLayout(rel, rel);

        updateRecordIndicatorPosition();
        lockIconView.setVisibility(View.VISIBLE);
    }

    /**
     * A positive rel moves the container left. A zero-duration animator applies the new x at once.
     */
    private void moveInputLayout(float rel) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(inputContainer, "x", inputContainer.getX(), inputContainer.getX() - rel);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animator);
        animSet.setDuration(0);
        animSet.start();
    }

    /**
     * Only the button is clamped, to the range 0 to screen width minus button width. The input
     * container may move off screen.
     */
    private void moveVoiceAndLayout(float relVoiceX, float relLayoutX) {
        float dragX = (voiceButton.getX() - relVoiceX);

        if (dragX < 0) {
            dragX = 0;
        } else if (dragX > UIDevice.getScreenSize(getActivity()).width - voiceButton.getWidth()) {
            dragX = UIDevice.getScreenSize(getActivity()).width - voiceButton.getWidth();
        }
        float layoutX = inputContainer.getX() - relLayoutX;
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(inputContainer, "x", inputContainer.getX(), layoutX);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(voiceButton, "x", voiceButton.getX(), dragX);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animator2, animator1);
        animSet.setDuration(0);
        animSet.start();
    }

    /**
     * Without a chat config only the presenter decides. Without a presenter, adding files is
     * always off.
     */
    private boolean hasAddFile() {
        boolean addFileEnabled = true;
        if (chatConfig != null) {
            addFileEnabled = chatConfig.isAddFileEnabled();
        }
        return (mPresenter != null && mPresenter.hasAddFile()) && addFileEnabled;
    }

    /**
     * A missing ACL manager or a missing chat config each count as allowed.
     */
    private boolean isVoiceMessageAllowed() {
        boolean isAllowed = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            isAllowed = MEPCoreManager.getInstance().getACLManager().canSendVoiceMessage();
        }
        return (chatConfig == null || chatConfig.isVoiceMessageEnabled()) && isAllowed;
    }

    private void setupAddButton(final View root, boolean addActionButton) {
        this.addButton = (BrandingImageButton) root.findViewById(R.id.iv_addbutton);
        addButton.setEnabled(false);
        addButton.setSelected(addActionButton);
        addButton.setVisibility(hasAddFile() ? View.VISIBLE : View.GONE);

        // The tip shows only while the stored preference is still true. Dismissing the bubble
        // stores false, so it stops after the first dismissal.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_show_tips_view) && hasAddFile() && (Boolean) SPUtils.get(ApplicationDelegate.getContext(), SPUTILS_SHARING_COTEXT_TIPS, true)) {
            // Posted 100 ms later rather than run at once, so it runs after the current setup
            // pass.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareContentTips(addButton);
                }
            }, 100L);
        }

        View.OnClickListener addButtonListener;
        // When the presenter defers the add button to the host, clicks go only to the controller's
        // add-files listener, and the built-in panel is not set up.
        if (super.mPresenter.handleAddButtonClick()) { // provide host custmization callback
            addButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatController != null && chatController.getAddFilesActionListener() != null) {
                        chatController.getAddFilesActionListener().onAction(v, null);
                    }
                }
            };
        } else {
            addButtonListener = new AddFileClickListener(this);
            // Applies the initial selected state passed in as addActionButton to the panel.
            toggleAddFilePanel();
        }
        addButton.setOnClickListener(addButtonListener);
    }

    private void onVoiceButtonToggled(boolean isHolding) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isHolding);
        if (voiceButton == null) {
            return;
        }
        if (!isHolding) {
            hasMoreHistory = false;
            if (isDefaultInputLayout()) {
                inputContainer2.setVisibility(View.VISIBLE);
                timerHandler.removeMessages(3);
                updateVoiceButtonState(101);
            } else {
                actionView.setVisibility(View.VISIBLE);
                sendButton2.setVisibility(View.INVISIBLE);
                voiceButton.setImageResource(R.drawable.chat_action_record);
            }

        } else {
            // While a meeting has audio running, nothing is switched and the pending tap is
            // cleared, so the next tap is handled again.
            if ((LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInst().isAudioStarted())) {
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                        ApplicationDelegate.getString(R.string.Concurrent_Audio_Device), null);
                isTapPending = false;
                return;
            }
            hasMoreHistory = true;
            if (isDefaultInputLayout()) {
                inputContainer2.setVisibility(View.INVISIBLE);
                updateVoiceButtonState(102);
                if (isTapPending) {
                    timerHandler.sendEmptyMessageDelayed(3, 3000);
                }
            } else {
                actionView.setVisibility(View.INVISIBLE);
                sendButton2.setVisibility(View.VISIBLE);
                voiceButton.setImageResource(R.drawable.keyboard_emoji);
            }
            titleView.setVisibility(isTapPending ? View.VISIBLE : View.GONE);
            // performClick, not setChecked, is used so the emoji button's own click handling
            // closes the panel.
            if (emojiPanel != null && emojiButton != null && emojiButton.isChecked()) {
                emojiButton.performClick();
            }
        }
    }

    /**
     * The add button's selected state decides whether the panel is shown. The soft keyboard is
     * hidden either way, and the emoji panel is closed so only one panel is open.
     */
    final void toggleAddFilePanel() {
        if (addPanelLayout == null || addButton == null) {
            return;
        }

        UIDevice.hideSoftKeyboard(messageInput.getContext(), messageInput);
        boolean toShow = addButton.isSelected();
        if (toShow) {
            messageInput.requestFocus();
            addPanelLayout.setVisibility(View.VISIBLE);

            if (emojiPanel != null && emojiButton != null && emojiButton.isChecked()) {
                emojiButton.setChecked(false);
                emojiPanel.setVisibility(View.GONE);
            }
        } else {
            addPanelLayout.setVisibility(View.GONE);
            if (fileImportFragment != null) {
                fileImportFragment.scrollToFirstItem();
            }
        }
    }

    /**
     * Any failure while building or showing the tip is logged and dropped. The offsets place the
     * bubble 15 dp left of and 30 dp above the anchor position.
     */
    private void showShareContentTips(View view) {
        try {
            final View bubbleView = LayoutInflater.from(getContext()).inflate(R.layout.bubble_share_content, null);
            final FteBubble bubble = (FteBubble) bubbleView.findViewById(R.id.bubble_layout);
            BubblePopupWindow bubblePopupWindow = new BubblePopupWindow(bubbleView, bubble);
            bubblePopupWindow.setCancelOnTouch(true);
            bubblePopupWindow.setCancelOnTouchOutside(true);
            bubblePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    SPUtils.put(ApplicationDelegate.getContext(), SPUTILS_SHARING_COTEXT_TIPS, false);
                }
            });
            RelativePos relativePos = new RelativePos(2, 1);
            bubblePopupWindow.showArrowTo(view, relativePos,
                    -UIDevice.dip2px(ApplicationDelegate.getContext(), 15.0f), -UIDevice.dip2px(ApplicationDelegate.getContext(), 30.0f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The emoji button's checked state decides whether the panel is shown. Showing it hides the
     * keyboard and closes the add-file panel. Hiding it brings the keyboard back.
     */
    private void toggleEmojiPanel() {
        if (emojiPanel == null || emojiButton == null) {
            return;
        }

        boolean toShow = emojiButton.isChecked();
        if (toShow) {
            UIDevice.hideSoftKeyboard(messageInput.getContext(), messageInput);
            messageInput.requestFocus();
            emojiPanel.setVisibility(View.VISIBLE);
            if (addPanelLayout != null && addButton != null && addButton.isSelected()) {
                addButton.setSelected(false);
                addPanelLayout.setVisibility(View.GONE);
            }
        } else {
            UIDevice.showSoftKeyboard(messageInput.getContext(), messageInput);
            emojiPanel.setVisibility(View.GONE);
        }
    }
}
