/*
 * Lists annotation tools with an on/off switch for each one, lets a row tap toggle its tool, and
 * passes the active tools to the presenter for saving when the btn_right_text view is clicked. The
 * presenter is created in onCreate. The adapter is built in onViewCreated, and only after that is
 * the fragment handed to the presenter, because the presenter pushes the loaded tools back through
 * setListItems right away. Before the tools reach the adapter, they are filtered by an optional
 * bitmask taken from the fragment arguments. Toggles live only in the adapter's ToolEntry objects
 * until saveAndClose collects them.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ToolsFragment extends MXListFragment implements ToolsView, View.OnClickListener, SimpleBarConfigurationFactory {
    private ToolsPresenter presenter;

    /**
     * Each row view is inflated once in newView with a ViewHolder stored in its tag, and bindView
     * reuses that holder to fill the icon, label and switch for whatever entry the row now shows.
     */
    private static class ToolsAdapter extends EnhancedArrayAdapter<ToolEntry> {
        private static class ViewHolder {
            public ImageView icon;
            public TextView label;
            public SwitchCompat stateSwitch;

            public ViewHolder(View v) {
                icon = (ImageView)v.findViewById(R.id.icon);
                label = (TextView)v.findViewById(R.id.text);
                stateSwitch = (SwitchCompat)v.findViewById(R.id.switch_app_state);
            }

            /**
             * Maps tool ids 0 to 10 to an icon and a label, then sets the switch from isActive, so
             * a row must be rebound before a toggled state shows.
             */
            public void bind(ToolEntry entry) {
                switch (entry.getId()) {
                    case 0 :
                        icon.setImageResource(R.drawable.annotation_pen);
                        label.setText(R.string.Pen);
                        break;
                    case 1 :
                        icon.setImageResource(R.drawable.annotation_text);
                        label.setText(R.string.Text);
                        break;
                    case 2 :
                        icon.setImageResource(R.drawable.annotation_rect);
                        label.setText(R.string.Rectangle);
                        break;
                    case 3 :
                        icon.setImageResource(R.drawable.annotation_arrow);
                        label.setText(R.string.Arrow);
                        break;
                    case 4 :
                        icon.setImageResource(R.drawable.annotation_eraser);
                        label.setText(R.string.Eraser);
                        break;
                    case 5 :
                        icon.setImageResource(R.drawable.annotation_highlight);
                        label.setText(R.string.Highlight_Pen);
                        break;
                    case 6:
                        icon.setImageResource(R.drawable.annotation_text_speech_bubble);
                        label.setText(R.string.Speech_Bubbles);
                        break;
                    case 7:
                        icon.setImageResource(R.drawable.annotation_image);
                        label.setText(R.string.Image);
                        break;
                    case 8:
                        icon.setImageResource(R.drawable.annotation_oval);
                        label.setText(R.string.Oval);
                        break;
                    case 9:
                        icon.setImageResource(R.drawable.annotation_line);
                        label.setText(R.string.Line);
                        break;
                    case 10:
                        icon.setImageResource(R.drawable.annotation_selecttool);
                        label.setText(R.string.Select_Tool);
                        break;
                    default :
                        icon.setImageResource(0);
                        label.setText(0);
                        break;
                }

                stateSwitch.setChecked(entry.isActive());
            }
        }

        public ToolsAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            // Uses the tool's own id as the row id, so the id passed to onListItemClick is the
            // tool id rather than the position.
            return super.getItem(position).getId();
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            // The holder was attached in newView, so every row that reaches bindView already
            // carries one.
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.bind(super.getItem(position));
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int typeIndex) {
            View view = LayoutInflater
                .from(context)
                .inflate(R.layout.row_app, null);
            view.setTag(new ViewHolder(view));
            return view;
        }
    }

    protected ToolsAdapter mListAdapter;
    public static final String EXTRA_ANNOTATION_TOOL_CONFIG = "extra_annotation_config";
    /**
     * Bitmask of allowed tools read from the arguments; -1, kept when the key is absent, turns
     * filtering off.
     */
    private int annotationConfig = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args.containsKey(EXTRA_ANNOTATION_TOOL_CONFIG)) {
            annotationConfig = args.getInt(EXTRA_ANNOTATION_TOOL_CONFIG, -1);
        }

        // The presenter and its interactor get the context here, before any view exists; the view
        // is attached later in onViewCreated.
        presenter = new ToolsPresenterImpl();
        presenter.initialize(getContext());
    }

    @Override
    public void onClick(View view) {
        // Only the btn_right_text view triggers saving; clicks on any other view are ignored.
        if (view.getId() == R.id.btn_right_text) {
            saveAndClose();
        }
    }

    private void saveAndClose() {
        // Collects only rows whose switch is on, so inactive tools are left out of the saved list
        // entirely.
        List<ToolEntry> entries = new ArrayList();
        int count = mListAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            ToolEntry entry = mListAdapter.getItem(i);
            if ((entry != null) && entry.isActive()) {
                entries.add(entry);
            }
        }

        // The presenter is null after onDestroy, which turns the save into a no-op.
        if(presenter != null) {
            presenter.save(entries);
        }

        // Runs after the save, so the entries are already written when the activity is handed to
        // UIDevice.destroyAdaptiveUI.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean flag) {
        // The flag argument is ignored; the bar always shows the title, no left button and a Done
        // right button.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Annotation_Tools);
                actionBar.hideLeftButton();
                actionBar.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tools, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter per view creation means addAll in setListItems always starts from an empty
        // list. The adapter must exist before onViewCreate, since setListItems returns early while
        // mListAdapter is null.
        createAdapter();
        getListView().setAdapter(mListAdapter);

        if(presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the view from the presenter before the hierarchy is torn down, so the presenter
        // keeps no reference to a dead view.
        if(presenter != null) {
            presenter.onViewDestroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if(presenter != null) {
            // After cleanup the field is nulled, so the later null-guarded calls skip the
            // presenter.
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void setListItems(List<ToolEntry> apps) {
        // The presenter calls this synchronously from onViewCreate; with no adapter yet, the items
        // are dropped.
        if (mListAdapter == null) {
            return;
        }

        // filterByConfig removes entries through the list's iterator; a config of 0 returns null.
        apps = filterByConfig(apps);

        // Both the null from a config of 0 and an empty list leave the adapter untouched.
        if ((apps != null) && !apps.isEmpty()) {
            mListAdapter.addAll(apps);
        }
    }

    // Removes tools whose bit (id + 1) is not set in the config mask; -1 keeps all, 0 yields null.
    private List<ToolEntry> filterByConfig(List<ToolEntry> tools) {
        if(tools == null || tools.isEmpty() || annotationConfig == -1) {
            return tools;
        }

        if(annotationConfig == 0) {
            return null;
        }

        // The list passed in is changed in place and returned as the same object.
        Iterator<ToolEntry> it = tools.iterator();
        while(it.hasNext()) {
            ToolEntry tool = it.next();
            for(int i=1; i<12; ++i) {
                // Example: config 6 (binary 110) keeps id 0 (mask 2) and id 1 (mask 4), and
                // removes id 2 (mask 8) because 6 & 8 is 0.
                int toolMask = 1 << (tool.getId() + 1);
                if((annotationConfig & toolMask) == 0) {
                    it.remove();
                    break;
                }
            }
        }

        return tools;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mListAdapter == null) {
            return;
        }
         ToolEntry target = mListAdapter.getItem(position);
        if (target == null) {
            return;
        }
        // Only the in-memory entry changes, and nothing is saved until saveAndClose;
        // notifyDataSetChanged rebinds the rows so the switch shows the new state.
        target.setActive(!target.isActive());
         mListAdapter.notifyDataSetChanged();
    }

    protected void createAdapter() {
        mListAdapter = new ToolsAdapter(getActivity());
    }
}
