// Stand-in for the native desktop-share engine (the mxds library), which no registry serves: the
// view in which an attendee sees the presenter's screen; MXDSProvider puts it into the container it
// is given.
package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class MXDSAttendeeView extends View {

    private Bitmap frame;

    public MXDSAttendeeView(Context context) {
        super(context);
    }

    void setFrame(Bitmap frame) {
        this.frame = frame;
        invalidate();
    }

    Bitmap getFrame() {
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame != null) {
            canvas.drawBitmap(frame, 0, 0, null);
        }
    }
}
