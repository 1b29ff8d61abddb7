/*
 * Edits a tag bubble, in text or voice mode as chosen by the fragment arguments. Screen
 * orientation stays locked from onCreate until onDestroy. A ViewPager offers five bubble styles,
 * and the two side buttons flip every style at once, after which the adapter recreates only the
 * pages whose side changed. Confirming packs the chosen style, side and text or recording into a
 * StyleChangeTracker and posts it as message 221, while cancelling posts message 223. Both paths
 * hide the input and finish the activity.
 */
package com.belrazo.binder.pageview;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.annot.StyleChangeTracker;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.ui.pageview.annotation.bubble.AudioRecorderPanel;
import com.belrazo.binder.ui.pageview.annotation.bubble.ResizeLinearLayout;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

public class TagEditFragment extends BaseAudioFragment implements View.OnClickListener{
    private static final String TAG7 = TagEditFragment.class.getSimpleName();
    /**
     * Set from the arguments. It picks the title, which input panel shows and which icon table is
     * used.
     */
    private boolean voiceMode = false;
    private TagPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageButton btnLeft;
    private ImageButton btnRight;
    private FrameLayout bubbleTypesLayout;
    private EditText textInput;
    private ResizeLinearLayout rootLayout;
    /**
     * Only filled in text mode, where it seeds the text field.
     */
    private String textResString;
    /**
     * Pager page shown first. ViewPager clamps values outside 0..4 to that range.
     */
    private int initialIndex = 0;
    /**
     * Chooses the icon table row: false selects row 0 and true selects row 1.
     */
    private boolean isFlipped = false;

    /**
     * Indexed as [isFlipped ? 1 : 0][page index]. Each row has five columns, one per pager page,
     * so any new style needs a column in both rows and in TEXT_TAG_ICONS.
     */
    public final static int[][] VOICE_TAG_ICONS = {
            {
                    R.drawable.voice_tag_voice, R.drawable.good_tag_voice,
                    R.drawable.warning_tag_voice, R.drawable.question_tag_voice,
                    R.drawable.like_tag_voice
            },
            {
                    R.drawable.voice_tag_voice_right, R.drawable.good_tag_voice_right,
                    R.drawable.warning_tag_voice_right, R.drawable.question_tag_voice_right,
                    R.drawable.like_tag_voice_right
            }
    };

    /**
     * Same shape and indexing as VOICE_TAG_ICONS, used whenever the fragment is not in voice mode.
     */
    public final static int[][] TEXT_TAG_ICONS = {
            {
                    R.drawable.text_tag_text, R.drawable.good_tag_text,
                    R.drawable.warning_tag_text, R.drawable.question_tag_text,
                    R.drawable.like_tag_text
            },
            {
                    R.drawable.text_tag_text_right, R.drawable.good_tag_text_right,
                    R.drawable.warning_tag_text_right, R.drawable.question_tag_text_right,
                    R.drawable.like_tag_text_right
            }
    };

    @Override
    protected int getTitleRes() {
        return voiceMode ? R.string.Voice_Tag : R.string.Text_Tag;
    }

