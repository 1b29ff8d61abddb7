package com.belrazo.binder.ui.teams;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserTeamsInteractor;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.teams.profile.TeamProfileFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.EntityVO;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The user's teams. A tap opens the team's profile: through OnTeamItemListener when one is set
 * (the right pane of a two-pane tab), else as a screen of its own.
 */
public class TeamsFragment extends MXFragment implements UserTeamsInteractor.OnUserTeamCallback,
        AdapterView.OnItemClickListener {

    public interface OnTeamItemListener {
        void showTeamProfile(Bundle args);
    }

    public interface OnTeamsListener {
        void onTeamsDeleted(List<EntityBase> teams);
    }

    private OnTeamItemListener teamItemListener;
    private OnTeamsListener teamsListener;
    private UserTeamsInteractor interactor;
    private ArrayAdapter<String> adapter;
    private final List<UserTeam> teams = new ArrayList<>();

    public void setOnTeamItemListener(OnTeamItemListener listener) {
        teamItemListener = listener;
    }

    public void setOnTeamsListener(OnTeamsListener listener) {
        teamsListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_team_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        interactor = new UserTeamsInteractorImpl();
        interactor.setOnUserTeamCallback(this);
        interactor.subscribe(new Interactor.Callback<Collection<UserTeam>>() {
            @Override
            public void onCompleted(Collection<UserTeam> result) {
                teams.clear();
                if (result != null) {
                    teams.addAll(result);
                }
                refresh();
            }

            @Override
            public void onError(int errorCode, String description) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onTeamsCreated(Collection<UserTeam> created) {
        teams.addAll(created);
        refresh();
    }

    @Override
    public void onTeamsDeleted(Collection<UserTeam> deleted) {
        teams.removeAll(deleted);
        refresh();
        if (teamsListener != null) {
            teamsListener.onTeamsDeleted(new ArrayList<EntityBase>(deleted));
        }
    }

    @Override
    public void onTeamsUpdated(Collection<UserTeam> updated) {
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserTeam team = teams.get(position);
        Bundle args = new Bundle();
        if (getArguments() != null) {
            args.putAll(getArguments());
        }
        EntityVO vo = new EntityVO();
        vo.setObjectId(team.getObjectId());
        vo.setItemId(team.getId());
        args.putParcelable("vo", Parcels.wrap(vo));
        if (teamItemListener != null) {
            teamItemListener.showTeamProfile(args);
        } else {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), TeamProfileFragment.class.getName(),
                    args, "team_profile_fragment");
        }
    }

    private void refresh() {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (UserTeam team : teams) {
            adapter.add(team.getName());
        }
        adapter.notifyDataSetChanged();
    }
}
