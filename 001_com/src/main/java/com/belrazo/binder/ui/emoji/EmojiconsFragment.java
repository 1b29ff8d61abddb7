/*
 * Builds a paged emoji picker. Each of five emoji types is sliced into pages of up to 32 emojis,
 * each page shown by an EmojiconGridFragment, and all pages are chained into one ViewPager.
 * mTabsIndex records the first page of each type. Category tabs use it to jump, onPageSelected
 * uses it to highlight a tab, and the pager adapter uses it for per-category indicator count and
 * offset. Static helpers insert an emoji at an EditText's selection and send a delete key, and
 * RepeatListener repeats a click while a view is held. onCreate must read useSystemDefaults before
 * onCreateView builds the pages.
 */
package com.belrazo.binder.ui.emoji;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.CustomViewPager;
import com.belrazo.binder.ui.widget.EmojIconPageIndicator;
import com.belrazo.binder.ui.widget.EmojIconPagerAdapter;

import io.github.rockerhieu.emojicon.EmojiconRecents;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

/**
 * Emojicon fragment
 * Displaying Emojicons in ViewPager
 */
public class EmojiconsFragment extends Fragment implements ViewPager.OnPageChangeListener, EmojiconRecents {

    private CustomViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private EmojIconPageIndicator pageIndicator;
    private boolean useSystemDefaults = false;

    //view pager的各个tab分类的Index,从哪里开始计数
    protected int [] mTabsIndex = new int [5];
    //每个tab各有多少个
    private int peopleCount = 0;
    /**
     * These counts, like peopleCount, are numbers of pages, not emojis; they stay 0 when a type
     * has no emojis.
     */
    private int natureCount = 0;
    private int objectsCount = 0;
    private int placesCount = 0;
    private int symbolsCount = 0;

    public static EmojiconsFragment newInstance(boolean useSystemDefault) {
        EmojiconsFragment emojiconsFragment = new EmojiconsFragment();
        Bundle args = new Bundle();
        args.putBoolean("useSystemDefaults", useSystemDefault);
        emojiconsFragment.setArguments(args);
        return emojiconsFragment;
    }

    /**
     * Index of the highlighted tab, 0 to 4; -1 means no tab has been highlighted yet.
     */
    private int selectedIndex = -1;

    private View[] tabViews;

    /**
     * Emoji每一个Page展示的数量，默认8个一排，4排
     */
    public static final int EMOJI_NUM_PER_PAGE = 32;

