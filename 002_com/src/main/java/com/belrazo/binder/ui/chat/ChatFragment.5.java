package com.belrazo.binder.ui.chat;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.parceler.Parcels;

public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView,
        View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.ChatListViewAdapterNotification,
        View.OnTouchListener, VoiceFeedHelper.OnVoiceCommentListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    private TextView titleView;
    private TextView subtitleView;
    private ImageView avatarView;

    private RelativeLayout inputContainer;
    private BrandingImageButton sendButton;

    // 0 creates a to-do, 1 and 2 create a comment
    private int inputMode = 2;
    private EmojiconAutoMentionedTextView messageInput;

    private Map<BinderMember, Long> memberTimestamps = new HashMap<>();
    private long lastTimestamp = 0;
    BinderFile selectedFile = null;
    BinderPage selectedPage = null;
    private BinderFeed editingFeed = null;
    private View contentView;
    private FlexibleRichTextView feedRichTextView;
    private FlexibleRichTextView pendingTransactionsText;

    private AlphaAnimation blinkAnimation;

    ChatControllerImpl chatController;

    private DecoratedFeed recordingFeed;
    private boolean editing;
    private boolean isRecordingLocked = false;
    private boolean isTapPending = false;

    ChatAdapter chatAdapter;
    private boolean holdToTalkActive;

    private MentionedPeopleAdapter mentionAdapter;
    private VoiceFeedHelper voiceFeedHelper;

    private void stopRecording() {
        Log.d("chat_fragment", "stopRecording");
        // The recorder is stopped before uploadRecording2 below reads the recorded file's
        // duration.
        AudioRecorder.getInstance().stop(false);
        // Rotation stays locked while voice playback runs; tryToStopMediaPlayer stops playback
        // before unlocking.
        if (voiceFeedHelper != null && !voiceFeedHelper.isPlaying())
            AndroidUtils.lockScreenRotation(false, this.getActivity());

        editing = false;
        uploadRecording2();
        setPanelsVisible(false);

        if (blinkAnimation != null)
            blinkAnimation.cancel();
    }

    private void discardRecording() {
        Log.d("chat_fragment", "discardRecording");
        AudioRecorder.getInstance().stop(true);
        if (voiceFeedHelper != null && !voiceFeedHelper.isPlaying())
            AndroidUtils.lockScreenRotation(false, this.getActivity());

        editing = false;
        // Clearing recordingFeed makes a later uploadRecording2 skip sending, and the flags below
        // return the voice input to its idle state.
        recordingFeed = null;
        holdToTalkActive = false;
        isRecordingLocked = false;
        isTapPending = false;
        onVoiceButtonToggled(false);
        setPanelsVisible(false);

        if (blinkAnimation != null)
            blinkAnimation.cancel();
    }

    private void submitComment(boolean isEditing) {
        if (messageInput == null) {
            return;
        }
        String text = messageInput.getText().toString();
        // Whitespace-only input returns here, leaving the text, inputMode and lastTimestamp
        // unchanged.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }

        // The filter runs first so that both the sent text and the mentioned user ids come from
        // the filtered text.
        if ((chatController != null) && (chatController.getChatMessageFilter() != null)) {
            text = chatController.getChatMessageFilter().filter(text);
        }

        if (mPresenter != null) {
            // When isEditing is true, editingFeed must be non-null; mentionAdapter must be
            // non-null on every path that reaches the presenter.
            if (isEditing) {
                int type = editingFeed.getType();
                // Feed type 260 is updated as a page comment, 605 as a to-do comment, and any
                // other type as a plain comment.
                if (type == 260) {
                    mPresenter.updatePageComment(editingFeed, text, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                } else if (type == 605) {
                    mPresenter.updateTodoComment(editingFeed, text, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                } else {
                    mPresenter.updateCommentOffline(editingFeed, text, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                }
            } else {
                switch (inputMode) {
                    case 0:
                        mPresenter.createBinderTodoWithMessage(text, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                        break;
                    case 1:
                    case 2:
                        mPresenter.createCommentOffline(text, null, 0, null, MentionedPeopleUtil.getMentionedUserIds(text, mentionAdapter.getOriginalValues()));
                        break;
                }
                // Only new posts turn this off; edits leave it as it is.
                setNotificationOff(false);
            }
        }

        // The input is cleared and the mode reset even when there is no presenter, so the typed
        // text is dropped in that case.
        if (messageInput != null) {
            messageInput.setText("");
        }
        inputMode = 2;
        updateInputHint();
        lastTimestamp = 0;
    }

    private void setVoiceCommentState(DecoratedFeed df, AudioFeedState state) {
        if (df != null && df.getVoiceComment() != null) {
            df.getVoiceComment().setAudioState(state);
            // The whole list is refreshed, because only the feed object was changed.
            if (chatAdapter != null) chatAdapter.notifyDataSetChanged();
        }
    }

    private void tryToStopMediaPlayer() {
        if (voiceFeedHelper != null)
            voiceFeedHelper.stop();

        AndroidUtils.lockScreenRotation(false, getActivity());
    }

    // Reads the recorded duration and sends the voice message, or discards a too short one
    private void uploadRecording2() {
        String recordPath = AudioRecorder.getInstance().getRecordAbsPath();
        if (TextUtils.isEmpty(recordPath))
            return;

        if (recordingFeed != null && getActivity() != null) {
            // Stays 0 when the file reports no duration, so such a recording falls under the 800
            // ms check below and is discarded.
            long duration = 0;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(recordPath);
                mmr.setDataSource(inputStream.getFD());
                String durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!StringUtils.isEmpty(durationString))
                    duration = Long.parseLong(durationString);
            } catch (Throwable e) {
                Log.e("chat_fragment", "uploadRecording()", e);
                // Any failure reading the file leaves this method without sending or discarding,
                // so recordingFeed and the recording flags keep their current values.
                return;
            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                // Released in finally so the retriever is freed on both the success and the
                // failure path.
                mmr.release();
            }

            // if recorded duration is not longer than 800 ms, then treat as invalid
            if (duration / 1000.0 > 0.8) {
                if (mPresenter != null) {
                    mPresenter.sendVoiceMessage(recordingFeed.getOriginalFeed(), recordPath, duration, this.getActivity().getString(R.string.Audio));
                }
                setVoiceCommentState(recordingFeed, AudioFeedState.NORMAL);
            } else
                discardRecording();
        }
    }

    private void saveDraftComment() {
        String binderId = getBinderId2();
        if (!TextUtils.isEmpty(binderId)) {
            // Drafts are kept only for new messages, never for text being edited into an existing
            // feed. Empty input writes nothing and leaves any earlier draft in place.
            if (messageInput != null && !TextUtils.isEmpty(messageInput.getText()) && editingFeed == null) {
                // One draft per binder, e.g. binder id "abc" is stored under "C_abc".
                GlobalSettings.write(String.format("C_%s", binderId), (messageInput.getText()).toString());
            }
        }
    }

    /**
     * Returns null when the fragment has no arguments or no "UserBinderVO" entry.
     */
    private String getBinderId2() {
        if (getArguments() == null)
            return null;
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            UserBinder binder = binderVO.toUserBinder();
            return binder.getBinderId();
        }
        return null;
    }

    private UserBinder getUserBinder() {
        if (getArguments() == null)
            return null;
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            return binderVO.toUserBinder();
        }
        return null;
    }

    private void restoreDraftComment() {
        String binderId = getBinderId2();
        if (!TextUtils.isEmpty(binderId)) {
            String draftKey = String.format("C_%s", binderId);
            String draft = GlobalSettings.read(draftKey, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                messageInput.setText(draft);
            }
            // The draft is deleted after reading, so it is restored at most once.
            GlobalSettings.delete(draftKey);
        }
    }

    private void filterChatItems() {
        if (chatAdapter != null) {
            // Only chat items stay visible until clearFilter sets FilterType.NONE.
            chatAdapter.filter(ChatListViewAdapter.FilterType.CHAT);
            chatAdapter.notifyDataSetChanged();
        }
    }


    private void clearFilter() {
        if (chatAdapter != null) {
            chatAdapter.filter(ChatListViewAdapter.FilterType.NONE);
            chatAdapter.notifyDataSetChanged();
        }
    }

}
