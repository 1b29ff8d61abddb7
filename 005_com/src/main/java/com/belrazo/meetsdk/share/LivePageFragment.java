/*
 * Shows one page of the meeting pager. For page type 80 it builds a screen-share container; any
 * other type gets a container from the shared page-container factory. The screen-share container
 * is kept in a field and, when the session and screen-share providers exist, registered as the
 * attendee view so shared screens are drawn into this fragment. After the view is created, the
 * fragment restores the sharing view if it is visible and disables position comments. When the
 * view is destroyed, it drops the provider reference and releases the container.
 */
package com.belrazo.meetsdk.share;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.PageContainerProvider;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.screenshare.MxDSPageContainerView;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.util.Log;

public class LivePageFragment extends PageFragment {
    private static final String TAG = LivePageFragment.class.getSimpleName();
    private MxDSPageContainerView screenShareContainer;
    private MxScreenShareProvider screenShareProvider;

    /**
     * Does nothing unless the fragment is user-visible and a screen-share container has been
     * built; pages of other types never set one.
     */
    private void restoreScreenShareIfVisible() {
        if (this.getUserVisibleHint() && this.screenShareContainer != null) {
            this.screenShareContainer.restoreScreenShareView();
        }

    }

    /**
     * Only a BinderPage gets an entity argument, copied into a CorePageVO holding its id and
     * object id. Any other entity, or null, produces arguments holding the position alone.
     */
    public static LivePageFragment newInstance(EntityBase entity, int position) {
        LivePageFragment fragment = new LivePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        if (entity instanceof BinderPage) {
            CorePageVO entityVO = new CorePageVO();
            entityVO.setId(entity.getId());
            entityVO.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", entityVO);
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    public LivePageFragment() {
    }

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
        // Runs after super.onViewCreated, so it takes effect only if a screen-share container
        // exists by then.
        this.restoreScreenShareIfVisible();
        this.setPositionCommentEnable(false);
    }

    @Override
    protected PageContainer getPageContainer(int type) {
        // 80 is the screen share page type
        if (type != 80) {
            return PageContainerProvider.getPageContainerFactory().create(this.getContext(), type);
        } else {
            MxDSPageContainerView livePageContainer = new MxDSPageContainerView(this.getContext());
            // Kept so that restoreScreenShareIfVisible and onDestroyView can reach the container
            // later.
            this.screenShareContainer = livePageContainer;
            // Either the session provider or its screen-share provider may be null. In that case
            // the container is still returned, just not registered as the attendee view.
            if (MxSessionManager.getInstance().getSessionProvider() != null) {
                MxScreenShareProvider screenShareProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
                this.screenShareProvider = screenShareProvider;
                if (screenShareProvider != null) {
                    this.screenShareProvider.setAttendeeViewContainer(livePageContainer);
                }
            }

            return livePageContainer;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView mScreenShareProvider=" + this.screenShareProvider);
        if (this.screenShareProvider != null) {
            // Only this fragment's reference is dropped; the provider is not told to detach the
            // container.
            this.screenShareProvider = null;
        }

        if (this.screenShareContainer != null) {
            // Released and then cleared, so a later view builds a fresh container and restore
            // never reaches a released one.
            this.screenShareContainer.releaseResource();
            this.screenShareContainer = null;
        }

    }

    @Override
    public void setPositionCommentEnable(boolean enabled) {
        if (this.getPageContainer() != null) {
            this.getPageContainer().setPositionCommentEnable(false);
        }

    }
}
