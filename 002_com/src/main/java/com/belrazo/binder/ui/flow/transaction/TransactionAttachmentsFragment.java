/*
 * Screen that shows a transaction's attachments. The transaction comes from the fragment arguments
 * and is handed to a presenter in onCreate. Once the list and adapter exist, onViewCreated
 * attaches this view to the presenter, which pushes lists back through showAttachmentList.
 * Download taps from the adapter go to the presenter, and the left bar button pops the fragment.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.List;

import org.parceler.Parcels;

public class TransactionAttachmentsFragment extends MvpFragment<TransactionAttachmentsPresenterImpl> implements TransactionAttachmentsView, View.OnClickListener, SimpleBarConfigurationFactory {
    public static final String TAG = TransactionAttachmentsFragment.class.getSimpleName();

    private RecyclerView recyclerView;

    private TransactionAttachmentsAdapter adapter;
    private RecyclerView.AdapterDataObserver adapterDataObserver;

    /**
     * Rebuilt from the parcelled value object on each call, in both onCreate and onViewCreated;
     * returns null when there are no arguments, no such key or an empty parcel.
     */
    private BinderTransaction getTransaction() {
        if (getArguments() == null)
            return null;

        if (getArguments().containsKey("arg_binder_transaction")) {
            BinderTransactionVO vo = Parcels.unwrap(getArguments().getParcelable("arg_binder_transaction"));
            if (null != vo) {
                return vo.toBinderTransaction();
            }
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built before any view exists and gets the view only at the end of
        // onViewCreated.
        mPresenter = new TransactionAttachmentsPresenterImpl();
        mPresenter.initialize(getTransaction());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_attachments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Paired with unregisterForContextMenu in onDestroyView.
        registerForContextMenu(recyclerView);

        this.adapter = new TransactionAttachmentsAdapter(getTransaction(), new TransactionAttachmentsAdapter.OnActionListener() {
            @Override
            public void onDownloadAction(EntityBase pageOrFile) {
                if (mPresenter != null)
                    mPresenter.download(pageOrFile);

            }
        });

        // Registered here and unregistered in onDestroyView, so each created view has exactly one
        // registration.
        this.adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {

            }
        };
        this.adapter.registerAdapterDataObserver(adapterDataObserver);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setAdapter(adapter);

        // Called last, so a list the presenter pushes right away finds the adapter already set on
        // the RecyclerView.
        if (mPresenter != null)
            mPresenter.onViewCreate(this);
    }

    @Override
    public void onDestroyView() {
        // adapter is non-null only once onViewCreated has run.
        if (adapter != null)
            adapter.unregisterAdapterDataObserver(adapterDataObserver);
        unregisterForContextMenu(recyclerView);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Only the left text button is handled; clicks on any other view are ignored.
        if (R.id.btn_left_text == vId) {
            onClose();
        }
    }

    @Override
    public void showAttachmentList(List<EntityBase> entityBases) {
        // A list that arrives while adapter is still null, before onViewCreated, is dropped.
        if (adapter != null)
            adapter.setData(entityBases);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean singleFrame) {
        // The bar shows the default back button, hides the right button and uses the Attachments
        // title.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView configurator) {
                configurator.showDefaultBackButton(0);
                configurator.hideRightButton();
                configurator.setTitle(getString(R.string.Attachments));
            }
        };
    }

    protected void onClose() {
        // Pops this fragment through UIDevice using the hosting activity.
        UIDevice.popFragment(getActivity());
    }

    /**
     * Created during construction with this fragment.
     */
    protected final PermissionHelper<MXFragment> mPermissionHelper = PermissionHelper.newInstance(this);
}
