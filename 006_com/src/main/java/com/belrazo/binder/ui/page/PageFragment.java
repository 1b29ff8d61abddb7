/*
 * Fragment hosting a single page view. newInstance stores the position and a parcelable id
 * reference whose class records whether the entity was a file or a page; onCreate rebuilds a bare
 * entity from it, and onCreateView picks the page type from that entity and asks the shared
 * factory for a matching BasePageView. The page control and the user-visible hint reach the view
 * whichever arrives first, and any host and the view are released on destroy.
 */
package com.belrazo.binder.ui.page;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.pager.PageLink;
import com.belrazo.binder.ui.pager.PageRef;

public class PageFragment extends Fragment implements PageListener {
    private static final String TAG = PageFragment.class.getSimpleName();
    private Entity entity;
    public BasePageView pageView;
    private PageController host;
    private PageControl pageControl;


    public static PageFragment newInstance(Entity entity, int position) {
        PageFragment fragment = new PageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        // Only id and objectId are kept; entities of other types store no reference, leaving
        // entity null after onCreate.
        if (entity instanceof FileEntity) {
            PageLink link = new PageLink();
            link.setId(entity.getId());
            link.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", link);
        } else if (entity instanceof PageEntity) {
            PageRef ref = new PageRef();
            ref.setId(entity.getId());
            ref.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", ref);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments, as newInstance sets them; without them getArguments returns null and
        // this throws.
        Object entityArg = getArguments().getParcelable("entity");
        if (entityArg instanceof PageLink) {
            entity = new FileEntity();
            entity.setId(((PageLink) entityArg).getId());
            entity.setObjectId(((PageLink) entityArg).getObjectId());
        } else if (entityArg instanceof PageRef) {
            entity = new PageEntity();
            entity.setId(((PageRef) entityArg).getId());
            entity.setObjectId(((PageRef) entityArg).getObjectId());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageView != null) {
            pageView.setUserVisible(getUserVisibleHint());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (host != null) {
            host.release();
            host = null;
        }
        if (pageView != null) {
            pageView.release();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = new RelativeLayout(getContext());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Default when no type is found; the shown factory maps 1 to no view, so such pages get an
        // empty root.
        int pageType = 1;
        if (entity instanceof PageEntity) {
            Log.i(TAG, "createRootView(), it is a page.");
            pageType = ((PageEntity) entity).getPageType();
        } else if (entity instanceof FileEntity) {
            Log.i(TAG, "createRootView(), it is a file.");
            // The file's child page supplies the type only when one is set.
            PageEntity child = ((FileEntity) entity).getPage();
            if (child != null) {
                pageType = child.getPageType();
            }
        }

        Log.i(TAG, "createRootView(), page type = " + pageType);
        // The view can be recreated while the fragment lives, so the previous page view is
        // released first.
        if (this.pageView != null) {
            this.pageView.release();
        }
        this.pageView = createPageView(pageType);
        if (this.pageView == null) {
            Log.e(TAG, "createRootView mPageContainer is null!");
            return rootView;
        }
        // Passes any control set earlier; setPageControl covers the opposite order.
        this.pageView.setPageControl(this.pageControl);
        this.pageView.setTag(entity);
        rootView.addView(this.pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment with the host only when a host is present.
        if (host != null) {
            host.setListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (host != null) {
            host.detach();
        }
        Log.w(TAG, "onDestroyView");
    }

    public final boolean isEditable() {
        if (this.pageView != null) {
            return this.pageView.isEditable();
        }
        return false;
    }

    public final Entity getEntity() {
        return entity;
    }

    public final int getPosition() {
        // Returns -1 when the arguments or the position key are missing.
        if (super.getArguments() == null) {
            return -1;
        }
        return super.getArguments().getInt("position", -1);
    }

    /**
     * Overridable hook; the default uses the shared factory and may return null for unknown types.
     */
    protected BasePageView createPageView(int type) {
        return PageViewFactoryHolder.getInstance().create(
                getContext(), type);
    }

    public final void setPageControl(PageControl control) {
        Log.w(TAG, "setPageControl pageControl=" + control);
        this.pageControl = control;
        if (this.pageView != null) {
            this.pageView.setPageControl(this.pageControl);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Forwarded so the page view follows visibility changes between resumes, not only at
        // onResume.
        super.setUserVisibleHint(isVisibleToUser);
        if (pageView != null) {
            pageView.setUserVisible(isVisibleToUser);
        }
    }
}
