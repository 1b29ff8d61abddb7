/*
 * Fills the second tab, which is labeled Files. When results arrive (bRefresh true), it appends
 * rows under the searched binder's item, first one per page and then one per file, using a single
 * id sequence. A page title joins the localized Page label, the name from BinderPageUtil and, when
 * present, the page's own name or original document name. A file title is its file name. When a
 * new search starts (bRefresh false), it clears the adapter and, for a non-empty query, resets the
 * roots into a loading state.
 */
package com.belrazo.binder.ui.search.binder;

import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.vo.SearchResult;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class PagesResultFragment extends SearchResultFragment {


    @Override
    public void onBinderSearchRequestSuccess(List<BinderFeed> arrFeeds, List<BinderPage> arrPages,
            List<BinderFile> arrFile, List<BinderTodo> arrTodo,
            BinderObject binder, String query, boolean bRefresh) {
        if (bRefresh) {
            SearchResult item = searchBinderItemWithBoard(binder);
            // Rows are built only when the binder item is found and the page list is non-null;
            // otherwise the progress bar stays visible.
            if (item != null && arrPages != null) {
                item.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                int nLevel = item.getLevel() + 1;
                int nParentId = item.getId();
                List<SearchResult> list = new ArrayList<>();
                int nNextId = mAdapter.getNextId();
                for (BinderPage page : arrPages) {
                    String name = page.getName();
                    SearchResult curItem = new SearchResult(nNextId, name, true, false, nParentId, nLevel, false);
                    curItem.parent = item;
                    curItem.itemObject = page;
                    curItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    curItem.itemType = SearchResult.E_SearchItemType.ItemBinderPage;
                    curItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                    curItem.searchString = query;
                    // The " %1$d" placeholder is removed from the Page string, leaving only the
                    // label, which is then joined by a space with the name from BinderPageUtil.
                    String strPage = getString(R.string.Page);
                    strPage = strPage.replace(" %1$d", "");
                    String strName = String.format("%1$s %2$s", strPage, BinderPageUtil.getPageName(page));
                    // The page's own name wins, then the original document name, else no suffix.
                    // For example, label Page, util name X and page name Notes give "Page X:
                    // Notes".
                    if(!TextUtils.isEmpty(page.getName())) {
                        strName = String.format("%1$s: %2$s", strName, page.getName());
                    } else {
                        if (!TextUtils.isEmpty(page.getOriginalDocumentName())) {
                            strName = String.format("%1$s: %2$s", strName, page.getOriginalDocumentName());
                        }
                    }
                    curItem.setTitle(strName);
                    list.add(curItem);
                    nNextId++;
                }

                // File rows share the parent, level and id sequence with the page rows; for
                // example, two pages starting at id 10 make the files start at 12.
                for (BinderFile file : arrFile) {
                    String name = file.getName();
                    SearchResult curItem = new SearchResult(nNextId, name, true, false, nParentId, nLevel, false);
                    curItem.parent = item;
                    curItem.itemObject = file;
                    curItem.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
                    curItem.itemType = SearchResult.E_SearchItemType.ItemBinderFile;
                    curItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
                    curItem.searchString = query;
                    // An empty file name leaves the title set by the constructor.
                    if(!TextUtils.isEmpty(file.getName())) {
                        curItem.setTitle(file.getName());
                    }
                    list.add(curItem);
                    nNextId++;
                }

                // The child count covers pages and files together.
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
