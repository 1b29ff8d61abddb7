/*
 * Loads and saves which annotation tools are active. The set is kept as a semicolon-separated id
 * string under key "ids" in the "annotation_tools" shared preferences. initialize must supply a
 * context first. load reads through readStoredIds, which yields null when there is no context, and
 * save writes the active ids with a synchronous commit. cleanup drops the context again.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ToolsInteractorImpl implements ToolsInteractor {
    private static final String TAG = ToolsInteractorImpl.class.getSimpleName();
    private Context context;

    /**
     * Static, so every instance shares it; it maps ids 0 to 5 to true, and these are the only
     * tools load ever lists.
     */
    private static SparseBooleanArray enabledTools = new SparseBooleanArray();

    public ToolsInteractorImpl() {
        enabledTools.put(0, true);
        enabledTools.put(1, true);
        enabledTools.put(2, true);
        enabledTools.put(3, true);
        enabledTools.put(4, true);
        enabledTools.put(5, true);
    }

    @Override
    public void initialize(Context context) {
        this.context = context;
    }

    @Override
    public List<ToolEntry> load() {
        List<ToolEntry> tools = new ArrayList<>();
        SparseBooleanArray stored = readStoredIds();
        for(int i=0; i<enabledTools.size(); ++i) {
            if(enabledTools.get(i)) {
                // Stored ids, once saved, tell which tools are active; the others stay listed.
                int id = enabledTools.keyAt(i);
                tools.add(new ToolEntry(id, stored == null || stored.get(id)));
            }
        }

        return tools;
    }

    private SparseBooleanArray readStoredIds() {
        // With no context, whether before initialize or after cleanup, load treats every tool as
        // active.
        if (context == null) {
            return null;
        }
        SharedPreferences sprefs = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        String ids = sprefs != null ? sprefs.getString("ids", null) : null;
        if (ids == null) {
            return null;
        }
        SparseBooleanArray stored = new SparseBooleanArray();
        // Example: "0;3;" yields "0" and "3", so on the next load tools 0 and 3 are active and
        // tools 1, 2, 4 and 5 are inactive.
        for (String id : ids.split(";")) {
            if (!id.isEmpty()) {
                stored.put(Integer.parseInt(id), true);
            }
        }
        return stored;
    }

    @Override
    public void save(List<ToolEntry> apps) {
        SharedPreferences sprefs = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (sprefs != null && apps != null) {
            SharedPreferences.Editor editor = sprefs.edit();

            StringBuffer ids = new StringBuffer();
            for(ToolEntry entry : apps) {
                // Only active entries are written, so an inactive entry in the list has the same
                // effect as leaving it out.
                if(entry.isActive()) {
                    ids.append(entry.getId()).append(";");
                }
            }
            Log.d(TAG, "save(), ids = " + ids);
            // An empty list stores "-1", which parses to key -1 and matches no tool, so the next
            // load shows every tool as inactive.
            if(apps.isEmpty()) {
                ids.append(-1);
            }
            editor.putString("ids", ids.toString());
            editor.commit();
        }
    }

    @Override
    public void cleanup() {
        this.context = null;
    }
}
