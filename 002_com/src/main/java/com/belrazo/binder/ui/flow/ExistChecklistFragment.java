/*
 * Screen that lists the existing checklist templates of a flow and lets the user pick one.
 * onCreate builds the adapter and a presenter for the flow passed in the arguments; onViewCreated
 * attaches the adapter and a search box, then hands the view to the presenter, which fills the
 * list through setListData. Each text change refilters the list, and picking a template notifies
 * the presenter and closes the screen.
 */
package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.common.framework.R;

import java.util.List;

import org.parceler.Parcels;

public class ExistChecklistFragment extends MvpFragment<ExistChecklistPresenter> implements ExistChecklistView, SimpleBarConfigurationFactory, ExistChecklistAdapter.OnViewsClickListener, View.OnClickListener {
    public static final String TAG = ExistChecklistFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ExistChecklistAdapter adapter;
    private ClearableEditText searchQuery;

    private void applyFilter(String keyword) {
        if (adapter != null) {
            adapter.setFilterString(keyword);
            adapter.filter();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists so that onViewCreated can attach it.
        adapter = new ExistChecklistAdapter(this);

        // The arguments must hold a parcel under "BinderFlowVO"; it is unwrapped and converted
        // into the flow the presenter works on.
        BinderFlowVO flow = Parcels.unwrap(getArguments().getParcelable("BinderFlowVO"));
        this.mPresenter = new ExistChecklistPresenterImpl();
        this.mPresenter.initialize(flow.toBinderFlow());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exist_checklist, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        searchQuery = (ClearableEditText) view.findViewById(R.id.search_query);
        searchQuery.setOnEventListener(new ClearableEditText.OnEventListener() {

            @Override
            public void onTextCleared() {
            }

            @Override
            public void onTextChanged(String s) {
                applyFilter(s);
            }
        });

        // Called last so that the list and its adapter exist before the presenter delivers data.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void setListData(List<ChecklistTemplate> list) {
        if (adapter != null) {
            // The adapter does not notify on setData, so the refresh is triggered here.
            adapter.setData(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean reselect) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView barView) {
                barView.showDefaultBackButton(0);
                barView.hideRightButton();
                barView.setTitle(getString(R.string.Existing_List));
            }
        };
    }

    @Override
    public void onItemClick(ChecklistTemplate checklist) {
        // A null selection is ignored; otherwise the presenter is told first and the screen then
        // closes.
        if (checklist == null)
            return;

        if (mPresenter != null) {
            mPresenter.onTemplateSelect(checklist);
        }
        onClose();
    }

    protected void onClose() {
        UIDevice.popFragment(getActivity());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_left_text) {
            onClose();
        }
    }
}
