/*
 * Fills the Messages tab. When results arrive (bRefresh true), it finds the list item for the
 * searched binder, adds one child row per matching feed, marks the binder root loaded and redraws.
 * Each row is labeled with the actor's first name and the comment text. When a new search starts
 * (bRefresh false), it clears the adapter. For an empty query it stops there; otherwise it resets
 * the root items into a loading state and shows the progress bar.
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

public class MessagesResultFragment extends SearchResultFragment {

    @Override
    public void onBinderSearchRequestSuccess(List<BinderFeed> arrFeeds, List<BinderPage> arrPages,
                                             List<BinderFile> arrFiles, List<BinderTodo> arrTodo,
                                             BinderObject binder, String query, boolean bRefresh) {
        if (bRefresh) {
            SearchResult item = searchBinderItemWithBoard(binder);
            // If no item matches the binder or the feed list is null, the adapter is left alone
            // and the progress bar stays visible.
            if (item != null && arrFeeds != null) {
                item.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                // Rows sit one level below the binder item and carry its id as their parent id.
                int nLevel = item.getLevel() + 1;
                int nParentId = item.getId();
                List<SearchResult> list = new ArrayList<>();
                // Ids continue from the adapter's next id, one per row; for example, next id 10
                // and three feeds give ids 10, 11 and 12.
                int nNextId = mAdapter.getNextId();
                for (BinderFeed feed : arrFeeds) {
                    String name = null;
                    if (feed.getActor() != null) {
                        name = feed.getActor().getFirstName();
                    }
                    // A missing actor or name, and a missing comment or text, become empty
                    // strings, so the label never prints "null"; with no actor the label begins
                    // with ": ".
                    if (name == null) {
                        name = "";
                    }
                    String text = null;
                    if (feed.getBinderComment() != null) {
                        text = feed.getBinderComment().getText();
                    }
                    if (text == null) {
                        text = "";
                    }

                    name = String.format("%s: %s", name, text);
                    SearchResult curItem = new SearchResult(nNextId, name, true, false, nParentId, nLevel, false);
                    curItem.itemObject = feed;
                    curItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    curItem.itemType = SearchResult.E_SearchItemType.ItemBinderFeed;
                    curItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                    curItem.setExpanded(true);
                    curItem.searchString = query;
                    curItem.parent = item;
                    list.add(curItem);
                    nNextId++;
                }

                // The child count equals the number of rows appended below.
                item.setChildCount(list.size());
                mAdapter.getBindersSection().addAll(list);
                mAdapter.getBinderSearchRoot().itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                mAdapter.checkToExpandBindersSection();

                mAdapter.notifyDataSetChanged();
                mPbLoading.setVisibility(View.GONE);
            }
        } else {
            mAdapter.clearAll();
            // For an empty query the cleared list is shown, the progress bar is hidden and no
            // loading state is set.
            if (TextUtils.isEmpty(query)) {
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
