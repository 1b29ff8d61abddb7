/*
 * Inflates a fixed cell-menu layout, fills a CellMenuPreferenceAdapter in onCreate with the
 * subclass's rows, and attaches it as the list adapter once the view exists. Two empty hooks run
 * just before that attachment, and the adapter is detached again in onDestroyView. PopViewFragment
 * calls bindViews after wiring the header, and bindViews looks up the banner views there.
 */
package com.belrazo.binder.popover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.adapter.CellMenuPreferenceAdapter;
import com.belrazo.binder.ui.adapter.CellMenuRowItem;

import java.util.List;

/**
 * Base for popover pages that show a banner above a CellMenuPreferenceAdapter list. Subclasses supply the
 * rows through loadItems().
 */
public abstract class BannerListFragment extends PopViewFragment {

    protected CellMenuPreferenceAdapter adapter;
    protected TextView bannerText;
    protected ImageView bannerLogo;
    protected View bannerLayout;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_simple_cell_menu, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // onCreate runs before the view exists, so the adapter is already filled when
        // onViewCreated attaches it. A null from loadItems leaves it empty.
        super.onCreate(savedInstance);

        List<CellMenuRowItem> items = loadItems();
        this.createAdapter();
        if (items != null) {
            adapter.addAll(items);
        }
    }
    
    /**
     * Override to use another adapter. The override must assign adapter, because onCreate adds the
     * loaded items to it right after this call.
     */
    protected void createAdapter() {
        adapter = new CellMenuPreferenceAdapter(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both hooks run in this order, before the adapter is attached to the list.
        onLayoutReady(LayoutInflater.from(getActivity()));
        onInflaterReady(LayoutInflater.from(getActivity()));
        super.setListAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        // The adapter field outlives the view, so it is detached from the list before the view is
        // torn down.
        this.setListAdapter(null);

        super.onDestroyView();
    }

    @Override
    protected void bindViews(LayoutInflater inflater, View rootView) {
        bannerLogo = (ImageView)rootView.findViewById(R.id.iv_banner_logo);
        bannerText = (TextView)rootView.findViewById(R.id.tv_banner_text);
        bannerLayout = rootView.findViewById(R.id.layout_banner);

    }

    protected void onInflaterReady(LayoutInflater inflater) {
    }

    protected void onLayoutReady(LayoutInflater inflater) {
    }

    protected abstract List<CellMenuRowItem> loadItems();

    /**
     * Does nothing until bindViews has found the banner text view.
     */
    public void setBannerText(int textId) {
        if (bannerText != null) {
            bannerText.setText(textId);
        }
    }
}
