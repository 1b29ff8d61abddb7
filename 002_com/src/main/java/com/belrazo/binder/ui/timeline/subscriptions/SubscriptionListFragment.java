package com.belrazo.binder.ui.timeline.subscriptions;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.core.webapp.SubscriptionApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The left list of subscribed apps, the counterpart of the timeline list: an app opens in the
 * right pane, and the Timeline entry switches back to the timeline.
 */
public class SubscriptionListFragment extends Fragment implements SubscriptionListPresenter.View {

    public interface ActionListener {
        void onItemClicked(String subscriptionAppId);

        void onSwitchToTimeline();
    }

    private ActionListener actionListener;
    private SubscriptionListPresenter presenter;
    private final List<SubscriptionApp> apps = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void setPresenter(SubscriptionListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showSubscriptionApps(List<SubscriptionApp> list) {
        apps.clear();
        apps.addAll(list);
        if (adapter != null) {
            adapter.clear();
            for (SubscriptionApp app : apps) {
                adapter.add(app.getName());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        TextView timeline = new TextView(getContext());
        timeline.setText(R.string.Timeline);
        timeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onSwitchToTimeline();
                }
            }
        });
        root.addView(timeline);

        ListView listView = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionListener != null && position < apps.size()) {
                    actionListener.onItemClicked(apps.get(position).getId());
                }
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        showSubscriptionApps(new ArrayList<>(apps));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            presenter.stop();
        }
        super.onStop();
    }
}
