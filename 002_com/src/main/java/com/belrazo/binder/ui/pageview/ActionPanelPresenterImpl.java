/*
 * Keeps an ActionPanelView's list of active annotation tools current. initialize builds and
 * initializes a ToolsInteractorImpl and must run before onViewCreate, which uses the stored
 * context and interactor. onViewCreate attaches the view, listens to the "annotation_tools"
 * preferences and pushes the interactor's loaded tools. Any later change to the "ids" key rebuilds
 * the list from the stored string. onViewDestroy detaches the view and the listener, and cleanup
 * releases the interactor.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.ui.pageview.annotation.tools.ToolEntry;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsInteractor;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsInteractorImpl;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ActionPanelPresenterImpl
	implements ActionPanelPresenter, SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = ActionPanelPresenterImpl.class.getSimpleName();
	private ActionPanelView view;
	private ToolsInteractor toolsInteractor;
	private Context context;

	@Override
	public void initialize(Context context) {
		this.context = context;
		// A fresh interactor is made on each initialize, and cleanup sets it to null.
		toolsInteractor = new ToolsInteractorImpl();
		
		toolsInteractor.initialize(context);
	}

	@Override
	public void cleanup() {
		if(toolsInteractor != null) {
			toolsInteractor.cleanup();
			toolsInteractor = null;
		}
	}

	@Override
	public void onViewCreate(ActionPanelView view) {
		this.view = view;
		// register preference change listener; onViewDestroy removes it
		this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		
		List<ToolEntry> list = toolsInteractor.load();

		this.view.setActiveTools(list);		
	}

	@Override
	public void onViewDestroy() {
		this.view = null;
		// unregister preference change listener
		SharedPreferences preferences = this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
		if(preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
		
		// Changes to any other key in this preferences file are ignored.
		if("ids".equals(key)) {
			List<ToolEntry> list = new ArrayList<ToolEntry>();
			// The value is a semicolon-separated list of tool ids. For example, "3;7" splits into
			// "3" and "7" and gives two entries, ids 3 and 7, both marked true.
			String ids = sharedPreferences.getString(key, StringUtils.EMPTY);
			if(StringUtils.isNotEmpty(ids)) {
				String[] values = ids.split(";");
				if(values != null && values.length > 0) {
					for(String value : values) {
						// Each segment must parse as an integer, or Integer.valueOf throws
						// NumberFormatException.
						ToolEntry entry = new ToolEntry(Integer.valueOf(value), true);
						list.add(entry);
					}
				}
			}
			
			// An empty or missing value still reaches the view as an empty list. The null check
			// skips the update once onViewDestroy has cleared the view.
			if(view != null) {
				view.setActiveTools(list);
			}
		}
	}

	@Override
	public List<ToolEntry> getActiveTools() {
		// Reloads from the interactor on every call, so it fails if called before initialize or
		// after cleanup.
		return toolsInteractor.load();
	}
}
