// Stand-in for the VerticalTabLayout of the program's modified design library (a TabLayout laid out
// vertically), which no registry serves: the design library's TabLayout under the short member
// names the code calls. a(i) is the tab at i; a tab's a(layout) sets its custom view, a() returns
// it, c(icon) sets its icon and c() is its position; b is the selection listener (a selected,
// b unselected, c reselected).
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VerticalTabLayout extends TabLayout {

    public interface b {
        void a(e tab);

        void b(e tab);

        void c(e tab);
    }

    public static final class e {
        private final TabLayout.Tab tab;

        e(TabLayout.Tab tab) {
            this.tab = tab;
        }

        public e a(int layoutResId) {
            tab.setCustomView(layoutResId);
            return this;
        }

        public View a() {
            return tab.getCustomView();
        }

        public e c(int iconResId) {
            tab.setIcon(iconResId);
            return this;
        }

        public int c() {
            return tab.getPosition();
        }
    }

    public VerticalTabLayout(Context context) {
        super(context);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public e a(int index) {
        TabLayout.Tab tab = getTabAt(index);
        return tab == null ? null : new e(tab);
    }

    public void a(final b listener) {
        addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                listener.a(new e(tab));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                listener.b(new e(tab));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                listener.c(new e(tab));
            }
        });
    }
}