    /**
     * Slot count of each grid; it equals the page size, so a full page fills every slot.
     */
    public static final int VALID_EMOJI_NUM = 32;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emojicons, container, false);
        viewPager = (CustomViewPager)view.findViewById(R.id.emojis_pager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAutoAdjust(true);
        pageIndicator = (EmojIconPageIndicator)view.findViewById(R.id.pagerIndicator);

        /**
         *需要一个Fragment List把每个page的内容都要显示
         */
        List<EmojiconGridFragment> fragments = new ArrayList<EmojiconGridFragment>();
        // createFragmentList returns null for a type with no emojis; that category then adds no
        // pages and its count stays 0.
        List<EmojiconGridFragment> lisFragment = null;

        // emoji types 1..5: people, nature, objects, places, symbols
        lisFragment = createFragmentList(1);
        if(lisFragment != null) {
            peopleCount = lisFragment.size();
            fragments.addAll(lisFragment);
        }
        lisFragment = createFragmentList(2);
        if(lisFragment != null) {
            natureCount = lisFragment.size();
            fragments.addAll(lisFragment);
        }
        lisFragment = createFragmentList(3);
        if(lisFragment != null) {
            objectsCount = lisFragment.size();
            fragments.addAll(lisFragment);
        }
        lisFragment = createFragmentList(4);
        if(lisFragment != null) {
            placesCount = lisFragment.size();
            fragments.addAll(lisFragment);
        }
        lisFragment = createFragmentList(5);
        if(lisFragment != null) {
            symbolsCount = lisFragment.size();
            fragments.addAll(lisFragment);
        }

        // The order in which pages were added to the list defines their pager positions.
        pagerAdapter = new EmojiconPagerAdapter(getFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        //显示的默认内容
        tabViews = new View[5];

        tabViews[0] = view.findViewById(R.id.emojis_tab_1_people);
        mTabsIndex[0] = 0;

        tabViews[1] = view.findViewById(R.id.emojis_tab_2_nature);
        mTabsIndex[1] = peopleCount;

        tabViews[2] = view.findViewById(R.id.emojis_tab_3_objects);
        // Each start is a running sum of the earlier categories' page counts. For example, with
        // people 3, nature 2, objects 4 and places 1 the starts are 0, 3, 5, 9, 10. symbolsCount
        // is not needed, because the last category runs to the end.
        mTabsIndex[2] = mTabsIndex[1] + natureCount;

        tabViews[3] = view.findViewById(R.id.emojis_tab_4_cars);
        mTabsIndex[3] = mTabsIndex[2] + objectsCount;

        tabViews[4] = view.findViewById(R.id.emojis_tab_5_punctuation);
        mTabsIndex[4] = mTabsIndex[3] + placesCount;

        for (int i = 0; i < tabViews.length; ++i){
            // A final copy of the loop index is captured so each tab jumps to its own category
            // start.
            final int position = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(mTabsIndex[position]);
                }
            });
        }

        View backspace = view.findViewById(R.id.emojis_tab_6_backspace);

        // The backspace view is optional in the layout; without it only the grid's delete cells
        // send backspace.
        if (backspace != null) {
            backspace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backspaceListener != null) {
                        backspaceListener.onEmojiconBackspaceClicked(v);
                    }
                }
            });
        }

        pageIndicator.setViewPager(viewPager);

        // Calls onPageSelected directly so the first tab is highlighted when the view is created.
        int position = 0;
        if(position == 0)
            onPageSelected(position);
        else
            viewPager.setCurrentItem(position, false);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Unlike the grid fragment, a missing backspace listener is allowed here; tab backspace
        // clicks are then ignored.
        if (getActivity() instanceof OnEmojiconBackspaceClickedListener) {
            backspaceListener = (OnEmojiconBackspaceClickedListener) getActivity();
        } else if (getParentFragment() instanceof OnEmojiconBackspaceClickedListener) {
            //Fallback to parent fragment
            backspaceListener = (OnEmojiconBackspaceClickedListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        backspaceListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (viewPager!=null) {
            viewPager.removeOnPageChangeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Inserts the emoji at the current selection of the edit text.
     * @param editText
     * @param emojicon
     */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        // A negative start means there is no cursor, so the emoji is appended. min and max handle
        // a reversed selection; for example, start 7 and end 3 replaces characters 3 to 7.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
        }
    }

    public void addRecentEmoji(Context context, Emojicon emojicon) {
    }

    public static void backspace(EditText editText) {
        // Action 0 is ACTION_DOWN, so only a key-down for DEL is dispatched to the EditText.
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        editText.dispatchKeyEvent(event);
    }

    /**
     * Interface for listening backspace click events
     *
     */
    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        if (selectedIndex == position) { return; }
        int page = 0;
        // Maps a pager position to a category using half-open ranges. With starts 0, 3, 5, 9, 10,
        // position 6 maps to category 2. An empty category has equal bounds and matches nothing,
        // and anything at or past the last start is category 4.
        if(position >= mTabsIndex[0] && position < mTabsIndex[1])
            page = 0;
        else if(position >= mTabsIndex[1] && position < mTabsIndex[2])
            page = 1;
        else if(position >= mTabsIndex[2] && position < mTabsIndex[3])
            page = 2;
        else if(position >= mTabsIndex[3] && position < mTabsIndex[4])
            page = 3;
        else
            page = 4;

        switch (page) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // The range check skips the initial -1, so the first call clears nothing and only
                // highlights.
                if (selectedIndex >= 0 && selectedIndex < tabViews.length) {
                    tabViews[selectedIndex].setSelected(false);
                }

                tabViews[page].setSelected(true);
                selectedIndex = page;
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 用于创造fragment list
     * @param type
     * @return
     */
    private List<EmojiconGridFragment> createFragmentList(int type){
        Emojicon[] customerEmojis = Emojicon.getEmojicons(type);
        if(customerEmojis.length <= 0)
            return null;
        List<EmojiconGridFragment> list = new ArrayList<EmojiconGridFragment>();
        // Ceiling division: for example, 70 emojis give 70/32 = 2 with remainder 6, so 3 pages.
        int pages = customerEmojis.length / EMOJI_NUM_PER_PAGE;
        if( customerEmojis.length % EMOJI_NUM_PER_PAGE != 0 )
            pages++;

        int cpyIndex = 0;

        for( int i = 0; i < pages ; i++) {
            int cpyNum = 0;
            // Only the last page can be short; 70 emojis are split as 32, 32 and 6.
            if( customerEmojis.length - cpyIndex < EMOJI_NUM_PER_PAGE )
                cpyNum = customerEmojis.length - cpyIndex;
            else
                cpyNum = EMOJI_NUM_PER_PAGE;

            Emojicon[] pageEmojis = new Emojicon[cpyNum];
            System.arraycopy(customerEmojis, cpyIndex, pageEmojis, 0, cpyNum);
            // Type 0 makes the grid display exactly this slice.
            list.add(EmojiconGridFragment.newInstance(0, pageEmojis, this, useSystemDefaults));
            cpyIndex += EMOJI_NUM_PER_PAGE;
            if( cpyIndex > customerEmojis.length)
                break;
        }
        return list;
    }

    public static class RepeatListener implements View.OnTouchListener {

        /**
         * Posted runnables use the touched view as their token, so
         * removeCallbacksAndMessages(touchedView) cancels only this listener's pending repeats.
         */
        private Handler handler = new Handler();

        private int initialInterval;
        private final int normalInterval;
        private final View.OnClickListener clickListener;
        private View touchedView;
        /**
         * Each run reposts itself normalInterval later and then fires a click. It stops once
         * touchedView is null.
         */
        private Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                if (touchedView == null) {
                    return;
                }
                // Clears any queued repeat before reposting, so at most one repeat stays pending.
                handler.removeCallbacksAndMessages(touchedView);
                handler.postAtTime(this, touchedView, SystemClock.uptimeMillis() + normalInterval);
                clickListener.onClick(touchedView);
            }
        };

        public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
            if (clickListener == null) {
                throw new IllegalArgumentException("null runnable");
            }
            // Zero intervals are accepted and repeat as fast as the handler allows.
            if (initialInterval < 0 || normalInterval < 0) {
                throw new IllegalArgumentException("negative interval");
            }
            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchedView = view;
                    handler.removeCallbacks(handlerRunnable);
                    // The first click fires immediately, the first repeat after initialInterval,
                    // and later ones every normalInterval. For example, with 400 and 100, clicks
                    // fire at 0, 400, 500 and 600 ms until release.
                    handler.postAtTime(handlerRunnable, touchedView, SystemClock.uptimeMillis() + initialInterval);
                    clickListener.onClick(view);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // Release, cancel or outside removes pending repeats. Nulling the view makes a
                    // run that is already executing return early.
                    handler.removeCallbacksAndMessages(touchedView);
                    touchedView = null;
                    return true;
            }
            // Other actions, such as moves, are not consumed.
            return false;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateView, because createFragmentList passes the flag into every
        // page.
        Bundle args = getArguments();
        if (args != null) {
            useSystemDefaults = args.getBoolean("useSystemDefaults");
        } else {
            useSystemDefaults = false;
        }
    }

    /**
     * Serves the page list built in onCreateView and answers indicator queries from the category
     * starts in mTabsIndex.
     */
    private class EmojiconPagerAdapter extends FragmentStatePagerAdapter implements EmojIconPagerAdapter {
        private List<EmojiconGridFragment> fragments;

        public EmojiconPagerAdapter(FragmentManager fm, List<EmojiconGridFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getIconResId(int index) {
            // Every page uses the same indicator icon.
            return R.drawable.selector_emoji_icon_indicator;
        }

        /**
         * Returns the page count of the category that contains index. With starts 0, 3, 5, 9, 10,
         * index 6 returns objectsCount, which is 4.
         */
        @Override
        public int getIndicatorCount(int index) {
            int count = 0;
            if(index >= mTabsIndex[0] && index < mTabsIndex[1] )
                count = peopleCount;
            else if(index >= mTabsIndex[1] && index < mTabsIndex[2] )
                count = natureCount;
            else if(index >= mTabsIndex[2] && index < mTabsIndex[3] )
                count = objectsCount;
            else if(index >= mTabsIndex[3] && index < mTabsIndex[4] )
                count = placesCount;
            else
                count = symbolsCount;

            return count;
        }

        /**
         * Returns the first page of the category that contains index, so index minus offset is the
         * page's place within its category; for example, 6 minus 5 gives 1.
         */
        @Override
        public int getOffset(int index) {
            int newOffset = 0;
            if(index >= mTabsIndex[0] && index < mTabsIndex[1] )
                newOffset = mTabsIndex[0];
            else if(index >= mTabsIndex[1] && index < mTabsIndex[2] )
                newOffset = mTabsIndex[1];
            else if(index >= mTabsIndex[2] && index < mTabsIndex[3] )
                newOffset = mTabsIndex[2];
            else if(index >= mTabsIndex[3] && index < mTabsIndex[4] )
                newOffset = mTabsIndex[3];
            else
                newOffset = mTabsIndex[4];
            return newOffset;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
