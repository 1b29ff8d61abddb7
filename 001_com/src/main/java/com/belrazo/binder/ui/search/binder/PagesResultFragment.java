/*
 * Uses the same two-phase handling as the messages tab, but for pages. With isSyncToServer true,
 * it lists the binder's pages and then its files as child rows of the binder's row, matching the
 * presenter's pages tab count of pages plus files. With isSyncToServer false, it clears the list;
 * for a non-empty keyword it then resets the root items, marks the binder root as loading and
 * shows the spinner.
 */
package com.belrazo.binder.ui.search.binder;

import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.vo.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment will show the {@link BinderPage}s as the search result.
 */
public class PagesResultFragment extends SearchResultFragment {

    @Override
    public void onBinderSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, BinderObject binder, String keyword, boolean isSyncToServer) {
        if (isSyncToServer) {
            SearchResult binderItem = searchBinderItemWithBoard(binder);
            if (binderItem == null)
                return;

            // A null pages list returns before files are read, so files alone produce no rows
            // here, even though the presenter's tab count includes them.
            if (pages == null) {
                return;
            }

            binderItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            final int nextLevel = binderItem.getLevel() + 1;
            final int parentId = binderItem.getId();
            List<SearchResult> childItems = new ArrayList<>();

            // Ids start at the adapter's next id and keep rising across the page rows and then the
            // file rows, so 2 pages and 1 file from id 7 use 7, 8 and 9.
            int id = mAdapter.getNextId();

            for (BinderPage p : pages) {
                SearchResult resultItem = new SearchResult(id, p.getName(), true, false, parentId, nextLevel, false);
                resultItem.parent = binderItem;
                resultItem.itemObject = p;
                resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderPage;
                resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                resultItem.searchString = keyword;
                String pageString = getString(R.string.Page);
                // Removes the " %1$d" placeholder from the Page string so the word can be joined
                // with BinderPageUtil.getPageName(p) instead of a number.
                pageString = pageString.replace(" %1$d", "");
                String pageIndex = String.format("%1$s %2$s", pageString, BinderPageUtil.getPageName(p));
                // The title suffix is the page name if present, otherwise the original document
                // name. If both are empty, the title is only the page label: a page named "Intro"
                // becomes the label, a colon, then "Intro".
                if (!TextUtils.isEmpty(p.getName())) {
                    resultItem.setTitle(String.format("%1$s: %2$s", pageIndex, p.getName()));
                } else if (!TextUtils.isEmpty(p.getOriginalDocumentName())) {
                    resultItem.setTitle(String.format("%1$s: %2$s", pageIndex, p.getOriginalDocumentName()));
                } else {
                    resultItem.setTitle(pageIndex);
                }
                childItems.add(resultItem);
                ++id;
            }
            if (files != null) {
                for (BinderFile f : files) {
                    SearchResult resultItem = new SearchResult(id, f.getName(), true, false, parentId, nextLevel, false);
                    resultItem.parent = binderItem;
                    resultItem.itemObject = f;
                    resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderFile;
                    resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                    resultItem.searchString = keyword;
                    // A file with an empty name keeps the title passed to the constructor, which
                    // is that same getName value.
                    if (!TextUtils.isEmpty(f.getName())) {
                        resultItem.setTitle(f.getName());
                    }
                    childItems.add(resultItem);
                    ++id;
                }
            }

            // The child count covers both the page rows and the file rows.
            binderItem.setChildCount(childItems.size());
            final List<SearchResult> bindersSection = mAdapter.getBindersSection();
            bindersSection.addAll(childItems);
            mAdapter.getBinderSearchRoot().itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            mAdapter.checkToExpandBindersSection();
            mAdapter.notifyDataSetChanged();

            mPbLoading.setVisibility(View.GONE);
        } else {
            mAdapter.clearAll();
            // An empty keyword leaves the list cleared with the spinner hidden, and no root items
            // are rebuilt.
            if (TextUtils.isEmpty(keyword)) {
                mAdapter.notifyDataSetChanged();
                mPbLoading.setVisibility(View.GONE);
                return;
            }

            mAdapter.resetRootItems();
            mAdapter.getBinderSearchRoot().itemObject = binder;
            mAdapter.getBinderSearchRoot().itemStatus = SearchResult.E_SearchItemStatus.ItemLoading;
            mPbLoading.setVisibility(View.VISIBLE);
        }
    }
}