    @Override
    protected void hideTextPanel() {
        // bubbleTypesLayout is only assigned in onCreateView, so calls before that do nothing.
        if(bubbleTypesLayout != null) {
            bubbleTypesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showTextPanel() {
        if(bubbleTypesLayout != null) {
            bubbleTypesLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked here and released in onDestroy, so the editor keeps one orientation for its whole
        // life.
        AndroidUtils.lockOrientation(true, this.getActivity());
        if (getArguments() != null) {
            // Missing keys fall back to Bundle defaults: false for the mode and flip, and 0 for
            // the index.
            voiceMode = getArguments().getBoolean("@bubble_edit_fragment_type@");
            initialIndex = getArguments().getInt("@bubble_init_item_index@");
            isFlipped = getArguments().getBoolean("@bubble_imge_flip@");
            // The same key carries either the recording path or the starting text, depending on
            // the mode.
            if(voiceMode) {
                recordPath = getArguments().getString("@bubble_res_string@");
            } else {
                textResString = getArguments().getString("@bubble_res_string@");
            }
        }
    }

    @Override
    public void onDestroy() {
        AndroidUtils.lockOrientation(false, this.getActivity());
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tag_edit, container, false);
        rootLayout = (ResizeLinearLayout) rootView.findViewById(R.id.rll_root);
        if (rootLayout != null) {
            rootLayout.setOnResizeListener(this);
        }
        bubbleTypesLayout = (FrameLayout)rootView.findViewById(R.id.fl_bubble_types);
        recordPanel = (AudioRecorderPanel)rootView.findViewById(R.id.audio_rec_panel);
        if(recordPanel != null) {
            recordPanel.setOnEventListener(this);
            // Voice mode shows the recorder panel and hides the text field, and text mode does the
            // reverse.
            recordPanel.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
        }
        viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        textInput = (EditText)rootView.findViewById(R.id.edt_tag_text);
        if(textInput != null && voiceMode) {
            textInput.setVisibility(View.GONE);
        }
        // Not null-checked, so the layout must contain this view.
        rootView.findViewById(R.id.ll_text_font_menu).setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnLeft = (ImageButton) view.findViewById(R.id.btn_left);
        if(btnLeft != null) {
            btnLeft.setOnClickListener(this);
            // The button selection matches the flip state of the TagItems built below.
            btnLeft.setSelected(!isFlipped);
        }
        btnRight = (ImageButton) view.findViewById(R.id.btn_right);
        if(btnRight != null) {
            btnRight.setOnClickListener(this);
            btnRight.setSelected(isFlipped);
        }
        // The five items use indices 0 to 4, matching the icon table columns and pager positions,
        // and all start on the same side.
        List<TagItem> items = new ArrayList<TagItem>();
        items.add(new TagItem(0, isFlipped));
        items.add(new TagItem(1, isFlipped));
        items.add(new TagItem(2, isFlipped));
        items.add(new TagItem(3, isFlipped));
        items.add(new TagItem(4, isFlipped));
        pagerAdapter = new TagPagerAdapter(getChildFragmentManager());
        pagerAdapter.setItems(items);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(initialIndex);
        if(voiceMode) {
            loadRecordDuration();
        } else if (textResString != null) {
            textInput.setText(textResString);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(textInput != null) {
            textInput.requestFocus();
            // Focus is requested at once, but the keyboard is asked for only 500 ms later through
            // a main-thread Handler.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showSoftKeyboard(getActivity(), textInput);
                }
            }, 500);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_text:
                cancelEdit();
                break;
            case R.id.btn_right_text:
                confirmEdit();
                break;
            // btn_left switches to flipped icons (row 1), and btn_right switches back to row 0.
            case R.id.btn_left:
                showFlippedBubbles();
                break;
            case R.id.btn_right:
                showNormalBubbles();
                break;
            default:
                break;

        }
    }

    private void cancelEdit() {
        dismissInput();
        stopPlayback();
        // Cancel posts message code 223 with no payload.
        Message msg = new Message(223);
        EventBus.getInstance().post(msg);
    }

    private void confirmEdit() {
        Message msg;
        // Without a recording, voice mode stays open and nothing is posted.
        if(voiceMode && recordPath == null) {
            Logger.warn(TAG7, "onDone, don't have voice");
            return;
        }
        dismissInput();
        stopPlayback();
        // The tracker's fields carry the tag. dashed holds the flip, filled holds the mode, height
        // holds the style index, width holds the drawable id, and fontName or colorKey holds the
        // text or recording path.
        StyleChangeTracker tracker = new StyleChangeTracker(false);
        // The pager must already have reported a primary page through setPrimaryItem, or this
        // reads null.
        int iconIndex = ((BubbleTypeFragment)pagerAdapter.getCurrentFragment()).getIndex();
        msg = new Message(221);
        tracker.dashed = isFlipped;
        tracker.filled = voiceMode;
        tracker.height = iconIndex;
        msg.arg3 = iconIndex;

        if(!voiceMode) {
            tracker.fontName = textInput.getText().toString();
            // For example, text mode, flipped, page 2 gives TEXT_TAG_ICONS[1][2].
            tracker.width = TEXT_TAG_ICONS[isFlipped ? 1 : 0][iconIndex];
        } else {
            tracker.width = VOICE_TAG_ICONS[isFlipped ? 1 : 0][iconIndex];
            tracker.colorKey = recordPath;
        }
        msg.arg1 = tracker;
        EventBus.getInstance().post(msg);
    }

    protected void dismissInput() {
        ProgressHud.dismiss2();
        AppUtils.hideSoftKeyboard(getActivity(), textInput);
        AppUtils.finishActivity(getActivity());
    }

    /**
     * Afterwards btnRight is the selected button, the same pairing onViewCreated sets up for a
     * flipped start.
     */
    private void showFlippedBubbles() {
        btnLeft.setSelected(false);
        btnRight.setSelected(true);
        setFlipped(true);
    }

