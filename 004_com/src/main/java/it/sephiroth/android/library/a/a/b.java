/*
 * Wraps another a_2 callback for an AbsHListView's action mode. Each call is forwarded to the
 * wrapped callback, and the wrapper also adjusts the list: it turns off long clicks while the mode
 * is active and restores the list when the mode ends. It finishes the mode once no item is
 * checked. a(a_2) must be called before the mode starts, because the forwarding methods call
 * through without a null check.
 */
package it.sephiroth.android.library.a.a;

import android.annotation.TargetApi;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import it.sephiroth.android.library.widget.AbsHListView;

@TargetApi(11)
public class b implements a_2 {
  private a_2 a;
  private AbsHListView b;

  public b(AbsHListView list) {
    b = list;
  }

  public void a(final a_2 callback) {
    this.a = callback;
  }

  /**
   * Lets the list ask whether a wrapped callback has been set before it starts an action mode.
   */
  public boolean a() {
    return a != null;
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Long clicks are turned off only when the wrapped callback accepts the mode.
    if (a.onCreateActionMode(mode, menu)) {
      b.setLongClickable(false);
      return true;
    }
    return false;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return a.onPrepareActionMode(mode, menu);
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return a.onActionItemClicked(mode, item);
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    a.onDestroyActionMode(mode);
    // After forwarding, the list is updated and a new layout requested. Long clicks, turned off in
    // onCreateActionMode, are then turned back on.
    b.c = null;
    b.a();
    b.aj = true;
    b.w();
    b.requestLayout();
    b.setLongClickable(true);
  }

  @Override
  public void a(ActionMode mode, int position, long id, boolean checked) {
    a.a(mode, position, id, checked);

    // Leave the action mode once nothing is checked any more
    if (b.getCheckedItemCount() == 0) {
      mode.finish();
    }
  }
}
