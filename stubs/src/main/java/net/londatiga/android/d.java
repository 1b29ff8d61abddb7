// Stand-in for the QuickAction popup (net.londatiga.android), which no registry serves, under the
// short names the code uses: a(items) adds action items, a(listener) and a(dismiss listener) set
// the callbacks, b(view) replaces the list with a view, c(anchor) shows it below the anchor and
// c() dismisses it. The popup is a plain list without the arrow.
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class d {
    public interface a {
        void a(d source, int pos, int actionId);
    }

    public interface b {
        void a();
    }

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout list;
    private a itemClickListener;
    private int itemCount;

    public d(Context context, int orientation) {
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        window.setOutsideTouchable(true);
    }

    public void a(List<ActionItem> items) {
        for (final ActionItem item : items) {
            final int pos = itemCount++;
            TextView view = new TextView(context);
            if (item.getTitle() != null) {
                view.setText(item.getTitle());
            } else if (item.getTitleResId() != 0) {
                view.setText(item.getTitleResId());
            }
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.a(d.this, pos, item.getActionId());
                    }
                    window.dismiss();
                }
            });
            list.addView(view);
        }
    }

    public void a(a listener) {
        this.itemClickListener = listener;
    }

    public void a(final b listener) {
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.a();
            }
        });
    }

    public void b(View view) {
        window.setContentView(view);
    }

    public void c(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void c() {
        window.dismiss();
    }
}
