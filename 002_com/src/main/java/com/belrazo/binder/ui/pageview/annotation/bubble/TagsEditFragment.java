/*
 * Edits one tag bubble annotation, in text or voice mode, as chosen by the BubbleTagData passed in
 * the fragment arguments. onCreate unpacks that data, the view callbacks build a ViewPager of five
 * bubble-type pages, and the two direction buttons switch every page between the unsuffixed and
 * the "_right" drawables by rewriting a shared item list and refreshing the adapter. isFlip is
 * kept as the inverse of every item's isLeft. On submit, the pager's primary page gives the type
 * index, which with isFlip picks a drawable from the matching table, and a new BubbleTagData goes
 * back with RESULT_OK before the host activity finishes.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.widget.OutlinedEditText;
import com.belrazo.binder.ui.pageview.annotation.widget.TextStyleSelectView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TagsEditFragment extends AbsVoiceEditFragment implements View.OnClickListener {

    private boolean isVoice = false;
    /**
     * Bubble type column that onViewCreated restores into the pager; submitTag reads the pager's
     * current page instead of this field.
     */
    private int resIndex = 0;
    /**
     * True selects row 1 (the "_right" drawables) of both resource tables; setAllItemsLeft keeps
     * it equal to the inverse of every item's isLeft.
     */
    private boolean isFlip = false;
    private String textString;

    private View rootView;
    private ResizeLinearLayout rootLayout;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private FrameLayout bubbleTypesContainer;
    private ViewPager pager;
    private BubbleTypesPagerAdapter pagerAdapter;

    /**
     * Row 0 holds the unsuffixed drawables and row 1 the "_right" ones; the five columns list the
     * bubble types in the same order as TEXT_TAG_RES_ARRAY, so one type index addresses either
     * table.
     */
    public static final int[][] VOICE_TAG_RES_ARRAY = {
            new int[] { R.drawable.voice_tag_voice, R.drawable.good_tag_voice, R.drawable.warning_tag_voice, R.drawable.question_tag_voice,
                    R.drawable.like_tag_voice },
            new int[] { R.drawable.voice_tag_voice_right, R.drawable.good_tag_voice_right, R.drawable.warning_tag_voice_right, R.drawable.question_tag_voice_right,
                    R.drawable.like_tag_voice_right }
    };

    public static final int[][] TEXT_TAG_RES_ARRAY = {
            new int[] { R.drawable.text_tag_text, R.drawable.good_tag_text, R.drawable.warning_tag_text, R.drawable.question_tag_text,
                    R.drawable.like_tag_text },
            new int[] { R.drawable.text_tag_text_right, R.drawable.good_tag_text_right, R.drawable.warning_tag_text_right, R.drawable.question_tag_text_right,
                    R.drawable.like_tag_text_right }
    };

    private static final String TAG4 = TagsEditFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: text mode, type 0, not flipped.
        if (getArguments() != null) {
            mBubbleTagData = (BubbleTagData) getArguments().getParcelable("BubbleTagData");
            isVoice = mBubbleTagData.mIsVoice;
            resIndex = mBubbleTagData.mResIndex;
            isFlip = mBubbleTagData.mIsFlip;
            // Only the payload for the current mode is restored: the recorded file path for voice,
            // the text for text.
            if (isVoice)
                mAudioFilePath = mBubbleTagData.mVoicePath;
            else
                textString = mBubbleTagData.mTextString;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tag_edit, container, false);
        rootLayout = ( ResizeLinearLayout ) rootView.findViewById(R.id.rll_root);
        if (rootLayout != null)
            rootLayout.setOnResizeListener(this);
        bubbleTypesContainer = ( FrameLayout ) rootView.findViewById(R.id.fl_bubble_types);
        mAudioRecPanel = ( AudioRecorderPanel ) rootView.findViewById(R.id.audio_rec_panel);
        if (mAudioRecPanel != null) {
            mAudioRecPanel.setOnEventListener(this);
            // The recorder panel is shown only in voice mode, and the edit box below is hidden in
            // that mode.
            mAudioRecPanel.setVisibility(isVoice ? View.VISIBLE : View.GONE);
        }
        pager = ( ViewPager ) rootView.findViewById(R.id.pager);
        mEdtText = ( OutlinedEditText ) rootView.findViewById(R.id.edt_tag_text);
        if (mEdtText != null) {
            if (isVoice)
                mEdtText.setVisibility(View.GONE);
        }
        mTextPanel = ( TextStyleSelectView ) rootView.findViewById(R.id.textPanel);
        mTextPanel.setListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        leftButton = ( ImageButton ) view.findViewById(R.id.btn_left);
        if (leftButton != null) {
            leftButton.setOnClickListener(this);
            // Left starts selected; the selectLeftTab or selectRightTab call further down sets the
            // real state.
            leftButton.setSelected(true);
        }
        rightButton = ( ImageButton ) view.findViewById(R.id.btn_right);
        if (rightButton != null)
            rightButton.setOnClickListener(this);

        // One item per type in column order 0..4, so each item's typeIndex equals its pager
        // position; getItemPosition relies on that match.
        List<BubbleTypeItem> items = new ArrayList<BubbleTypeItem>();
        items.add(new BubbleTypeItem(0, false));
        items.add(new BubbleTypeItem(1, false));
        items.add(new BubbleTypeItem(2, false));
        items.add(new BubbleTypeItem(3, false));
        items.add(new BubbleTypeItem(4, false));

        pagerAdapter = new BubbleTypesPagerAdapter(getFragmentManager());
        pagerAdapter.setItems(items);
        pager.setAdapter(pagerAdapter);
        // Opens on the previously chosen type, so resIndex must lie in 0..4.
        pager.setCurrentItem(resIndex);

        // Items start with isLeft false; selectLeftTab keeps that and leaves isFlip true, while
        // selectRightTab sets them true and clears isFlip.
        if (isFlip)
            selectLeftTab();
        else
            selectRightTab();

        if (isVoice) {
            initAudioStatus();
        } else {
            if (textString != null)
                mEdtText.setText(textString);
        }

        refreshUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mEdtText != null) {
            mEdtText.requestFocus();
            // Shows the keyboard after 500 ms; the runnable returns early when the fragment is no
            // longer attached to an activity by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null)
                        return;
                    InputMethodManager imm = ( InputMethodManager ) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEdtText, 0);
                }
            }, 500);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // btn_left calls selectRightTab, which clears the flip (row 0 drawables), and btn_right
        // calls selectLeftTab, which sets it (row 1).
        if (id == R.id.btn_left_text)
            cancelEdit();
        else if (id == R.id.btn_right_text)
            submitTag();
        else if (id == R.id.btn_left)
            selectRightTab();
        else if (id == R.id.btn_right)
            selectLeftTab();
    }

    protected void dismiss() {
        // Ends the whole edit screen; only submitTag sets a result before this.
        getActivity().finish();
    }

    /**
     * Per-page state shared by the adapter and setAllItemsLeft; isLeft true selects row 0 of the
     * resource tables.
     */
    private class BubbleTypeItem {
        public boolean isLeft;
        public int typeIndex;

        public BubbleTypeItem(int index, boolean isLeft) {
            typeIndex = index;
            this.isLeft = isLeft;
        }
    }

    @Override
    protected int getTitle() {
        if (!isVoice)
            return R.string.Text_Tag;
        return R.string.Voice_Tag;
    }

    private void cancelEdit() {
        // No result is set here, so the caller receives none from this path; the audio player is
        // released after finish is requested.
        dismiss();
        releaseAudioPlayer();
    }

    private void submitTag() {
        // A voice tag cannot be submitted until a recording path exists; the screen stays open and
        // nothing is returned.
        if (isVoice && mAudioFilePath == null) {
            Log.w(TAG4, "onTextEditDone, don't have voice");
            return;
        }

        releaseAudioPlayer();

        BubbleTagData bubbleData = new BubbleTagData(false);
        // The type comes from the page the adapter last recorded as primary, not from resIndex, so
        // swiping changes the submitted type.
        int index = ( ( MXBubbleTypeFragment ) pagerAdapter.getPrimaryItem() ).getTypeIndex();
        bubbleData.mIsFlip = isFlip;
        bubbleData.mIsVoice = isVoice;
        bubbleData.mResIndex = index;

        // Text style fields are copied from mBubbleTagData into the new result object.
        bubbleData.mIsFontBold = mBubbleTagData.mIsFontBold;
        bubbleData.mIsFontItalic = mBubbleTagData.mIsFontItalic;
        bubbleData.mFontSize = mBubbleTagData.mFontSize;
        bubbleData.mFontColor = mBubbleTagData.mFontColor;
        bubbleData.mOutlineColor = mBubbleTagData.mOutlineColor;
        bubbleData.mFontName = mBubbleTagData.mFontName;
        bubbleData.mAlign = mBubbleTagData.mAlign;

        if (!isVoice) {
            String newText = mEdtText.getText().toString();
            bubbleData.mTextString = newText;
            // Example: isFlip true and index 2 give TEXT_TAG_RES_ARRAY[1][2], which is
            // warning_tag_text_right.
            bubbleData.mResId = TEXT_TAG_RES_ARRAY[isFlip ? 1 : 0][index];
        } else {
            bubbleData.mResId = VOICE_TAG_RES_ARRAY[isFlip ? 1 : 0][index];
            bubbleData.mVoicePath = mAudioFilePath;
        }
        // The result uses the same "BubbleTagData" key that onCreate reads from the arguments.
        Intent intent = new Intent();
        intent.putExtra("BubbleTagData", bubbleData);
        getActivity().setResult(Activity.RESULT_OK, intent);
        dismiss();
    }

    private void selectRightTab() {
        // Clears the flip so every page and the submitted drawable use row 0.
        leftButton.setSelected(false);
        rightButton.setSelected(true);
        setAllItemsLeft(true);
    }

    private void selectLeftTab() {
        // Sets the flip so every page and the submitted drawable use row 1.
        leftButton.setSelected(true);
        rightButton.setSelected(false);
        setAllItemsLeft(false);
    }

    private void setAllItemsLeft(boolean isLeft) {
        // Before the adapter has items nothing changes, not even isFlip.
        if (pagerAdapter.getItems() == null)
            return;
        isFlip = !isLeft;
        for (BubbleTypeItem item : pagerAdapter.getItems()) {
            item.isLeft = isLeft;
        }
        // notifyDataSetChanged makes the pager call getItemPosition for each live page; pages
        // whose direction no longer matches are rebuilt through getItem.
        pagerAdapter.updateItems();
    }

    @Override
    protected void onKeyboardShown() {
        // While the keyboard is up the style panel replaces the bubble-type chooser;
        // onKeyBoardHidden swaps them back.
        mTextPanel.setVisibility(View.VISIBLE);
        if (bubbleTypesContainer != null)
            bubbleTypesContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onKeyBoardHidden() {
        mTextPanel.setVisibility(View.GONE);
        if (bubbleTypesContainer != null)
            bubbleTypesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows one bubble drawable as a bare ImageView; type, direction and mode come only from the
     * arguments set by newFragment, so a page recreated by the pager shows the same image.
     */
    public static class MXBubbleTypeFragment extends Fragment {

        private ImageView imageView = null;

        private int typeIndex;
        private boolean isLeft;
        private boolean isVoiceType;

        private void readArguments() {
            Bundle args = getArguments();
            if (args == null)
                return;
            typeIndex = args.getInt("BUBBLE_TYPE_INDEX");
            isLeft = args.getBoolean("BUBBLE_TYPE_IS_LEFT");
            // Missing keys read as 0 or false, giving type 0, the "_right" row and the text table.
            isVoiceType = args.getBoolean("FRAGMENT_TYPE");
        }

        private void setBubbleImage(int index, boolean isLeft) {
            // isLeft true picks row 0; the voice table is the default and is replaced for text
            // pages. Example: index 4, isLeft false, text mode give TEXT_TAG_RES_ARRAY[1][4],
            // like_tag_text_right.
            int idx = isLeft ? 0 : 1;
            int resId = VOICE_TAG_RES_ARRAY[idx][index];
            if (!isVoiceType)
                resId = TEXT_TAG_RES_ARRAY[idx][index];
            imageView.setImageResource(resId);
        }

        public boolean isLeft() {
            return isLeft;
        }

        public int getTypeIndex() {
            return typeIndex;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            imageView = new ImageView(getActivity());
            return imageView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Arguments are read only after the view exists, and then the image is set from them.
            if (imageView != null) {
                readArguments();
                setBubbleImage(typeIndex, isLeft);
            }
        }
    }

    /**
     * Pages are built on demand from the shared item list and replaced when their direction
     * becomes stale.
     */
    public class BubbleTypesPagerAdapter extends FragmentStatePagerAdapter {

        List<BubbleTypeItem> items = null;
        /**
         * Last page passed to setPrimaryItem; submitTag reads it to find the chosen type.
         */
        Fragment primaryItem;

        public BubbleTypesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setItems(List<BubbleTypeItem> items) {
            this.items = items;
        }

        public void updateItems() {
            this.notifyDataSetChanged();
        }

        public List<BubbleTypeItem> getItems() {
            return items;
        }

        @Override
        public Fragment getItem(int position) {
            BubbleTypeItem item = items.get(position);
            // Passes the outer fragment's isVoice, so every page draws from the same table.
            return newFragment(item.typeIndex, item.isLeft, isVoice);
        }

        @Override
        public int getItemPosition(Object object) {
            if (items == null)
                return POSITION_NONE;
            MXBubbleTypeFragment fragment = ( MXBubbleTypeFragment ) object;
            // The page's typeIndex is used as a list position, which holds because items are in
            // type order; a page whose direction differs from its item gets POSITION_NONE and is
            // replaced, and any other page is kept.
            BubbleTypeItem item = items.get(fragment.getTypeIndex());
            if (fragment.isLeft() != item.isLeft) {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            // With no list the pager has no pages.
            if (items == null)
                return 0;
            return items.size();
        }

        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page that the pager reports as primary; submitTag reads it through
            // getPrimaryItem.
            primaryItem = ( Fragment ) object;
        }

        public Fragment getPrimaryItem() {
            return primaryItem;
        }

        /**
         * The isVoice parameter shadows the outer field; the argument keys must match those read
         * in readArguments.
         */
        public MXBubbleTypeFragment newFragment(int index, boolean left, boolean isVoice) {
            Log.d(TAG4, "newInstance mIndex=" + index + " mIsLeft=" + left);

            MXBubbleTypeFragment fragment = new MXBubbleTypeFragment();
            Bundle args = new Bundle();
            args.putBoolean("BUBBLE_TYPE_IS_LEFT", left);
            args.putInt("BUBBLE_TYPE_INDEX", index);
            args.putBoolean("FRAGMENT_TYPE", isVoice);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
