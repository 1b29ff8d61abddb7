/*
 * Shows one page of emojis as an 8-column, 4-row grid, padded to a fixed slot count with empty
 * placeholders. The content comes from the fragment arguments. Type 0 uses an explicit emoji
 * array, any other type uses the set looked up for that number, and with no arguments it defaults
 * to People.DATA. Clicks go to listeners found in onAttach on the hosting context or the parent
 * fragment. Placeholders are ignored, the delete sentinel triggers backspace, and anything else is
 * forwarded as the chosen emoji. The arguments must be set before onViewCreated reads them, which
 * the newInstance factories do.
 */
package com.belrazo.binder.ui.emoji;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.belrazo.binder.R;

import io.github.rockerhieu.emojicon.EmojiconRecents;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import io.github.rockerhieu.emojicon.emoji.People;

import java.util.Arrays;

/**
 * Emojicon fragment
 * Displaying all Emojicons in GridView
 */
public class EmojiconGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Both listeners are set in onAttach and cleared in onDetach, so onItemClick null-checks them.
     */
    private OnEmojiconClickedListener emojiconClickedListener;
    private EmojiconsFragment.OnEmojiconBackspaceClickedListener backspaceListener;
    /**
     * After onViewCreated this always holds exactly VALID_EMOJI_NUM entries, with the trailing
     * unused slots set to EMPTY_EMOJI.
     */
    private Emojicon[] mEmojicons;
    private EmojiconRecents mRecents;
    private int mEmojiconType; //emoji type
    private boolean useSystemDefaults = false;

    /**
     * @param emojicons Array of Emoticons to display
     * @param recents Recent Emoticon manager
     * @return Emoticons Fragment
     */
    protected static EmojiconGridFragment newInstance(Emojicon[] emojicons, EmojiconRecents recents) {
        // Type 0 means the given array itself is displayed.
        return newInstance(0, emojicons, recents, false);
    }

    /**
     * 创建一个emoji的Fragment
     * @param emojiconType - static emoji type,
     *                     0 for customer emoji
     * @param recents EmojiconRecents
     * @param useSystemDefault will use system emoji
     * @return
     */
    protected static EmojiconGridFragment newInstance(int emojiconType, EmojiconRecents recents, boolean useSystemDefault) {
        // Stores a null array; onViewCreated reads the array only for type 0 and otherwise loads
        // emojis by type.
        return newInstance(emojiconType, null, recents, useSystemDefault);
    }

    /**
     * @param emojicons Array of Emoticons to display
     * @param recents Recent Emoticon manager
     * @param useSystemDefault will use system emoji
     * @return Emoticons Fragment
     */
    protected static EmojiconGridFragment newInstance(int emojiconType, Emojicon[] emojicons, EmojiconRecents recents, boolean useSystemDefault) {
        EmojiconGridFragment emojiGridFragment = new EmojiconGridFragment();
        Bundle args = new Bundle();
        args.putInt("emojiconType", emojiconType);
        // Emojicon is stored as a Parcelable, which is why onViewCreated must cast each element
        // back.
        args.putParcelableArray("emojicons", emojicons);
        args.putBoolean("useSystemDefaults", useSystemDefault);
        emojiGridFragment.setArguments(args);
        // Recents are held on the instance, not in the arguments bundle.
        emojiGridFragment.setRecents(recents);
        return emojiGridFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.emojicon_grid, container, false);
    }

    /**
     * All CST Emoji Num
     */
    private final static int VALID_EMOJI_NUM = EmojiconsFragment.VALID_EMOJI_NUM;

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        GridView gridView = (GridView) rootView.findViewById(R.id.Emoji_GridView);
        //just change this number for Empty Emojicon ,else other emoji do not reset.
        mEmojicons = new Emojicon[VALID_EMOJI_NUM];
        // Pre-filling means any slot not overwritten below renders blank. For example, a final
        // page of 6 emojis leaves slots 6 to 31 as EMPTY_EMOJI.
        Arrays.fill(mEmojicons, EmojiconAdapter.EMPTY_EMOJI);
        Bundle args = getArguments();
        if(args == null) {
            mEmojiconType = 0;
            // by default current gird view set to People
            System.arraycopy(People.DATA, 0, mEmojicons, 0, People.DATA.length >= VALID_EMOJI_NUM ? VALID_EMOJI_NUM : People.DATA.length);
            useSystemDefaults = false;
        } else {
            mEmojiconType = args.getInt("emojiconType");
            if(mEmojiconType  == 0) {
                Object[] emojicons = args.getParcelableArray("emojicons");
                // Element-by-element cast because getParcelableArray returns Parcelable[]. The
                // array must have at most VALID_EMOJI_NUM entries or the index runs past
                // mEmojicons; pages built by EmojiconsFragment hold at most EMOJI_NUM_PER_PAGE,
                // which equals it.
                for (int i = 0; i < emojicons.length; ++i) {
                    mEmojicons[i] = (Emojicon) emojicons[i];
                }
            } else {
                Emojicon[] customerEmoji = Emojicon.getEmojicons(mEmojiconType);
                // Same clamp as the default case: only the first VALID_EMOJI_NUM emojis of the
                // type are shown.
                System.arraycopy(customerEmoji, 0, mEmojicons, 0, customerEmoji.length >= VALID_EMOJI_NUM ? VALID_EMOJI_NUM : customerEmoji.length);
            }
            useSystemDefaults = args.getBoolean("useSystemDefaults");
        }
        EmojiconAdapter mAdapter = new EmojiconAdapter(rootView.getContext(), mEmojicons, useSystemDefaults);
        // Eight columns times the four rows sized by setGridViewHeight give 32 cells, matching
        // VALID_EMOJI_NUM.
        gridView.setNumColumns(8);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        // Must come after setAdapter, because setGridViewHeight measures a cell produced by the
        // adapter.
        setGridViewHeight(gridView);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelableArray("emojicons", mEmojicons);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is looked up on the context first, then the parent fragment. If neither
        // implements it, attaching throws IllegalArgumentException.
        if (context instanceof OnEmojiconClickedListener) {
            emojiconClickedListener = (OnEmojiconClickedListener) context;
        } else if (getParentFragment() instanceof OnEmojiconClickedListener) {
            //Fallback to parent fragment
            emojiconClickedListener = (OnEmojiconClickedListener) getParentFragment();
        } else {
            //Throw exception if no suitable candidate was found
            throw new IllegalArgumentException(context + " must implement interface " + OnEmojiconClickedListener.class.getSimpleName());
        }

        // The backspace listener is mandatory in the same way, with the same lookup order.
        if (context instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener) {
            backspaceListener = (EmojiconsFragment.OnEmojiconBackspaceClickedListener) getActivity();
        } else if (getParentFragment() instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener) {
            //Fallback to parent fragment
            backspaceListener = (EmojiconsFragment.OnEmojiconBackspaceClickedListener) getParentFragment();
        } else {
            //Throw exception if no suitable candidate was found
            throw new IllegalArgumentException(context + " must implement interface " + OnEmojiconClickedListener.class.getSimpleName());
        }

    }

    @Override
    public void onDetach() {
        emojiconClickedListener = null;
        backspaceListener = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps on blank placeholder cells do nothing.
        if (EmojiconAdapter.EMPTY_EMOJI.equals(parent.getItemAtPosition(position))) { return; }

        // The delete sentinel returns after notifying backspace, so it is never passed on as an
        // emoji.
        if (EmojiconAdapter.DELETE_EMOJI.equals(parent.getItemAtPosition(position))) {
            if (backspaceListener != null) {
                backspaceListener.onEmojiconBackspaceClicked(view);
            }
            return;
        }

        if (emojiconClickedListener != null) {
            emojiconClickedListener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
        }
    }

    /**
     * Set Recents to latest version
     * @param recents EmojiconRecents
     */
    private void setRecents(EmojiconRecents recents){
        mRecents = recents;
    }

    /**
     * Interface for Emoji click events
     *
     */
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    /**
     * Measures the view for position 0 with unspecified size specs and sets the grid height to
     * exactly four times that cell height, adding nothing for spacing. For example, a 40px cell
     * gives 160px. This assumes every cell has the same height and that the adapter has at least
     * one item.
     */
    public void setGridViewHeight(GridView gridview) {
        ListAdapter listAdapter = gridview.getAdapter();
        if (listAdapter == null) {
            return;
        }
        View listItem = listAdapter.getView(0, null, gridview);
        listItem.measure(0, 0);
        int totalHeight = listItem.getMeasuredHeight() * 4;
        ViewGroup.LayoutParams params = gridview.getLayoutParams();
        params.height = totalHeight;
        gridview.setLayoutParams(params);
    }
}
