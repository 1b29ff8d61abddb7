/*
 * A fragment that shows one page of emoji as an 8-column grid of exactly 32 cells, padded with a
 * shared empty placeholder. The page content comes from its arguments. Type 0 uses the emoji array
 * passed in, any other type loads its own set through Emojicon.getEmojicons, and with no arguments
 * the first People emoji are shown. Taps go to click and backspace listeners found on the host
 * activity or parent fragment at attach time. The grid height is pinned to four rows of the first
 * cell.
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

@SuppressWarnings("unused")
public class EmojiconGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Receives every tapped cell that is neither the empty placeholder nor the delete cell.
     */
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    private OnEmojiconClickedListener emojiconClickListener;
    private EmojiconsFragment.OnEmojiconBackspaceClickedListener backspaceClickListener;
    private EmojiconRecents recents;
    private Emojicon[] emojicons;
    private int emojiconType;

    private boolean useSystemDefaults = false;
    /**
     * Builds a type 0 page, so the given array is shown as is, with system-default rendering off.
     */
    protected static EmojiconGridFragment newInstance(Emojicon[] emojicons,
                                                      EmojiconRecents recents) {
        return newInstance(0,emojicons,recents,false);
    }

    /**
     * Passes no array, so it suits only non-zero types, whose data onViewCreated loads itself.
     */
    protected static EmojiconGridFragment newInstance(int type,
                                                      EmojiconRecents recents,boolean useSystemDefaults) {
        return newInstance(type, null, recents,useSystemDefaults);
    }

    protected static EmojiconGridFragment newInstance(int type, Emojicon[] emojicons,
                                                      EmojiconRecents recents,boolean useSystemDefaults) {
        EmojiconGridFragment emojiGridFragment = new EmojiconGridFragment();
        Bundle args = new Bundle();
        args.putInt("emojiconType", type);
        args.putParcelableArray("emojicons", emojicons);
        args.putBoolean("useSystemDefaults",useSystemDefaults);
        emojiGridFragment.setArguments(args);
        // Recents are kept on the instance rather than in the arguments bundle, so they are not
        // part of what the framework restores.
        emojiGridFragment.setRecents(recents);
        return emojiGridFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.emojicon_grid, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        GridView gridView = (GridView) rootView.findViewById(R.id.Emoji_GridView);
        // 32 cells fill 8 columns by 4 rows, matching setNumColumns(8) and the four-row height;
        // cells past the data keep the placeholder.
        emojicons = new Emojicon[32];
        Arrays.fill(emojicons, EmojiconArrayAdapter.emptyEmoji);
        Bundle bundle = getArguments();
        if (bundle == null) {

            emojiconType = 0;
            // Copies at most 32: a 100-item set shows its first 32 entries.
            System.arraycopy(People.DATA, 0, emojicons, 0,People.DATA.length >=32 ?32:People.DATA.length);
            useSystemDefaults =false;

        } else {
            emojiconType=bundle.getInt("emojiconType");
            if(emojiconType == 0){
                Parcelable[] parcels = getArguments().getParcelableArray("emojicons");
                // The passed array must hold no more than 32 items, since each one is written into
                // the fixed 32-cell array.
                for (int i = 0; i < parcels.length; i++) {
                    emojicons[i] = (Emojicon) parcels[i];
                }
            }else{
                Emojicon[] emojicons = Emojicon.getEmojicons(emojiconType);
                // The local array shadows the field; at most its first 32 entries are copied.
                System.arraycopy(emojicons,0,this.emojicons,0,emojicons.length >32?32:emojicons.length);
            }
            useSystemDefaults = bundle.getBoolean("useSystemDefaults");
        }
        EmojiconArrayAdapter emojiconAdapter = new EmojiconArrayAdapter(rootView.getContext(), emojicons, useSystemDefaults);
        gridView.setNumColumns(8);
        gridView.setAdapter(emojiconAdapter);
        gridView.setOnItemClickListener(this);
        setGridViewHeight(gridView);
        emojiconAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArray("emojicons", emojicons);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked before the parent fragment, and attaching fails unless one of
        // them implements each listener.
        if (context instanceof OnEmojiconClickedListener) {
            emojiconClickListener = (OnEmojiconClickedListener) context;
        } else if (getParentFragment() instanceof OnEmojiconClickedListener) {
            emojiconClickListener = (OnEmojiconClickedListener) getParentFragment();
        } else {
            throw new IllegalArgumentException(context
                    + " must implement interface "
                    + EmojiconGridFragment.OnEmojiconClickedListener.class
                    .getSimpleName());
        }

        if (context instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener) {
            backspaceClickListener = (EmojiconsFragment.OnEmojiconBackspaceClickedListener) getActivity();
        } else if (getParentFragment() instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener) {
            backspaceClickListener = (EmojiconsFragment.OnEmojiconBackspaceClickedListener) getParentFragment();
        } else {
            throw new IllegalArgumentException(context
                + " must implement interface "
                + EmojiconsFragment.OnEmojiconBackspaceClickedListener.class
                .getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Dropping the listeners here is why onItemClick checks them for null.
        emojiconClickListener = null;
        backspaceClickListener = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Placeholder cells do nothing, and the delete cell triggers backspace instead of an emoji
        // click.
        if(EmojiconArrayAdapter.emptyEmoji.equals(parent.getItemAtPosition(position))){
            return;
        }

        if (EmojiconArrayAdapter.deleteEmoji.equals(parent.getItemAtPosition(position))) {
            if (backspaceClickListener != null)
                backspaceClickListener.onEmojiconBackspaceClicked(view);
            return;
        }
        
        if (emojiconClickListener != null)
            emojiconClickListener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
    }

    private void setRecents(EmojiconRecents recents) {
        this.recents = recents;
    }


    /**
     * Must run after the adapter is set, since with no adapter it returns without changing the
     * height.
     */
    public void setGridViewHeight(GridView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // the grid is four rows of the first item's height
        View listItem = listAdapter.getView(0, null, listView);
        // A measure spec of 0 is MeasureSpec.UNSPECIFIED, so the cell reports its natural height.
        listItem.measure(0, 0);
        // For example, a 48 px cell gives a 192 px grid, which fits the 32 cells at 8 per row.
        int totalHeight = listItem.getMeasuredHeight() * 4;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;

        listView.setLayoutParams(params);
    }
}
