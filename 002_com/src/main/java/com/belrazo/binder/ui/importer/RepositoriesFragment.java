/*
 * Shows the import entries as a list of rows with switches, lets the user toggle them, and saves
 * the result through a presenter when the bar's right button is pressed. Entries arrive as a
 * string argument that parseEntries decodes in onCreate, where the presenter is also built. Once
 * the view exists, onViewCreated creates the adapter and attaches the presenter, which calls
 * setListItems to fill the list. Row taps flip each entry's active flag in place. onClick then
 * gathers the adapter's items for presenter.save and closes the adaptive UI, and onDestroy
 * releases the presenter.
 */
package com.belrazo.binder.ui.importer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.FileImportEntry;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class RepositoriesFragment extends MXListFragment implements RepositoriesView, View.OnClickListener, SimpleBarConfigurationFactory {
    public static final String ARG_KEY_AVAILABLE_ENTRIES = "available-entries";
    private FileImportAdapter adapter;
    private RepositoriesPresenter presenter;

    /**
     * Joins entries as "id=active" pairs separated by ";" with no trailing separator, for example
     * ids 3 (active) and 5 (inactive) give "3=true;5=false". The counter i skips the separator
     * after the last pair, and an empty list gives "".
     */
    public static String entries2String(@NonNull List<FileImportEntry> list) {
        int count = list.size();
        StringBuilder str = new StringBuilder(count * 8);
        int i = 0;
        for (FileImportEntry entry : list) {
            str.append(entry.getId()).append("=").append(entry.isActive());
            if (++i != count) {
                str.append(";");
            }
        }
        return str.toString();
    }

    /**
     * Reverses entries2String: a piece that does not split into exactly two parts around "=" is
     * dropped. Boolean.valueOf yields true only for "true" ignoring case, so any other flag text
     * becomes false. A non-numeric id makes Integer.valueOf throw NumberFormatException.
     */
    private static List<FileImportEntry> parseEntries(@NonNull String str) {
        String[] ss = str.split(";");
        List<FileImportEntry> entries = new ArrayList<>(ss.length);
        for (String s : ss) {
            String[] info = s.split("=");
            if (info.length == 2) {
                final int id = Integer.valueOf(info[0]);
                FileImportEntry entry = new FileImportEntry(id, Boolean.valueOf(info[1]));
                // Cloud storage entries get no color filter, which makes the adapter use its
                // second row type for them.
                if (AddFileManager.isCloudStorageEntry(id)) {
                    entry.setColorFilter(false);
                }
                entries.add(entry);
            }
        }
        return entries;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs fragment arguments to be set; a missing or empty string gives an empty list
        // instead of being parsed.
        String strEntries = getArguments().getString(ARG_KEY_AVAILABLE_ENTRIES);
        Context ctx = ApplicationDelegate.getContext();
        List<FileImportEntry> entries;
        if (TextUtils.isEmpty(strEntries)) {
            entries = new ArrayList<>(0);
        } else {
            entries = parseEntries(strEntries);
        }

        // The presenter exists before any view; it only receives this fragment later, in
        // onViewCreated.
        this.presenter = new RepositoriesPresenterImpl(ctx, entries);
    }

    @Override
    public void onClick(View v) {
        // Reacts only to the bar's right text button, which getBarConfiguration labels Done.
        if (v.getId() == R.id.btn_right_text) {
            // Collects the adapter's entries in display order, skipping nulls. They are the same
            // objects onListItemClick toggles, so their flags carry the user's taps.
            List<FileImportEntry> items = new ArrayList<>();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                FileImportEntry item = adapter.getItem(i);
                if (item != null) {
                    items.add(item);
                }
            }
            if (null != presenter) {
                presenter.save(items);
            }
            // Runs even when the presenter is already gone, so the screen closes without saving in
            // that case.
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void setListItems(List<FileImportEntry> entries) {
        // A null or empty list leaves the adapter untouched.
        if (entries != null && !entries.isEmpty()) {
            adapter.addAll(entries);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean inAdaptiveUI) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Repositories);
                actionBar.hideLeftButton();
                actionBar.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_repositories, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before presenter.onViewCreate, because that call feeds entries
        // back through setListItems.
        adapter = new FileImportAdapter(getActivity());
        getListView().setAdapter(adapter);
        if (null != presenter) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (null != presenter) {
            // Detaches the view from the presenter before the views are torn down, so it holds no
            // stale reference.
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (null != presenter) {
            // Nulling the presenter makes any later onClick skip the save.
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (null != adapter) {
            FileImportEntry entry = adapter.getItem(position);
            if (entry != null) {
                // Changes only the in-memory entry; nothing is stored until Done.
                // notifyDataSetChanged redraws the row so the switch shows the new state.
                entry.setActive(!entry.isActive());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uses two row layouts, chosen per entry by its color-filter flag.
     */
    private static class FileImportAdapter extends EnhancedArrayAdapter<FileImportEntry> {

        FileImportAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            // Uses the entry id as the row id.
            return getItem(position).getId();
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            ViewHolder vh = (ViewHolder) view.getTag();
            vh.bind(getItem(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Color-filtered entries are type 0 (row_app) and the rest are type 1
            // (row_app_no_colorfilter). getViewTypeCount must stay at 2 to match.
            FileImportEntry entry = getItem(position);
            if (entry.isColorFilter()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            View view;
            // The ViewHolder is stored as the view's tag so bindView can fetch it when the row is
            // reused.
            if (getItemViewType(position) == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.row_app, null);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.row_app_no_colorfilter, null);
            }

            ViewHolder vh = new ViewHolder(view);

            view.setTag(vh);
            return view;
        }

        /**
         * Caches the row's child views so they are looked up once per inflated row.
         */
        private static class ViewHolder {

            final ImageView iconView;
            final TextView textView;
            final SwitchCompat stateSwitch;

            ViewHolder(View root) {
                iconView = (ImageView) root.findViewById(R.id.icon);
                textView = (TextView) root.findViewById(R.id.text);
                stateSwitch = (SwitchCompat) root.findViewById(R.id.switch_app_state);
            }

            void bind(FileImportEntry entry) {
                // The icon and label are looked up from the entry id through
                // AddFileManager.UIConfig, and the switch mirrors the active flag.
                final int id = entry.getId();
                iconView.setImageResource(AddFileManager.UIConfig.getIconResId(id));
                textView.setText(ApplicationDelegate.getString(AddFileManager.UIConfig.getLabelResId(id)));
                stateSwitch.setChecked(entry.isActive());
            }
        }
    }
}
