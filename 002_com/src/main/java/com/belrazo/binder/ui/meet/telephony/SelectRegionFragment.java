/*
 * Shows the call-in numbers as a list for the user to pick from, and hands the choice back as an
 * activity result. onCreate reads the current location and number from the arguments and creates
 * the presenter. onViewCreated builds the adapter with them and then asks the presenter to fill it
 * through setListItems. Tapping a row returns that row's location and number under the same keys
 * the arguments use, while the Cancel bar button closes the screen without a result.
 */
package com.belrazo.binder.ui.meet.telephony;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrazo.binder.model.entity.PhoneNumberInfo;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MxSession;

import java.util.List;

public class SelectRegionFragment extends MXFragment implements SelectRegionView, SimpleBarConfigurationFactory,
AdapterView.OnItemClickListener, View.OnClickListener {
    private DialInListAdapter adapter;
    private ListView listView;
    private SelectRegionPresenter presenter;

    private String location;
    private String number;


    // destroy this adaptive UI properly
    private void onClose() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }


    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isMainView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView barView) {
                barView.setTitle(R.string.country_or_region);
                barView.hideLeftButton();
                barView.showRightButtonAsNormal(R.string.Cancel);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // bundle. Missing keys just leave the fields null.
        location = (String) super.getArguments().get("extra_key_location");
        number = (String)super.getArguments().get("extra_key_number");
        presenter = new SelectRegionPresenterImpl();
        // The presenter's initial data type is Void, so null is the only value it can take.
        presenter.initialize(null);
    }

    @Override
    public void onDestroy() {
        if(presenter!=null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_region, container,false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView)mRootView.findViewById(android.R.id.list);
        // The adapter must exist before presenter.onViewCreate runs, because setListItems drops
        // the items while the adapter is null.
        adapter = new DialInListAdapter(getActivity(),location,number);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        if(presenter!=null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        if(presenter!=null) {
            // Releases the presenter's reference to this fragment as its view, while the fragment
            // object itself stays until onDestroy.
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void setListItems(List<PhoneNumberInfo> items) {
        if(adapter !=null) {
            adapter.addAll(items);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the right text button, shown as Cancel by the bar configuration, closes the screen.
        if(v.getId()==R.id.btn_right_text) {
            onClose();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The local name shadows the number field, so the tapped row's values are returned, not
        // the ones from the arguments.
        PhoneNumberInfo number = ((EnhancedArrayAdapter<PhoneNumberInfo>)adapter).getItem(position);
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putString("extra_key_location",number.location);
        extras.putString("extra_key_number",number.number);
        data.putExtras(extras);
        // Closes the adaptive UI and delivers RESULT_OK with the extras to the caller.
        UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK,data);
    }
}
