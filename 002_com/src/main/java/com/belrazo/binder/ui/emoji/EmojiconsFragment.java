/*
 * Builds a paged emoji picker. Each of the five category types (1 to 5) is split into grid pages
 * of up to 32 emojicons, and all pages go into one pager, while five tab views jump to each
 * category's first page. mTabsIndex holds those start pages as running sums of the category page
 * counts. Both onPageSelected and the pager adapter's indicator methods map a page back to its
 * category through these ranges. The backspace tab forwards clicks to a listener found in
 * onAttach, static helpers edit an EditText, and RepeatListener repeats a click while a view is
 * held down.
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
import io.github.rockerhieu.emojicon.EmojiconRecents;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import com.belrazo.binder.ui.widget.CustomViewPager;
import com.belrazo.binder.ui.widget.EmojIconPageIndicator;
import com.belrazo.binder.ui.widget.EmojIconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class EmojiconsFragment extends Fragment implements ViewPager.OnPageChangeListener, EmojiconRecents {
    private CustomViewPager viewPager;
    private EmojIconPageIndicator pageIndicator;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private View[] tabViews;
    /**
     * Both sizes are 32. createGridFragments copies EMOJI_NUM_PER_PAGE items per page but counts
     * pages and steps its copy index by VALID_EMOJI_NUM, so changing one without the other changes
     * how pages are sliced.
     */
    public static final int EMOJI_NUM_PER_PAGE = 32;
    public static final int VALID_EMOJI_NUM = 32;

    private boolean useSystemDefaults = false;
    /**
     * Each count stays 0 when its category has no emojicons, which makes that category's page
     * range empty.
     */
    private int peopleCount = 0, natureCount = 0, objectsCount = 0, placesCount = 0, symbolsCount = 0;
    /**
     * First pager index of each category, in tab order: people, nature, objects, places, symbols.
     */
    protected int[] mTabsIndex = new int[5];

    private PagerAdapter pagerAdapter;
    /**
     * -1 means no tab has been highlighted yet, so the first onPageSelected call has nothing to
     * deselect.
     */
    private int currentTab = -1;

    public static interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public EmojiconsFragment() {
        // Required empty public constructor
    }

    /**
     * The flag travels in the arguments bundle so that a fragment recreated by the system reads it
     * back in onCreate.
     */
    public static EmojiconsFragment newInstance(boolean useSystemDefault) {
        EmojiconsFragment fragment = new EmojiconsFragment();
        Bundle args = new Bundle();
        args.putBoolean("useSystemDefaults", useSystemDefault);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emojicons, container, false);
        viewPager = (CustomViewPager) view.findViewById(R.id.emojis_pager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAutoAdjust(true);
        pageIndicator = (EmojIconPageIndicator) view.findViewById(R.id.pagerIndicator);
        List<EmojiconGridFragment> totalFragmentList = new ArrayList<EmojiconGridFragment>();
        // A null result means an empty category. Its pages are skipped and its count stays 0.
        List<EmojiconGridFragment> peopleFragmentList = createGridFragments(1);
        if (peopleFragmentList != null) {
            peopleCount = peopleFragmentList.size();
            totalFragmentList.addAll(peopleFragmentList);
        }

        List<EmojiconGridFragment> natureFragmentList = createGridFragments(2);
        if (natureFragmentList != null) {
            natureCount = natureFragmentList.size();
            totalFragmentList.addAll(natureFragmentList);
        }
        List<EmojiconGridFragment> objectsFragmentList = createGridFragments(3);
        if (objectsFragmentList != null) {
            objectsCount = objectsFragmentList.size();
            totalFragmentList.addAll(objectsFragmentList);
        }
        List<EmojiconGridFragment> placesFragmentList = createGridFragments(4);
        if (placesFragmentList != null) {
            placesCount = placesFragmentList.size();
            totalFragmentList.addAll(placesFragmentList);
        }
        List<EmojiconGridFragment> symbolsFragmentList = createGridFragments(5);
        if (symbolsFragmentList != null) {
            symbolsCount = symbolsFragmentList.size();
            totalFragmentList.addAll(symbolsFragmentList);
        }
        pagerAdapter = new EmojiconPagerAdapter(getFragmentManager(), totalFragmentList);
        viewPager.setAdapter(pagerAdapter);
        tabViews = new View[5];
        tabViews[0] = view.findViewById(R.id.emojis_tab_1_people);
        mTabsIndex[0] = 0;

        tabViews[1] = view.findViewById(R.id.emojis_tab_2_nature);
        // Each start is the previous start plus the previous category's page count. With 5 people,
        // 3 nature, 4 objects and 2 places pages, the starts are 0, 5, 8, 12, 14.
        mTabsIndex[1] = peopleCount;

        tabViews[2] = view.findViewById(R.id.emojis_tab_3_objects);
        mTabsIndex[2] = mTabsIndex[1] + natureCount;

        tabViews[3] = view.findViewById(R.id.emojis_tab_4_cars);
        mTabsIndex[3] = mTabsIndex[2] + objectsCount;

        tabViews[4] = view.findViewById(R.id.emojis_tab_5_punctuation);
        mTabsIndex[4] = mTabsIndex[3] + placesCount;
        for (int i = 0; i < tabViews.length; i++) {
            // The loop index is copied into a final local so that each anonymous listener captures
            // its own tab.
            final int position = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(mTabsIndex[position]);

                }
            });
        }
        final View deleteTab = view.findViewById(R.id.emojis_tab_6_backspace);
        // The backspace tab is optional in the layout, so a missing view just leaves backspace
        // without a handler.
        if (deleteTab != null) {
            deleteTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backspaceListener != null) {
                        backspaceListener.onEmojiconBackspaceClicked(v);
                    }
                }
            });
        }

        pageIndicator.setViewPager(viewPager);
        //when the first page is selected, call 'onPageSelected' explicitly. This is to solve the problem that
        //the first tab was not highlighted.
        int page = 0;
        if (page == 0) {
            onPageSelected(page);
        } else
            viewPager.setCurrentItem(page, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked before the parent fragment and wins when both implement the
        // listener.
        if (getActivity() instanceof OnEmojiconBackspaceClickedListener) {
            backspaceListener = (OnEmojiconBackspaceClickedListener) getActivity();
        } else if (getParentFragment() instanceof OnEmojiconBackspaceClickedListener) {
            backspaceListener = (OnEmojiconBackspaceClickedListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference stops backspace clicks from reaching a host this fragment has
        // left.
        backspaceListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // viewPager is null if onCreateView never ran.
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        super.onDestroy();
    }

    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }

        // Start and end may come in either order, so min and max normalise them. A selection from
        // 7 back to 3 replaces characters 3 to 7. A negative start means no cursor, and then the
        // emoji is appended.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end),
                Math.max(start, end), emojicon.getEmoji(), 0,
                emojicon.getEmoji().length());
        }
    }


    public static void backspace(EditText editText) {
        // Builds a single key-down event (action 0) for KEYCODE_DEL with no matching key-up and
        // lets the field's own key handling perform the deletion.
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
        editText.dispatchKeyEvent(event);
    }

    @Override
    public void addRecentEmoji(Context context, Emojicon emojicon) {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (currentTab == position) {
            return;
        }

        // Ranges are half-open, and any position at or past mTabsIndex[4] counts as symbols. An
        // empty category has equal bounds, so no position maps to it. With starts 0, 5, 8, 12, 14,
        // page 9 falls in [8, 12) and selects tab 2.
        int index = 0;
        if (position >= mTabsIndex[0] && position < mTabsIndex[1]) {
            index = 0;
        } else if (position >= mTabsIndex[1] && position < mTabsIndex[2]) {
            index = 1;
        } else if (position >= mTabsIndex[2] && position < mTabsIndex[3]) {
            index = 2;
        } else if (position >= mTabsIndex[3] && position < mTabsIndex[4]) {
            index = 3;
        } else {
            index = 4;
        }

        switch (index) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            // The bounds check skips deselection on the first call, when currentTab is still -1.
            if (currentTab >= 0 && currentTab < tabViews.length) {
                tabViews[currentTab].setSelected(false);
            }
            tabViews[index].setSelected(true);
            currentTab = index;
            break;
        default:
            break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves the prebuilt grid fragments by pager position. The indicator methods report, for any
     * page, its category's page count and start page.
     */
    private class EmojiconPagerAdapter extends FragmentStatePagerAdapter implements EmojIconPagerAdapter {
        private List<EmojiconGridFragment> fragments;

        public EmojiconPagerAdapter(FragmentManager fm, List<EmojiconGridFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getIconResId(int index) {
            return R.drawable.selector_emoji_icon_indicator;
        }

        @Override
        public int getIndicatorCount(int position) {
            // Returns the page count of the category that contains the position. With starts 0, 5,
            // 8, page 6 lies in nature, so the result is natureCount, 3.
            if (position >= mTabsIndex[0] && position < mTabsIndex[1]) {
                return peopleCount;
            } else if (position >= mTabsIndex[1] && position < mTabsIndex[2]) {
                return natureCount;
            } else if (position >= mTabsIndex[2] && position < mTabsIndex[3]) {
                return objectsCount;
            } else if (position >= mTabsIndex[3] && position < mTabsIndex[4]) {
                return placesCount;
            } else {
                return symbolsCount;
            }
        }

        @Override
        public int getOffset(int position) {
            // Returns the start page of the position's category. Subtracting it from the position
            // gives the page within the category, for example 6 minus 5 is 1.
            if (position >= mTabsIndex[0] && position < mTabsIndex[1]) {
                return mTabsIndex[0];
            } else if (position >= mTabsIndex[1] && position < mTabsIndex[2]) {
                return mTabsIndex[1];
            } else if (position >= mTabsIndex[2] && position < mTabsIndex[3]) {
                return mTabsIndex[2];
            } else if (position >= mTabsIndex[3] && position < mTabsIndex[4]) {
                return mTabsIndex[3];
            } else {
                return mTabsIndex[4];
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Fires the click listener once on touch-down and then repeatedly on the main handler until
     * the finger lifts or the gesture is cancelled.
     */
    public static class RepeatListener implements View.OnTouchListener {
        private Handler handler = new Handler();

        private int initialInterval;
        private final int normalInterval;
        private final View.OnClickListener clickListener;

        private View downView;

        private Runnable repeatRunnable = new Runnable() {
            public void run() {
                if (downView == null) {
                    return;
                }
                // Pending repeats are posted with downView as the token. They are cleared before
                // the next one is scheduled, so at most one repeat is queued per held view.
                handler.removeCallbacksAndMessages(downView);
                handler.postAtTime(this, downView, SystemClock.uptimeMillis() + normalInterval);
                clickListener.onClick(downView);
            }
        };

        /**
         * @param initialInterval The interval after first click event
         * @param normalInterval  The interval after second and subsequent click
         *                        events
         * @param clickListener   The OnClickListener, that will be called
         *                        periodically
         */
        public RepeatListener(int initialInterval, int normalInterval,
                              View.OnClickListener clickListener) {
            // A null listener or a negative interval is rejected at construction rather than
            // failing later on the handler.
            if (clickListener == null)
                throw new IllegalArgumentException("null runnable");
            if (initialInterval < 0 || normalInterval < 0)
                throw new IllegalArgumentException("negative interval");

            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downView = view;
                // A fresh press discards any repeat still queued from an earlier press. It then
                // clicks at once and schedules the first repeat. With intervals 400 and 100,
                // clicks fire at 0, 400, 500, 600 ms and so on.
                handler.removeCallbacks(repeatRunnable);
                handler.postAtTime(repeatRunnable, downView, SystemClock.uptimeMillis() + initialInterval);
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Removes every callback and message posted with the held view as token. Clearing
                // downView also makes any repeat that still runs return at once. Other actions
                // return false and are not consumed.
                handler.removeCallbacksAndMessages(downView);
                downView = null;
                return true;
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment falls back to custom-rendered emojis, that is, false.
        if (getArguments() != null) {
            useSystemDefaults = getArguments().getBoolean("useSystemDefaults");
        } else {
            useSystemDefaults = false;
        }
    }

    private List<EmojiconGridFragment> createGridFragments(int type) {
        Emojicon[] allEmojicons = Emojicon.getEmojicons(type);
        // An empty category yields null instead of an empty list, and onCreateView treats that as
        // zero pages.
        if (allEmojicons.length <= 0) {
            return null;
        }
        List<EmojiconGridFragment> fragmentList = new ArrayList<EmojiconGridFragment>();
        int copyIndex = 0;
        int cpyNum = EMOJI_NUM_PER_PAGE;
        int totalPage = 0;
        // The page count is the ceiling of length / 32. For 70 emojicons, 70 / 32 is 2 with
        // remainder 6, giving 3 pages.
        if (allEmojicons.length % VALID_EMOJI_NUM != 0) {
            totalPage = allEmojicons.length / VALID_EMOJI_NUM + 1;
        } else {
            totalPage = allEmojicons.length / VALID_EMOJI_NUM;
        }
        for (int page = 0; page < totalPage; page ++) {
            //the last page
            if ((allEmojicons.length - copyIndex) < VALID_EMOJI_NUM) {
                cpyNum = allEmojicons.length - copyIndex;
            }
            Emojicon[] subAllEmojicons = new Emojicon[cpyNum];

            System.arraycopy(allEmojicons, copyIndex, subAllEmojicons, 0, cpyNum);
            // This fragment is passed in its EmojiconRecents role, together with the
            // system-default flag read in onCreate.
            fragmentList.add(EmojiconGridFragment.newInstance(0, subAllEmojicons, this, useSystemDefaults));

            copyIndex += VALID_EMOJI_NUM;
            // Stops once the copy index runs past the array. The page count already bounds the
            // loop, so this only matters if the two page-size constants differ.
            if (copyIndex > allEmojicons.length) {
                break;
            }
        }
        return fragmentList;
    }
}
