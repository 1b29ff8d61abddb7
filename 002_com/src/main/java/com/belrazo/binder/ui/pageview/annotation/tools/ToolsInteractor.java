package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;

import java.util.List;

/**
 * Loads and saves the annotation tools the user has chosen, and their order.
 */
public interface ToolsInteractor {

    void initialize(Context context);

    List<ToolEntry> load();

    void save(List<ToolEntry> apps);

    void cleanup();
}
