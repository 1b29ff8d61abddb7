/*
 * Shows one live meet page. For the screen share page type it builds a ScreenShareContainerView,
 * keeps it, and registers it as the data event listener of the current session's screen share
 * provider. Every other type comes from the shared page container factory. After the view is
 * created and the page is visible to the user, the screen share view is restored. When the view is
 * destroyed, the listener is detached and the view's resources are released. newInstance packs the
 * position and, for binder pages, a page VO into the arguments.
 */
package com.belrazo.meetsdk.screenshare;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.PageContainerProvider;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.internal.MxSessionManager;

/**
 * Page fragment for live meet pages, including screen share
 */
public class LivePageFragment extends PageFragment {

    private static final String TAG = LivePageFragment.class.getSimpleName();
    private ScreenShareContainerView mScreenShareView;
    private MxScreenShareProvider mScreenShareProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateContents();
    }

    @Override
    protected PageContainer getPageContainer(int type) {
        // 80 is the screen share page type
        if (type == 80) {
            ScreenShareContainerView ssPage = new ScreenShareContainerView(getContext());
            mScreenShareView = ssPage;
            if (MxSessionManager.getInstance().getSessionProvider() != null) {
                // The provider is looked up only when a session provider exists; otherwise the
                // container is returned without a data listener.
                mScreenShareProvider = (MxScreenShareProvider) MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
                mScreenShareProvider.setDataEventListener(ssPage);
            }
            return ssPage;
        }
        return PageContainerProvider.getPageContainerFactory().create(getContext(), type);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroy mScreenShareProvider=" + mScreenShareProvider);
        if (mScreenShareProvider != null) {
            mScreenShareProvider.setDataEventListener(null);//set null firstly ,then release instance...
            mScreenShareProvider = null;
        }
        // The view is released only after the listener is detached. Clearing the field means a
        // repeated onDestroyView will not release the same view twice.
        if (mScreenShareView != null) {
            mScreenShareView.releaseResource();
            mScreenShareView = null;
        }
    }

    private void updateContents() {
        if (getUserVisibleHint() && null != mScreenShareView) {
            mScreenShareView.restoreScreenShareView();
        }
    }

    public static LivePageFragment newInstance(EntityBase entity, int position) {
        LivePageFragment fragment = new LivePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        // Only BinderPage entities are stored, reduced to a CorePageVO holding the id and object
        // id; for any other entity type the arguments carry just the position.
        if (entity instanceof BinderPage) {
            CorePageVO pageVO = new CorePageVO();
            pageVO.setId(entity.getId());
            pageVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", pageVO);
        }
        fragment.setArguments(args);
        return fragment;
    }
}
