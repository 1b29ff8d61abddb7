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
    public void onBinderSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages,
                                             List<BinderFile> files, List<BinderTodo> todos, BinderObject binder, String searchString, boolean isLoadMore) {
        if (isLoadMore) {
            SearchResult sr = searchBinderItemWithBoard(binder);
            if (sr == null || todos == null)
                return;
            sr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            int level = sr.getLevel() + 1;
            int parent = sr.getId();
            int id;

            List<SearchResult> items = new ArrayList<>();
            id = mAdapter.getNextId();

            if (todos != null) {
                for (BinderTodo todoItem : todos) {
                    SearchResult csr = new SearchResult(id, todoItem.getName(), true, false, parent, level, false);
                    csr.parent = sr;
                    csr.itemObject = todoItem;
                    csr.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    csr.itemType = SearchResult.E_SearchItemType.ItemBinderTodo;
                    csr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                    csr.searchString = searchString;
                    items.add(csr);
                    id++;
                }
            }

            sr.setChildCount(items.size());
            mAdapter.getBindersSection().addAll(items);
            // The search root is marked loaded along with the binder row, which settles the
            // loading state set in the fresh-search branch below.
            mAdapter.getBinderSearchRoot().itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            mAdapter.checkToExpandBindersSection();
            mAdapter.notifyDataSetChanged();
            mPbLoading.setVisibility(View.GONE);
        } else {
            // A fresh response throws away every row before deciding between the empty and the
            // non-empty search string.
            mAdapter.clearAll();
            if (TextUtils.isEmpty(searchString)) {
                mAdapter.notifyDataSetChanged();
                mPbLoading.setVisibility(View.GONE);
            } else {
                mAdapter.resetRootItems();
                mAdapter.getBinderSearchRoot().itemObject = binder;
                mAdapter.getBinderSearchRoot().itemStatus = SearchResult.E_SearchItemStatus.ItemLoading;
                mPbLoading.setVisibility(View.VISIBLE);
            }
        }
    }
}