    private void showNormalBubbles() {
        btnLeft.setSelected(true);
        btnRight.setSelected(false);
        setFlipped(false);
    }

    /**
     * Does nothing before onViewCreated has created the items. Otherwise every item takes the new
     * side, and refresh makes the pager call getItemPosition for each live page.
     */
    private void setFlipped(boolean flipped){
        if(pagerAdapter.getItems() == null) {
            return;
        }
        isFlipped = flipped;
        for(TagItem item : pagerAdapter.getItems()) {
            item.isLeft = isFlipped;
        }
        pagerAdapter.refresh();
    }

    /**
     * The items list is the same object that setFlipped changes in place, so refresh sees the new
     * sides without a new list.
     */
    public class TagPagerAdapter extends FragmentStatePagerAdapter {
        List<TagItem> items = null;
        Fragment currentFragment;

        public TagPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setItems(List<TagItem> items) {
            this.items = items;
        }

        public void refresh() {
            this.notifyDataSetChanged();
        }

        public List<TagItem> getItems() {
            return this.items;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the pager needs a new page, and it builds the fragment from the
            // item's current side.
            TagItem item = items.get(position);
            return createFragment(item.index, item.isLeft, voiceMode);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy the page and rebuild it through getItem.
            if (items == null)
                return POSITION_NONE;

            BubbleTypeFragment f = (BubbleTypeFragment) object;
            // This uses the fragment's index as a list position, which works because items holds
            // indices 0 to 4 in order. After a flip to true, a page showing isLeft false no longer
            // matches its item, so it is rebuilt with row 1 icons.
            TagItem item = items.get(f.getIndex());
            if(f.isLeftSide() != item.isLeft) {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Stores the page the pager reports as current, and confirmEdit reads it.
            currentFragment = (Fragment)object;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        /**
         * The argument keys must match the ones BubbleTypeFragment.readArguments reads.
         */
        public BubbleTypeFragment createFragment(int index, boolean isLeft, boolean voiceMode) {
            Logger.debug(TAG7, "newInstance mIndex=" + index + " mIsLeft=" + isLeft);
            BubbleTypeFragment f = new BubbleTypeFragment();
            Bundle args = new Bundle();
            args.putBoolean("BUBBLE_TYPE_IS_LEFT", isLeft);
            args.putInt("BUBBLE_TYPE_INDEX", index);
            args.putBoolean("FRAGMENT_TYPE", voiceMode);
            f.setArguments(args);
            return f;
        }
    }

    /**
     * One pager page: index is the icon column, and isLeft is the flip state, where true selects
     * row 1.
     */
    private class TagItem {
        public int index;
        public boolean isLeft;
        public TagItem(int index, boolean isLeft) {
            this.index = index;
            this.isLeft = isLeft;
        }
    }

    /**
     * Static and public, so the framework can recreate it by itself. Its whole state comes back
     * from its arguments.
     */
    public static class BubbleTypeFragment extends Fragment {
        private boolean isLeft;
        private int index;
        private boolean isVoiceType;
        private ImageView bubbleImage = null;

        public boolean isLeftSide() {
            return isLeft;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Without arguments, the fields keep their defaults of index 0, not flipped and text type.
         */
        private void readArguments() {
            Bundle args = getArguments();
            if (args == null) {
                return;
            }
            index = args.getInt("BUBBLE_TYPE_INDEX");
            isLeft = args.getBoolean("BUBBLE_TYPE_IS_LEFT");
            isVoiceType = args.getBoolean("FRAGMENT_TYPE");
        }

        private void applyBubbleImage(int mIndex, boolean mIsLeft) {
            // The voice icon is the default and is replaced by the text icon when this page is not
            // a voice page. mIsLeft selects the row.
            int resourceId = VOICE_TAG_ICONS[mIsLeft ? 1 : 0][mIndex];
            if(!isVoiceType)
                resourceId = TEXT_TAG_ICONS[mIsLeft ? 1 : 0][mIndex];
            bubbleImage.setImageResource(resourceId);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare ImageView is created and the container is not used.
            ImageView view = new ImageView(getActivity());
            bubbleImage = view;
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Arguments are read only once the image view exists, because applyBubbleImage writes
            // straight into it.
            if (bubbleImage != null) {
                readArguments();
                applyBubbleImage(index, isLeft);
            }
        }
    }
}
