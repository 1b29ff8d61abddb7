/*
 * Hosts a pager of meet pages for one binder object. The object id and sharing page id are set
 * through the setters, written to the saved state, and read back in onCreate after recreation.
 * onCreateView inflates the layout chosen by getLayoutId, which subclasses override. It then wraps
 * the object id in a BinderObject inside a CorePagerVO, tags the pager with it and attaches a
 * MeetPagerAdapter. When the view is torn down, its drawables are detached and its view tree is
 * emptied.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerVO;

/**
 * Page Pager view fragment
 */
public class SharingFragment extends Fragment {
    private final static String EXTRA_KEY_VO = "vo";

    public static final String ARGS_OBJECT_ID = "objectId";
    public static final String ARGS_PAGE_ID = "pageId";

    protected View mRootView;
    protected BinderPager mPager;
    protected CorePagerVO mPagerVO;
    protected MeetPagerAdapter mPagerAdapter;
    protected BinderPage mCurrentPage;

    protected String mObjectId;
    protected String mSharingPageId;

    /**
     * Must be called before onCreateView, because the object id is only read when the pager VO is
     * built there.
     */
    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public void setSharingPageId(String pageId) {
        mSharingPageId = pageId;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Only a recreated fragment has saved state; a fresh one keeps whatever the setters
        // stored.
        if (savedInstance != null) {
            mObjectId = savedInstance.getString(ARGS_OBJECT_ID);
            mSharingPageId = savedInstance.getString(ARGS_PAGE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        mPager = (BinderPager) mRootView.findViewById(R.id.pager);
        mPager.setOffscreenPageLimit(0);
        mPagerAdapter = new MeetPagerAdapter(getFragmentManager());

        mPagerVO = new CorePagerVO();
        BinderObject binder = new BinderObject();
        binder.setObjectId(mObjectId);
        mPagerVO.setBinder(binder);
        mPager.setTag(mPagerVO);
        mPager.setAdapter(mPagerAdapter);

        return mRootView;
    }

    protected int getLayoutId() {
        return R.layout.fragment_sharing_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_OBJECT_ID, mObjectId);
        outState.putString(ARGS_PAGE_ID, mSharingPageId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        unbindDrawables(mRootView);
        super.onDestroyView();
    }

    /**
     * Walks the tree depth-first, dropping background drawable callbacks and ImageView drawables
     * so they no longer hold their views, then removes each ViewGroup's children after visiting
     * them. An AdapterView is neither recursed into nor emptied, because its removeAllViews throws
     * UnsupportedOperationException.
     */
    private void unbindDrawables(View rootView) {
        if (rootView != null) {
            if (rootView.getBackground() != null) {
                rootView.getBackground().setCallback(null);
            }
            if (rootView instanceof ImageView) {
                ((ImageView) rootView).setImageDrawable(null);
            }

            boolean isAdapterView = rootView instanceof AdapterView;
            if (rootView instanceof ViewGroup && !isAdapterView) {
                for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) rootView).getChildAt(i));
                }
                ((ViewGroup) rootView).removeAllViews();
            }
        }
    }
}
