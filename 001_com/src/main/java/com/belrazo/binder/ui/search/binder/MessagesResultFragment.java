/*
 * Puts binder search results into the shared result list as message rows, using only the feeds
 * list. With isSyncToServer false, it clears the list; for a non-empty keyword it then resets the
 * root items, attaches the binder to the binder search root marked as loading, and shows the
 * spinner. With isSyncToServer true, it finds the binder's row, appends one child row per feed,
 * and marks the row and root as loaded.
 */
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

/**
 * The fragment will show the {@link BinderFeed}s as the search result.
 */
public class MessagesResultFragment extends SearchResultFragment {

    @Override
    public void onBinderSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, BinderObject binder, String keyword, boolean isSyncToServer) {
        if (isSyncToServer) {
            // When no binder row is found, or feeds is null, this returns early and leaves the
            // loading state and spinner as the first phase set them.
            SearchResult binderItem = searchBinderItemWithBoard(binder);
            if (binderItem == null)
                return;

            if (feeds == null) {
                return;
            }

            binderItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            // Children sit one level below the binder row and point back to it both by parent id
            // and through the parent field.
            final int nextLevel = binderItem.getLevel() + 1;
            final int parentId = binderItem.getId();
            List<SearchResult> childItems = new ArrayList<>();

            // Ids continue from the adapter's next id and rise by one per row; a next id of 10 and
            // three feeds give 10, 11 and 12.
            int id = mAdapter.getNextId();
            for (BinderFeed f : feeds) {
                String actorName = null;
                if (f.getActor() != null)
                    actorName = f.getActor().getFirstName();
                if (actorName == null)
                    actorName = "";
                String content = null;
                if (f.getBinderComment() != null)
                    content = f.getBinderComment().getText();
                if (content == null) {
                    content = "";
                }

                // Joins the actor's first name and the comment text with ": ". A missing actor or
                // comment becomes empty, so no actor with text "hi" gives ": hi".
                String title = String.format("%s: %s", actorName, content);
                SearchResult resultItem = new SearchResult(id, title, true, false, parentId, nextLevel, false);
                resultItem.itemObject = f;
                resultItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                resultItem.itemType = SearchResult.E_SearchItemType.ItemBinderFeed;
                resultItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                resultItem.setExpanded(true);
                resultItem.searchString = keyword;
                resultItem.parent = binderItem;
                childItems.add(resultItem);
                ++id;

            }

            // The child count is set from the rows built here, and those rows are then appended to
            // the binders section list.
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
