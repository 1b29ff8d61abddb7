/*
 * Shows a checklist of the add-page app types that the feature mask allows, and writes the user's
 * choice back to AppManager. onCreate loads the saved selection into the shared AppType flags.
 * onViewCreated builds the rows through loadApps. A row tap flips that AppType's selected flag in
 * place. The Done action gathers the flagged rows in display order, hands them to AppManager,
 * saves them and closes the activity. Selection state lives on the enum constants themselves, so
 * every other user of AppType sees the same flags.
 */
package com.belrazo.binder.apps;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.apps.AppManager.AppType;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;

public class AddAppFragment extends BaseListFragment implements View.OnClickListener, ActionBarProvider {
    protected AppListAdapter adapter;

    /**
     * Each row's id is its AppType id. Each row keeps a ViewHolder in its tag, so bindView2 reuses
     * the looked-up children instead of searching the view again.
     */
    private static class AppListAdapter extends BaseObjectAdapter<AppType> {

        private static class ViewHolder {
            public ImageView icon;
            public TextView text;
            public SwitchCompat appSwitch;

            public ViewHolder(View v) {
                icon = (ImageView) v.findViewById(R.id.icon);
                text = (TextView) v.findViewById(R.id.text);
                appSwitch = (SwitchCompat) v.findViewById(R.id.switch_app_state);
            }

            /**
             * The switch only mirrors the enum's selected flag. Changes to that flag come from
             * onListItemClick, which then redraws the list.
             */
            public void bind(AppType app) {
                icon.setImageResource(app.getIconRes());
                text.setText(app.getTitleRes());
                appSwitch.setChecked(app.isSelected());
            }
        }

        public AppListAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            AppType app = getItem(position);
            return app.getId();
        }

        @Override
        protected View newView2(Context context, int position, ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(context).inflate(R.layout.row_app, null);
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        protected void bindView2(View view, Context context, int position) {
            AppType app = getItem(position);
            ((ViewHolder) view.getTag()).bind(app);
        }

    }

    /**
     * Loading happens here, before onViewCreated binds any rows, so each switch already shows the
     * saved choice. Later calls return at once because AppManager remembers that it has loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load selected apps
        AppManager.getInstance().loadSelectedApps();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right_text:
                // Update selected apps
                ArrayList<AppType> selectedApps = new ArrayList<AppType>();
                // Rows are walked in adapter order, so the list keeps the display order. For
                // example, rows Note, Local and Gallery with Note and Gallery switched on give
                // [APP_NOTE, APP_GALLERY].
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    AppType app = adapter.getItem(i);
                    if (app != null && app.isSelected()) {
                        selectedApps.add(app);
                    }
                }
                // An empty list is ignored by updateSelectedApps, so AppManager keeps its previous
                // list when nothing is checked.
                AppManager.getInstance().updateSelectedApps(selectedApps);

                // Save selected apps
                AppManager.getInstance().saveSelectedApps();

                AppUtils.finishActivity(getActivity());

                break;
            default:
                break;
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean inActionMode) {
        // The right button is hidden, then shown again with the Done label. onClick treats
        // btn_right_text as the Done action.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Repositories);
                actionBarView.hideLeftButton();
                actionBarView.hideRightButton();
                actionBarView.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_app, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new adapter is built each time the view is created, so the rows follow the current
        // feature mask and the current enum flags.
        loadApps();
        getListView().setAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (adapter != null) {
            AppType appType = adapter.getItem(position);
            if (appType != null) {
                // Only the shared enum flag changes here. Nothing reaches AppManager's list or the
                // preferences until Done, but other AppType users see the flag at once.
                appType.setSelected(!appType.isSelected());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The add order is the display order. Local SD is added without a check, which matches
     * isAvailable always returning true for it.
     */
    protected void loadApps() {
        adapter = new AppListAdapter(getActivity());
        if (AppType.APP_NOTE.isAvailable()) {
            adapter.add(AppType.APP_NOTE);
        }
        if (AppType.APP_WHITEBOARD.isAvailable()) {
            adapter.add(AppType.APP_WHITEBOARD);
        }
        adapter.add(AppType.APP_LOCAL_SD);
        if (AppType.APP_GALLERY.isAvailable()) {
            adapter.add(AppType.APP_GALLERY);
        }
        if (AppType.APP_CAMERA.isAvailable()) {
            adapter.add(AppType.APP_CAMERA);
        }
        if (AppType.APP_WEB.isAvailable()) {
            adapter.add(AppType.APP_WEB);
        }
        if (AppType.APP_DESKTOP.isAvailable()) {
            adapter.add(AppType.APP_DESKTOP);
        }
        if (AppType.APP_BINDER_PAGE.isAvailable()) {
            adapter.add(AppType.APP_BINDER_PAGE);
        }
        if (AppType.APP_DROPBOX.isAvailable()) {
        }
        if (AppType.APP_GDRIVE.isAvailable()) {
        }
    }
}
