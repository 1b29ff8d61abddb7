// Stand-in for StickyHeaderView (tellh.com.stickyheaderview_rv), which no registry serves, under
// the short names the code uses (e the adapter, f the view binder, f.a its view holder): the
// view binder of one item class.
package tellh.com.stickyheaderview_rv.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class f<T, VH extends f.a> {
    public static class a extends RecyclerView.ViewHolder {
        public a(View itemView) {
            super(itemView);
        }
    }

    public abstract VH provideViewHolder(View itemView);

    public abstract void bindView(e adapter, VH holder, int position, T entity);

    public abstract int getItemLayoutId(e adapter);
}
