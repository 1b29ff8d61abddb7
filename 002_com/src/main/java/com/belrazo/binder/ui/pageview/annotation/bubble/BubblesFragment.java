/*
 * Lets the user pick a text tag, voice tag or speech bubble, then hands off to the matching
 * editor. The BubbleTagData from the arguments is updated with the chosen drawable and index and
 * passed in a bundle to TagsEditFragment or BubblesEditFragment. This activity then finishes, and
 * the result-forwarding flag sends the editor's result back to whoever opened the picker. The
 * action bar, set up through getBarConfiguration, shows a title and a Cancel button.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

/**
 * Bubble fragment
 */
public class BubblesFragment extends Fragment implements View.OnClickListener, SimpleBarConfigurationFactory {
    /**
     * Read from the arguments in onCreate, which therefore requires arguments to be present;
     * onSelected modifies this same object before passing it on.
     */
    private BubbleTagData tagData;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagData = getArguments().getParcelable("BubbleTagData");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstancesState) {
        rootView = inflater.inflate(R.layout.fragment_bubble, container, false);
        // Sixteen choices are registered: five text tags, five voice tags and six bubbles, all
        // handled in onClick.
        rootView.findViewById(R.id.imgb_text_tag_text).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_good_tag_text).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_warning_tag_text).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_question_tag_text).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_like_tag_text).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_voice_tag_voice).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_good_tag_voice).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_warning_tag_voice).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_questions_tag_voice).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_like_tag_voice).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_bubble1).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_bubble2).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_bubble3).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_bubble4).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_bubble5).setOnClickListener(this);
        rootView.findViewById(R.id.imgb_bubble6).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_right_text) {
            dismiss();
        } else if (id == R.id.imgb_text_tag_text || id == R.id.imgb_good_tag_text || id == R.id
                .imgb_like_tag_text
                || id == R.id.imgb_warning_tag_text || id == R.id.imgb_question_tag_text) {
            // Text tags map to columns in a fixed order: plain 0, good 1, warning 2, question 3,
            // like 4; e.g. warning picks TEXT_TAG_RES_ARRAY[0][2].
            int resIndex = 0;
            if (id == R.id.imgb_good_tag_text) {
                resIndex = 1;
            } else if (id == R.id.imgb_warning_tag_text) {
                resIndex = 2;
            } else if (id == R.id.imgb_question_tag_text) {
                resIndex = 3;
            } else if (id == R.id.imgb_like_tag_text) {
                resIndex = 4;
            }
            onSelected(false, false, TagsEditFragment.TEXT_TAG_RES_ARRAY[0][resIndex], resIndex,
                    TagsEditFragment.class.getName());
        } else if (id == R.id.imgb_voice_tag_voice || id == R.id.imgb_good_tag_voice || id == R.id
                .imgb_like_tag_voice
                || id == R.id.imgb_warning_tag_voice || id == R.id.imgb_questions_tag_voice) {
            // Same order for voice tags, drawn from VOICE_TAG_RES_ARRAY, with isVoice set to true.
            int resIndex = 0;
            if (id == R.id.imgb_good_tag_voice) {
                resIndex = 1;
            } else if (id == R.id.imgb_warning_tag_voice) {
                resIndex = 2;
            } else if (id == R.id.imgb_questions_tag_voice) {
                resIndex = 3;
            } else if (id == R.id.imgb_like_tag_voice) {
                resIndex = 4;
            }
            onSelected(false, true, TagsEditFragment.VOICE_TAG_RES_ARRAY[0][resIndex], resIndex,
                    TagsEditFragment.class.getName());
        } else if (id == R.id.imgb_bubble1 || id == R.id.imgb_bubble2 || id == R.id.imgb_bubble3
                || id == R.id.imgb_bubble4 || id == R.id.imgb_bubble5 || id == R.id.imgb_bubble6) {
            // Bubble n maps to index n-1, matching BubblesEditFragment's columns; the no-audio
            // drawable is used because no voice note exists yet.
            int resIndex = 0;
            if (id == R.id.imgb_bubble2) {
                resIndex = 1;
            } else if (id == R.id.imgb_bubble3) {
                resIndex = 2;
            } else if (id == R.id.imgb_bubble4) {
                resIndex = 3;
            } else if (id == R.id.imgb_bubble5) {
                resIndex = 4;
            } else if (id == R.id.imgb_bubble6) {
                resIndex = 5;
            }
            onSelected(true, false, BubblesEditFragment.VOICE_BUBBLE_IMAGE_ARRAY[0][resIndex],
                    resIndex, BubblesEditFragment.class.getName());
        }
        // Runs for every click, whether or not an id matched, so every tap handled here closes the
        // picker.
        dismiss();
    }

    protected void dismiss() {
        getActivity().finish();
    }

    /**
     * Writes the choice into the shared tagData, then opens the editor named by tagName with
     * FLAG_ACTIVITY_FORWARD_RESULT, the platform flag that routes the opened activity's result to
     * this activity's caller. That way the result still arrives after this activity finishes.
     */
    protected void onSelected(boolean isBubble, boolean isVoice,
                              int resImgId, int resIndex, String tagName) {
        tagData.mIsVoice = isVoice;
        tagData.mResId = resImgId;
        tagData.mResIndex = resIndex;
        Bundle bundle = new Bundle();
        bundle.putParcelable("BubbleTagData", tagData);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), tagName, bundle,
                tagName, false, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getTargetRequestCode();
    }

    /**
     * The parameter is not consulted; the returned configuration calls setActionBar when the bar
     * is configured.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isLianHeActivity) {
        return new SimpleBarConfiguration() {

            @Override
            public void configure(ActionBarView actionBarView) {
                BubblesFragment.this.setActionBar(actionBarView);
            }
        };
    }

    /**
     * The right button shows Cancel and the left button is hidden.
     */
    protected void setActionBar(ActionBarView actionBarView) {
        actionBarView.setTitle(R.string.Bubbles_and_Tags);
        actionBarView.showRightButtonAsNormal(R.string.Cancel);
        actionBarView.hideLeftButton();
    }
}
