/*
 * Speech bubble editor: it takes a bubble style index, an optional voice clip path and starting
 * text from its arguments, then lets the user edit the text and record or replace the clip. It
 * snapshots the starting values into bubbleData in onCreate. On Done it builds a second tracker
 * from the current state, compares it with that snapshot and posts it on the EventBus as message
 * 221. Cancel posts message 223 instead. Both paths stop audio and finish the host activity, and
 * screen rotation is locked for the fragment's lifetime.
 */
package com.belrazo.binder.pageview;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.annot.StyleChangeTracker;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.pageview.annotation.bubble.AudioRecorderPanel;
import com.belrazo.binder.ui.pageview.annotation.bubble.ResizeLinearLayout;
import com.belrazo.binder.widget.ProgressHud;

public class BubbleEditFragment extends BaseAudioFragment implements android.view.View.OnClickListener {
    private final static String TAG = BubbleEditFragment.class.getSimpleName();
    /**
     * Snapshot of the values the editor opened with; onSave compares the edited tracker against
     * it.
     */
    StyleChangeTracker bubbleData = new StyleChangeTracker(true);
    private int bubbleIndex = 0;
    private String textContent = "";

    private EditText bubbleText;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private FrameLayout voiceTextLayout;
    private ResizeLinearLayout rootLayout;

    /**
     * Row 0 holds the backgrounds without audio and row 1 those with audio. The column is the
     * bubble index 0 to 5, so an index outside that range throws when the array is read.
     */
    public final static int[][] bubbleBackgrounds =
            {{R.drawable.speech_bubble_1_noaudio, R.drawable.speech_bubble_2_noaudio, R.drawable.speech_bubble_3_noaudio, R.drawable.speech_bubble_4_noaudio, R.drawable.speech_bubble_5_noaudio, R.drawable.speech_bubble_6_noaudio},
                    {R.drawable.speech_bubble_1, R.drawable.speech_bubble_2, R.drawable.speech_bubble_3, R.drawable.speech_bubble_4, R.drawable.speech_bubble_5, R.drawable.speech_bubble_6}};

    @Override
    protected int getTitleRes() {
        return R.string.Speech_Bubble;
    }

    @Override
    protected void hideTextPanel() {
        if (voiceTextLayout != null) {
            voiceTextLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showTextPanel() {
        if (voiceTextLayout != null) {
            voiceTextLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.lockOrientation(true, getActivity());

        // Without arguments, the editor starts at bubble 0 with empty text and no clip.
        if (getArguments() != null) {
            bubbleIndex = getArguments().getInt("@bubble_init_item_index@");
            recordPath = getArguments().getString("@bubble_voice_path@");
            textContent = getArguments().getString("@bubble_text_string@");
            // The tracker's fields hold bubble data here: filled marks a clip, height the bubble
            // index, fontName the text and colorKey the clip path.
            bubbleData.filled = (recordPath != null) ? true : false;
            bubbleData.height = bubbleIndex;
            if (textContent != null)
                bubbleData.fontName = new String(textContent);
            if (recordPath != null)
                bubbleData.colorKey = new String(recordPath);
        }
    }

    @Override
    public void onDestroy() {
        AndroidUtils.lockOrientation(false, getActivity());
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bubble_edit, container, false);

        rootLayout = (ResizeLinearLayout) rootView.findViewById(R.id.rll_root);
        // The resize listener drives the keyboard-based show and hide of the text panel inherited
        // from BaseAudioFragment.
        if (rootLayout != null)
            rootLayout.setOnResizeListener(this);
        voiceTextLayout = (FrameLayout) rootView.findViewById(R.id.fl_voice_text);
        bubbleText = (EditText) rootView.findViewById(R.id.edt_bubble_text);
        recordPanel = (AudioRecorderPanel) rootView.findViewById(R.id.audio_rec_panel);
        if (recordPanel != null) {
            recordPanel.setOnEventListener(this);
            recordPanel.setVisibility(View.VISIBLE);
        }
        bubbleText.setText(textContent);
        if (recordPath != null)
            loadRecordDuration();

        // The text font menu in this layout stays hidden on this screen.
        rootView.findViewById(R.id.ll_text_font_menu).setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        leftButton = (ImageButton) view.findViewById(R.id.btn_left);
        if (leftButton != null) {
            leftButton.setOnClickListener(this);
            // The left button starts selected.
            leftButton.setSelected(true);
        }
        rightButton = (ImageButton) view.findViewById(R.id.btn_right);
        if (rightButton != null)
            rightButton.setOnClickListener(this);

        if (recordPath != null)
            loadRecordDuration();
        if (textContent != null)
            bubbleText.setText(textContent);
        // The edit box always uses the no-audio background, even when a clip exists. The audio
        // variant is chosen only when saving.
        bubbleText.setBackgroundResource(bubbleBackgrounds[0][bubbleIndex]);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bubbleText != null) {
            bubbleText.requestFocus();
            // The keyboard is shown after a 500 ms delay, once the view has taken focus, instead
            // of immediately in onResume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showSoftKeyboard(getActivity(), bubbleText);
                }
            }, 500);
        }
    }

    /**
     * on view onclick
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clicks match the action bar text buttons: left is Cancel and right is Done, matching
        // setupActionBar.
        if (id == R.id.btn_left_text) {
            onCancel();
        } else if (id == R.id.btn_right_text) {
            onSave();
        }

    }

    private void onCancel() {
        stopPlayback();

        Message m = new Message(223);
        EventBus.getInstance().post(m);
        closeEditor();
    }

    /**
     * Playback and recording stop first, so the saved recordPath refers to a finished file.
     */
    private void onSave() {
        stopPlayback();

        StyleChangeTracker t = new StyleChangeTracker(true);
        t.colorKey = recordPath;
        t.filled = (recordPath != null) ? true : false;
        t.fontName = bubbleText.getText().toString();
        // The background row follows whether a clip exists: with a recording and bubble index 2
        // this picks bubbleBackgrounds[1][2], which is speech_bubble_3.
        t.width = bubbleBackgrounds[t.filled ? 1 : 0][bubbleIndex];
        t.height = bubbleIndex;
        // The new tracker is checked against the opening snapshot before it is posted.
        t.compareWith(bubbleData);
        Message m = new Message(221);
        m.arg1 = t;
        EventBus.getInstance().post(m);
        closeEditor();
    }

    protected void closeEditor() {
        ProgressHud.dismiss2();
        AppUtils.finishActivity(getActivity());
    }
}
