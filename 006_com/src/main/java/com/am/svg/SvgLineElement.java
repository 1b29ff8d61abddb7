package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A class to present the svg line element
 */
public class SvgLineElement extends SvgElement {

    private static final long serialVersionUID = 8795501759493293798L;

    private static final String TAG = "SvgLineElement";

    private float x1;

    private float y1;

    private float x2;

    private float y2;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        SvgLineElement tmp = (SvgLineElement) (another);
        x1=tmp.x1;
        x2=tmp.x2;
        y1=tmp.y1;
        y2=tmp.y2;
    }

    /*!
    * \returns The x-axis coordinate of the first end point of the line
    */
    public float getX1(){return x1;}
    /*!
* \param x1 : The x-axis coordinate of the first end point of the line
*/
    public void setX1(float x1){this.x1 = x1;}

    /*!
  * \returns The y-axis coordinate of the first end point of the line
  */
    public float getY1(){return y1;}

    /*!
    * \param y1 : The y-axis coordinate of the first end point of the line
    */
    public void setY1(float y1){this.y1 = y1;}

    /*!
    * \returns The x-axis coordinate of the second end point of the line
    */
    public float getX2(){return x2;}

    /*!
    * \param x2 : The x-axis coordinate of the second end point of the line
    */
    public void setX2(float x2){this.x2 = x2;}

    /*!
    * \returns The y-axis coordinate of the second end point of the line
    */
    public float getY2(){return y2;}

    /*!
    * \param y2 : The y-axis coordinate of the second end point of the line
    */
    public void setY2(float y2){this.y2 = y2;}

    public Type getType() {
        return SvgElement.Type.svgLine;
    }

    @Override
    public String svgAttributes() {
        StringBuffer buffer = new StringBuffer();

        String strokeColor = null;

        Integer tmpColor = getStrokeColor();
        // Only the red, green and blue channels are written. Stroke alpha goes to stroke-opacity
        // instead.
        if( null != tmpColor ) {
            int r = Color.red(tmpColor);
            int g = Color.green(tmpColor);
            int b = Color.blue(tmpColor);
            strokeColor = String.format(Locale.US,"rgb(%d,%d,%d)",r,g,b);
        } else {
            strokeColor = "none";
        }

        String fillColor = "none";
        if( null != getFillColor()  ) {
            int r = Color.red(getFillColor());
            int g = Color.green(getFillColor());
            int b = Color.blue(getFillColor());
            fillColor = String.format(Locale.US,"rgb(%d,%d,%d)",r,g,b);
        }

        // stroke-opacity is alpha/255, so 128 prints 0.501961. Any cap other than ROUND is written
        // as butt, linejoin is always round, and miterlimit reuses the stroke width.
        buffer.append(String.format(Locale.US,"style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillColor,
                strokeColor,
                getStrokeAlpha() * 1.0 / 255.0,
                (int)getStrokeWidth(),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt",
                "round",
                (int)getStrokeWidth()));
        return buffer.toString();
    }

    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<line ");

        // %.0f rounds half up, so 2.5 writes "3". The path segment classes truncate instead.
        buffer.append(String.format(Locale.US,"x1=\"%.0f\" y1=\"%.0f\" ",x1,y1));
        buffer.append(String.format(Locale.US,"x2=\"%.0f\" y2=\"%.0f\" ",x2,y2));

        buffer.append(svgAttributes());
        buffer.append(" />");
        return buffer.toString();
    }

    public void generatePath() {
        if (null == path) {
            path = new Path();
        } else {
            path.rewind();
        }

        path.moveTo(getX1(), getY1());
        path.lineTo(getX2(), getY2());

        setPath(path);
    }

    public void draw(Canvas canvas) {
        if (!canDraw()) {
            return;
        }

        // The path is built on the first draw. After that it is rebuilt only by generatePath,
        // scale, translate or moveHandle.
        if (null == path) {
            generatePath();
        }

        Paint strokePaint = getStrokePaint();
        if (strokePaint != null) {
            canvas.drawPath(path, strokePaint);
        }
    }

    public void scale(final float ratio) {
        super.scale(ratio);

        x1 *= ratio;
        y1 *= ratio;
        x2 *= ratio;
        y2 *= ratio;
        generatePath();
    }

    public void translate(float x, float y) {
        x1 += x;
        y1 += y;
        x2 += x;
        y2 += y;

        generatePath();
    }

    @Override
    public List<PointF> getHandles() {
        List<PointF> points = new ArrayList<PointF>();
        points.add(new PointF(x1, y1));
        points.add(new PointF(x2, y2));
        return points;
    }

    @Override
    public void moveHandle(float toX, float toY) {
        Log.d(TAG, "currentHandle: " + mSelectedHandle);
        Log.d(TAG, "current x1 = " + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
        Log.d(TAG, "moveHandle() called with: " + "toX = [" + toX + "], toY = [" + toY + "]");
        // The handle is matched to an endpoint by exact float equality. If both endpoints are
        // equal, only the first moves. If neither matches, no endpoint moves.
        if (mSelectedHandle.x == x1 && mSelectedHandle.y == y1) {
            x1 = toX;
            y1 = toY;
        } else if (mSelectedHandle.x == x2 && mSelectedHandle.y == y2) {
            x2 = toX;
            y2 = toY;
        }
        generatePath();

        // The handle follows the endpoint so the next call matches it again.
        mSelectedHandle.x = toX;
        mSelectedHandle.y = toY;
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + " isHidden: " + isHidden() + " Line: [" + x1 + ", " + y1 + "] -> [" + x2  + ", " + y2 + "]";
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Line;
    }
}
