package it.sephiroth.android.library.a;

import android.os.Build;
import android.util.Log;
import android.view.View;

/** Helper class to run specific operations depending on the android version */
public class a_2 {
  /** * This class is a general wrapper related to a specific view. */
  public static abstract class a_3 {
    protected View a;

    protected a_3(View view) {
      this.a = view;
    }

    abstract public void a(Runnable r);

    abstract public boolean a();

    abstract public void a(int scrollX);
  }

  /** Minimum API level 1 */
  public static class b extends a_3 {
    public b(View view) {
      super(view);
    }

    @Override
    public void a(Runnable r) {
      a.post(r);
    }

    /**
     * The API-1 version always reports false.
     */
    @Override
    public boolean a() {
      return false;
    }

    @Override
    public void a(int scrollX) {
      Log.d("ViewHelper", "setScrollX: " + scrollX);
      // Changes only the horizontal scroll and keeps the current vertical offset.
      a.scrollTo(scrollX, a.getScrollY());
    }
  }

  /**
   * The checks use >=, so the highest level must be tested first. Jelly Bean and up comes first,
   * then Ice Cream Sandwich, then the API-1 fallback.
   */
  final public static a_3 a(final View v) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      return new it.sephiroth.android.library.a.c.a_2(v);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return new it.sephiroth.android.library.a.b.a_2(v);
    } else {
      return new b(v);
    }
  }
}
