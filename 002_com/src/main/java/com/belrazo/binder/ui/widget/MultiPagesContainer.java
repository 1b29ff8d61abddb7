/*
 * Shows BinderPage items as a grid of thumbnails in the RecyclerView from the inflated layout,
 * with the column count taken from an integer resource. The layout manager and the
 * MultiPagesAdapter are created in onFinishInflate. Until then setListItems and
 * setOnPreviewClickListener do nothing; afterwards they pass straight to the adapter.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.files.MultiPagesAdapter;
import com.belrazo.common.framework.R;

import java.util.List;

public class MultiPagesContainer extends FrameLayout {
    private RecyclerView recyclerView;
    private MultiPagesAdapter adapter;

    public MultiPagesContainer(Context context) {
        super(context);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The RecyclerView must be a child in the inflated XML; the lookup works here because
        // children are added before onFinishInflate runs.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_pages);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), getContext().getResources().getInteger(R.integer.pages_thumb_grid_columns));
        // Every item takes exactly one column, so items fill the grid cell by cell.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new MultiPagesAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void setOnPreviewClickListener(MultiPagesAdapter.OnPreviewClickListener listener) {
        if (adapter != null) {
            adapter.setOnPreviewClickListener(listener);
        }
    }

    public void setListItems(List<BinderPage> list) {
        if (adapter != null) {
            adapter.setListItems(list);
        }
    }
}
