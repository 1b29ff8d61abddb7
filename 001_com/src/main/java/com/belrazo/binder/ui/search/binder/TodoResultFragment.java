package com.belrazo.binder.ui.search.binder;

import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.vo.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class TodoResultFragment extends SearchResultFragment {
    @Override
    public void onBinderSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, BinderObject binder, String keyword, boolean isSyncToServer) {
        if (isSyncToServer) {
            SearchResult boardItem = searchBinderItemWithBoard(binder);
            if (boardItem == null || todos == null) {
                return;
            }
            boardItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            int nextLevel = boardItem.getLevel() + 1;
            int parentId = boardItem.getId();
            List<SearchResult> childItems = new ArrayList<SearchResult>();
            int id = mAdapter.getNextId();
            for (BinderTodo t : todos) {
                SearchResult resultItem = new SearchResult(id, t.getName(), true, false, parentId, nextLevel, false);
                resultItem.parent = boardItem;
                resultItem.itemObject = t;
                resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderTodo;
                resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                resultItem.searchString = keyword;
                childItems.add(resultItem);
                id += 1;
            }
            boardItem.setChildCount(childItems.size());
            List<SearchResult> bindersSection = mAdapter.getBindersSection();
            bindersSection.addAll(childItems);
            mAdapter.getBinderSearchRoot().itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            // Expansion inserts the new children after the root, which is already in the visible
            // list.
            mAdapter.checkToExpandBindersSection();
            mAdapter.notifyDataSetChanged();
            mPbLoading.setVisibility(View.GONE);
        } else {
            // Drops every row from the previous keyword, in both the visible list and the section.
            mAdapter.clearAll();
            if (TextUtils.isEmpty(keyword)) {
                mAdapter.notifyDataSetChanged();
                mPbLoading.setVisibility(View.GONE);
            } else {
                mAdapter.resetRootItems();
                // Storing the binder on the root lets searchBinderItemWithBoard find this row when
                // the results arrive.
                mAdapter.getBinderSearchRoot().itemObject = binder;
                mAdapter.getBinderSearchRoot().itemStatus = SearchResult.E_SearchItemStatus.ItemLoading;
                mPbLoading.setVisibility(View.VISIBLE);
            }
        }
    }
}
