/*
 * Edits one speech bubble's text and optional voice note, then returns the result to the calling
 * activity. The BubbleTagData passed in the arguments seeds the text, voice path and bubble index.
 * When a voice path exists, the audio panel is restored to its saved state. The keyboard opens
 * shortly after resume, and its show and hide callbacks swap the text style panel with the voice
 * area. The right button returns a new BubbleTagData as RESULT_OK and finishes; the left button
 * finishes without setting a result.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.common.framework.R;

/**
 * Bubble fragment
 */
public class BubblesEditFragment extends AbsVoiceEditFragment implements View.OnClickListener {
    /**
     * Row 0 holds the six bubble drawables without audio and row 1 the same six with audio; a
     * bubble index from 0 to 5 picks the column, e.g. index 2 with a voice note gives
     * speech_bubble_3.
     */
    public static final int[][] VOICE_BUBBLE_IMAGE_ARRAY = {
            {
                    R.drawable.speech_bubble_1_noaudio,
                    R.drawable.speech_bubble_2_noaudio,
                    R.drawable.speech_bubble_3_noaudio,
                    R.drawable.speech_bubble_4_noaudio,
                    R.drawable.speech_bubble_5_noaudio,
                    R.drawable.speech_bubble_6_noaudio,
            },
            {
                    R.drawable.speech_bubble_1,
                    R.drawable.speech_bubble_2,
                    R.drawable.speech_bubble_3,
                    R.drawable.speech_bubble_4,
                    R.drawable.speech_bubble_5,
                    R.drawable.speech_bubble_6,
            },
    };

    private ImageButton backButton;
    private ImageButton rightButton;

    private View rootView;
    private FrameLayout voiceTextLayout;
    /**
     * Column into VOICE_BUBBLE_IMAGE_ARRAY, taken from the incoming mResIndex; it must stay within
     * 0 to 5.
     */
    private int bubbleResIndex = 0;
    private ResizeLinearLayout rootLayout;

    /**
     * Frees the audio player and leaves without setting a result.
     */
    private void updateFontSize() {
        releaseAudioPlayer();
        dismiss();
    }

    /**
     * Text and voice path come from the editor, the drawable row depends on whether a voice path
     * exists, and the styling fields are copied unchanged from the incoming data. The result goes
     * back under the same "BubbleTagData" key the editor was opened with.
     */
    private void confirmEdit() {
        releaseAudioPlayer();
        BubbleTagData resultTagData = new BubbleTagData(true);

        resultTagData.mVoicePath = mAudioFilePath;
        resultTagData.mIsVoice = (mAudioFilePath != null);
        resultTagData.mTextString = mEdtText.getText().toString();
        resultTagData.mResId = VOICE_BUBBLE_IMAGE_ARRAY[resultTagData.mIsVoice ? 1 : 0][bubbleResIndex];
        resultTagData.mIsFontBold = mBubbleTagData.mIsFontBold;
        resultTagData.mIsFontItalic = mBubbleTagData.mIsFontItalic;
        resultTagData.mFontSize = mBubbleTagData.mFontSize;
        resultTagData.mFontColor = mBubbleTagData.mFontColor;
        resultTagData.mOutlineColor = mBubbleTagData.mOutlineColor;
        resultTagData.mFontName = mBubbleTagData.mFontName;
        resultTagData.mAlign = mBubbleTagData.mAlign;
        resultTagData.mResIndex = mBubbleTagData.mResIndex;
        resultTagData.checkDataChangedWithOldData(mBubbleTagData);

        Intent intent = new Intent();
        intent.putExtra("BubbleTagData", resultTagData);
        getActivity().setResult(Activity.RESULT_OK, intent);
        dismiss();
    }

    @Override
    protected int getTitle() {
        return R.string.Speech_Bubble;
    }

    /**
     * The text panel and the voice area take turns: the text panel shows while the keyboard is up,
     * and the voice area shows once it is hidden.
     */
    @Override
    protected void onKeyboardShown() {
        mTextPanel.setVisibility(View.VISIBLE);
        if (voiceTextLayout != null) {
            voiceTextLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onKeyBoardHidden() {
        mTextPanel.setVisibility(View.GONE);
        if (voiceTextLayout != null) {
            voiceTextLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null voice path later decides both whether the audio panel is restored and which
        // drawable row the result uses.
        if (getArguments() != null) {
            mBubbleTagData = getArguments().getParcelable("BubbleTagData");
            bubbleResIndex = mBubbleTagData.mResIndex;
            String text = mBubbleTagData.mTextString;
            mAudioFilePath = mBubbleTagData.mVoicePath;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstancesState) {
        rootView = inflater.inflate(R.layout.fragment_bubble_edit, container, false);
        rootLayout = rootView.findViewById(R.id.rll_root);
        if (null != rootLayout) {
            rootLayout.setOnResizeListener(this);
        }
        voiceTextLayout = rootView.findViewById(R.id.fl_voice_text);

        mEdtText = rootView.findViewById(R.id.edt_bubble_text);
        mAudioRecPanel = rootView.findViewById(R.id.audio_rec_panel);
        // The fragment itself receives the panel's record, play, pause and delete events.
        if (mAudioRecPanel != null) {
            mAudioRecPanel.setOnEventListener(this);
            mAudioRecPanel.setVisibility(View.VISIBLE);
        }

        mEdtText.setText(mBubbleTagData.mTextString);
        if (mAudioFilePath != null) {
            this.initAudioStatus();
        }

        mTextPanel = rootView.findViewById(R.id.textPanel);
        mTextPanel.setListener(this);
        refreshUI();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backButton = view.findViewById(R.id.btn_left);
        if (backButton != null) {
            backButton.setOnClickListener(this);
            backButton.setSelected(true);
        }

        rightButton = view.findViewById(R.id.btn_right);
        if (rightButton != null) {
            rightButton.setOnClickListener(this);
        }

        if (mAudioFilePath != null) {
            this.initAudioStatus();
        }

        if (!TextUtils.isEmpty(mBubbleTagData.mTextString)) {
            mEdtText.setText(mBubbleTagData.mTextString);
        }
        // Always uses the no-audio row for the editing background; the audio row affects only the
        // returned resource id.
        mEdtText.setBackgroundResource(VOICE_BUBBLE_IMAGE_ARRAY[0][mBubbleTagData.mResIndex]);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != mEdtText) {
            mEdtText.requestFocus();
            // Shows the keyboard 500 ms after focusing; the runnable checks getActivity because
            // the fragment may have been detached by then.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.showSoftInput(mEdtText, 0);
                    }
                }
            };
            handler.postDelayed(runnable, 500);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_left) {
            this.updateFontSize();
        } else if (id == R.id.btn_right) {
            this.confirmEdit();
        }
    }

    protected void dismiss() {
        getActivity().finish();
    }
}
