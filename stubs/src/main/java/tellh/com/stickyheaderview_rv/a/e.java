// Stand-in for StickyHeaderView (tellh.com.stickyheaderview_rv), which no registry serves, under
// the short names the code uses (e the adapter, f the view binder, f.a its view holder): the
// adapter type the binders are handed.
package tellh.com.stickyheaderview_rv.a;

import android.support.v7.widget.RecyclerView;

public abstract class e extends RecyclerView.Adapter<f.a> {
}
