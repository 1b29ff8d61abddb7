/*
 * Shows who has read a single binder feed, in a vertical list. onViewCreated sets up the list,
 * restores the feed from the BinderFeedVO argument, and drives the presenter through initialize,
 * onViewCreate and fetchReadReceipts in that order. The presenter then calls back setReadStatus
 * with the full list, and onUserEnterBinder as users enter the binder. onDestroyView releases the
 * presenter's interactor.
 */
package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.List;

import org.parceler.Parcels;

public class ReadReceiptsDetailFragment extends MXFragment implements ReadReceiptsView,
        SimpleBarConfigurationFactory, View.OnClickListener {

    private ReadReceiptsPresenter presenter;

    private RecyclerView recyclerView;
    private ReadReciptsAdapter adapter;
    /**
     * The feed whose receipts are shown; it stays null when the argument cannot be turned into a
     * feed.
     */
    private BinderFeed feed;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_read_receipts_detail, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter is created before the early returns below, so onDestroyView always finds
        // one to clean up.
        presenter = new ReadReceiptsPresenterImpl();

        recyclerView = (RecyclerView) mRootView.findViewById(R.id.read_receipts_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReadReciptsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // getArguments() must be non-null here; the feed arrives Parceler-wrapped under the key
        // BinderFeedVO.
        Parcelable parcelable = getArguments().getParcelable("BinderFeedVO");
        BinderFeedVO feedVO = Parcels.unwrap(parcelable);
        // Without a VO or a feed, the presenter is never initialized and the list stays empty.
        if (feedVO == null) {
            return;
        }

        feed = feedVO.toBinderFeed();
        if (feed == null) {
            return;
        }

        // Order matters: initialize stores the binder that onViewCreate reads to create and load
        // the interactor, and fetchReadReceipts needs that interactor.
        presenter.initialize(feed.getBinderObject());
        presenter.onViewCreate(this);
        presenter.fetchReadReceipts(feed);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is non-null once onViewCreated has run; cleanup releases its interactor.
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean reset) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Info);
                actionBarView.showLeftButtonAsImage(R.drawable.ic_chevron_left);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_image) {
            // The left chevron closes the whole hosting activity, not just this fragment.
            getActivity().finish();
        }
    }

    @Override
    public void setReadStatus(List<BinderInteractor.ReadStatus> items) {
        if (adapter != null) {
            // The full list replaces the adapter's statuses, then changeDataSet refreshes the
            // rows.
            adapter.setReadStatuses(items);
            adapter.changeDataSet();
        }
    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
        if (adapter != null) {
            adapter.onUserEnterBinder(readStatus);
        }
    }
}
