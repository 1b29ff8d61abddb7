package com.belrazo.binder.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.ItemSizeSource;

import java.util.ArrayList;
import java.util.List;

/*
 * Provides a PagerAdapter to handle the list of GridViews.
 */
public class GridPagerAdapter extends PagerAdapter implements ItemSizeSource
{
    private List<int[]> rows = new ArrayList<int[]>(); //Contians the row id in AddView View(resourceid, titleid)
    private List<GridCellAdapter> pages = new ArrayList<GridCellAdapter>();
    private Context context;
    private int columns;
    private int screenWidth;
    private AdapterView.OnItemClickListener itemClickListener;

    public GridPagerAdapter(List<int[]> rowsList, Context c, AdapterView.OnItemClickListener l)
    {
        this.context = c;
        rows.clear();
        rows.addAll(rowsList);
        itemClickListener = l;
        buildPages();
    }

    private void buildPages()
    {
        int pageCount;
        pages.clear();
        columns = computeColumns(rows.size());
        // Each page holds two rows of columns cells. For example, 10 items in 3 columns give
        // ceil(10 / 6) = 2 pages.
        pageCount = (int) Math.ceil(rows.size() * 1.0 / (columns * 2));
        // create pages
        for (int i = 0; i < pageCount; i++) {
            // process rows for the page
            List<int[]> pageItems = new ArrayList<int[]>();
            for (int j = 0; j < columns * 2; j++) {
                // Page i takes items i*columns*2 up to (i+1)*columns*2. Only the last page can
                // come up short.
                if(i * columns * 2 + j < rows.size()){
                    pageItems.add(rows.get(i * columns * 2 + j));
                }
            }
            addPage(pageItems, columns * 2);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        /*
         * The purpose of the overwrite is to force a refresh
         * of the GridView on notifyDataSetChanged().
         */
        return POSITION_NONE;
    }


    private void addPage(List<int[]> pageItems, int maxPageItems)
    {
        // The {0, 0} cells keep every page at exactly columns*2 cells, which GridCellAdapter draws
        // as empty.
        if (pageItems.size() < maxPageItems) {
            // this is the last page and there aren't enough rows to fill the
            // screen
            // so add "blank" rows to prevent stretching of GridView items
            for (int x = pageItems.size(); x < maxPageItems; x++) {
                pageItems.add(new int[]{0,0});
            }
        }
        GridCellAdapter adapter = new GridCellAdapter(pageItems);
        pages.add(adapter);
        adapter.notifyDataSetChanged();
    }

    private int computeColumns(int itemCount)
    {
        // screenWidth is stored because instantiateItem reuses it for the column width, so
        // buildPages must run before any page is instantiated.
        screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // determine the # of columns that can fit on the screen
        int columns = (int) ((AppUtils.pxToDp(context, (float) screenWidth) + 881) / 297 + 0.5);

        return columns;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
        object = null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View rv = View.inflate(container.getContext(), R.layout.layout_addview_gridview, null);
        GridView gridView = (GridView) rv;
        gridView.setNumColumns(columns);
        // The width is in pixels: the screen width split evenly across the columns, plus 10.
        gridView.setColumnWidth(screenWidth/columns + 10);
        gridView.setAdapter(pages.get(position));
        gridView.setOnItemClickListener(itemClickListener);
        container.addView(rv);

        return rv;
    }

    @Override
    public int getCount()
    {
        return this.pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public int getItemWidth(int index)
    {
        return R.drawable.add_page_indicator;
    }
}
