/*
 * Picker screen listing five text tags, five voice tags and six speech bubbles. Tapping one posts
 * a selection message (code 220) on the EventBus, opens the matching editor in a new stack
 * activity, then finishes this one. Text and voice tags open TagEditFragment, with a boolean
 * argument that marks the voice variant. Bubbles open BubbleEditFragment. Each editor gets the
 * tapped item's position as its starting index. The action bar's right button is Cancel, and it
 * only closes the picker.
 */
package com.belrazo.binder.pageview;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.annot.StyleChangeTracker;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

public class BubbleListFragment extends BaseFragment implements View.OnClickListener, ActionBarProvider {

    private final static String TAG = BubbleListFragment.class.getSimpleName();

    @Override
    public ActionBarConfig getActionBarConfig(boolean hasActionBarrifRoot) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionbar) {
                setupActionBar(actionbar);
            }
        };
    }

    protected void setupActionBar(ActionBarView actionbar) {
        actionbar.setTitle(R.string.Bubbles_and_Tags);
        // The right action bar button is Cancel and no left button is shown, so the only way out
        // without choosing is the right button.
        actionbar.showRightButtonAsNormal(R.string.Cancel);
        actionbar.hideLeftButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bubble, container, false);

        // Sixteen buttons share one click handler, and onClick tells them apart by view id.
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
        // Index 0 is the default, so the first button of each group, such as the plain text tag,
        // voice tag or bubble1, needs no branch of its own.
        int index = 0;
        int id = v.getId();
        // The Cancel button closes the picker here and again at the end of onClick. The second
        // call repeats the same finish request.
        if (id == R.id.btn_right_text) {
            closePanel();
        } else if (id == R.id.imgb_text_tag_text || id == R.id.imgb_good_tag_text || id == R.id.imgb_warning_tag_text
                || id == R.id.imgb_question_tag_text || id == R.id.imgb_like_tag_text) {
            if (id == R.id.imgb_good_tag_text) {
                index = 1;
            } else if (id == R.id.imgb_warning_tag_text) {
                index = 2;
            } else if (id == R.id.imgb_question_tag_text) {
                index = 3;
            } else if (id == R.id.imgb_like_tag_text) {
                index = 4;
            }
            // Selection is posted before the editor starts. For the warning text tag this sends
            // isBubble false, isVoice false, TEXT_TAG_ICONS[0][2] and index 2.
            sendSelection(false, false, TagEditFragment.TEXT_TAG_ICONS[0][index], index);
            Bundle bundle = new Bundle();
            // False here tells TagEditFragment to open as a text tag. The voice branch passes
            // true.
            bundle.putBoolean("@bubble_edit_fragment_type@", false);
            bundle.putInt("@bubble_init_item_index@", index);
            AppUtils.startStackActivityWithFragment(getActivity(), MXStackActivity.class, TagEditFragment.class, bundle);
        } else if (id == R.id.imgb_voice_tag_voice || id == R.id.imgb_good_tag_voice || id == R.id.imgb_warning_tag_voice
                || id == R.id.imgb_questions_tag_voice || id == R.id.imgb_like_tag_voice) {
            if (id == R.id.imgb_good_tag_voice) {
                index = 1;
            } else if (id == R.id.imgb_warning_tag_voice) {
                index = 2;
            } else if (id == R.id.imgb_questions_tag_voice) {
                index = 3;
            } else if (id == R.id.imgb_like_tag_voice) {
                index = 4;
            }
            sendSelection(false, true, TagEditFragment.VOICE_TAG_ICONS[0][index], index);
            Bundle bundle = new Bundle();
            bundle.putBoolean("@bubble_edit_fragment_type@", true);
            bundle.putInt("@bubble_init_item_index@", index);
            AppUtils.startStackActivityWithFragment(getActivity(), MXStackActivity.class, TagEditFragment.class, bundle);
        } else if (id == R.id.imgb_bubble1 || id == R.id.imgb_bubble2 || id == R.id.imgb_bubble3
                || id == R.id.imgb_bubble4 || id == R.id.imgb_bubble5 || id == R.id.imgb_bubble6) {
            if (id == R.id.imgb_bubble2) {
                index = 1;
            } else if (id == R.id.imgb_bubble3) {
                index = 2;
            } else if (id == R.id.imgb_bubble4) {
                index = 3;
            } else if (id == R.id.imgb_bubble5) {
                index = 4;
            } else if (id == R.id.imgb_bubble6) {
                index = 5;
            }
            // The posted drawable comes from row 0, the no-audio bubble, because a new bubble has
            // no clip yet.
            sendSelection(true, false, BubbleEditFragment.bubbleBackgrounds[0][index], index);
            Bundle bundle = new Bundle();
            bundle.putInt("@bubble_init_item_index@", index);
            // No type flag is passed because BubbleEditFragment does not read one.
            AppUtils.startStackActivityWithFragment(getActivity(), MXStackActivity.class, BubbleEditFragment.class, bundle);
        }

        // Every click, including ids that match no group, ends by finishing this picker activity.
        closePanel();
    }

    protected void closePanel() {
        ProgressHud.dismiss2();
        AppUtils.finishActivity(getActivity());
    }

    /**
     * Packs a choice into a StyleChangeTracker: filled holds the voice flag, width the drawable
     * resource id and height the item index. It then posts the tracker as arg1 of message 220.
     */
    protected void sendSelection(boolean isBubble, boolean isVoice, int raw, int which) {
        Message message = new Message(220);
        StyleChangeTracker t = new StyleChangeTracker(isBubble);
        t.filled = isVoice;
        t.width = raw;
        t.height = which;
        message.arg1 = t;
        EventBus.getInstance().post(message);
        Log.d(TAG, "onSelected isBubble=" + isBubble + " mIndex=" + which);
    }
}
