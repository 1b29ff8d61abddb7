// Stand-in for StickyDecoration (com.gavin.com.library), which no registry serves: a list item
// decoration that puts each group's header view above its first item and keeps the current
// group's header at the top.
package com.gavin.com.library.listener;

import android.view.View;

public interface PowerGroupListener {
    String getGroupName(int position);

    View getGroupView(int position);
}
