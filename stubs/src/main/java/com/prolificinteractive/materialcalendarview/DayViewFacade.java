// Stand-in for material-calendarview 2.x (com.prolificinteractive), which no registry serves:
// a plain calendar view that keeps the selection, decorators and listeners the code sets and
// draws no month grid.
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {
    Drawable backgroundDrawable;
    Drawable selectionDrawable;
    final List<Object> spans = new ArrayList<Object>();

    public void setBackgroundDrawable(Drawable drawable) {
        this.backgroundDrawable = drawable;
    }

    public void setSelectionDrawable(Drawable drawable) {
        this.selectionDrawable = drawable;
    }

    public void addSpan(Object span) {
        spans.add(span);
    }
}
