/*
 * Rectangle annotation kept as left, top, width, height and corner radii. It is turned both into
 * an Android path for drawing and into an SVG rect element with inline style. Every geometry
 * change, whether move, scale or a handle drag in resize, edits the fields and then calls
 * updatePath so the path stays in step. The handles are the four corners, and resize uses the
 * selected handle to decide which edges move.
 */
package com.syvilor.element;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

/**
 * Rectangle.
 * 
 * 
 */
@SuppressLint("DefaultLocale")
public final class RectShape extends SvgElement {

	private float left;
	private float top;
	private float width;
	private float height;

	/**
	 * Only cornerRx sets the drawn and exported radius; cornerRy only decides, in toSvg, whether
	 * rx and ry are written.
	 */
	private float cornerRx;
	private float cornerRy;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public void copyFrom(SvgElement e) {
		super.copyFrom(e);
		// The cast throws unless e is a RectShape.
		RectShape rect = (RectShape) e;
		this.left = rect.left;
		this.top = rect.top;
		this.width = rect.width;
		this.height = rect.height;

		this.cornerRx = rect.cornerRx;
		this.cornerRy = rect.cornerRy;
	}

	/** Get the Left. **/
	public float getLeft() {
		return left;
	}

	/** Set the Left. **/
	public void setLeft(float left) {
		this.left = left;
	}

	/** Get the Top. **/
	public float getTop() {
		return top;
	}

	/** Set the Top. **/
	public void setTop(float top) {
		this.top = top;
	}

	/** Get the Width. **/
	public float getWidth() {
		return width;
	}

	/** Set the Width. **/
	public void setWidth(float width) {
		this.width = width;
	}

	/** Get the Height. **/
	public float getHeight() {
		return height;
	}

	/** Set the Height. **/
	public void setHeight(float height) {
		this.height = height;
	}

	/** Get the CornerRx. **/
	public float getCornerRx() {
		return cornerRx;
	}

	/** Set the CornerRx. **/
	public void setCornerRx(float cornerRx) {
		this.cornerRx = cornerRx;
	}

	/** Get the CornerRy. **/
	public float getCornerRy() {
		return cornerRy;
	}

	/** Set the CornerRy. **/
	public void setCornerRy(float cornerRy) {
		this.cornerRy = cornerRy;
	}

	@Override
	public ElementType getType() {
		return ElementType.svgRect;
	}

	@Override
	public String getStyleString() {
		StringBuffer sb = new StringBuffer();
		// Colours become rgb(r,g,b) with alpha dropped, or none when unset. Opacity is
		// getAlpha()/255 printed with six decimals, e.g. 128 gives 0.501961. Both stroke-width and
		// stroke-miterlimit take the stroke width truncated to an int.
		Integer strokeColor = getStrokeColor();
		String color = "none";
		if (strokeColor != null) {
			int red = Color.red(strokeColor);
			int green = Color.green(strokeColor);
			int blue = Color.blue(strokeColor);
			color = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
		}
		String colorFill = "none";
		if (getFillColor() != null) {
			int redFill = Color.red(getFillColor());
			int greenFill = Color.green(getFillColor());
			int blueFill = Color.blue(getFillColor());
			colorFill = String.format(Locale.US, "rgb(%d,%d,%d)", redFill, greenFill, blueFill);
		}

		sb.append(String.format(
				Locale.US,
				"style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
				colorFill, color, getAlpha() / 255.0, (int) getStrokeWidth(), getStrokeCap() == Paint.Cap.ROUND ? "round"
						: "butt", "round", (int) getStrokeWidth()));
		return sb.toString();
	}

	@Override
	public String toSvg() {
		RectF rect = new RectF();
		rect.top = top;
		rect.bottom = top + height;
		rect.left = left;
		rect.right = left + width;
		String result = null;
		// The radius is cornerRx limited to half the shorter side minus one and never below 0. For
		// example, width 40, height 20 and cornerRx 15 give min(9, 15) = 9.
		float cornerRTmp = Math.min(rect.height(), rect.width()) / 2 - 1;
		cornerRTmp = Math.min(cornerRx, cornerRTmp);
		if (cornerRTmp <= 0) {
			cornerRTmp = 0;
		}
		// rx and ry are left out only when both radii are 0; otherwise both carry the same clamped
		// value, and every number is truncated to an int.
		if (cornerRx == 0 && cornerRy == 0) {
			result = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>", (int) left,
					(int) top, (int) width, (int) height, getStyleString());
		} else {
			result = String.format(Locale.US,
					"<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>", (int) left,
					(int) top, (int) cornerRTmp, (int) cornerRTmp, (int) width, (int) height, getStyleString());
		}
		return result;
	}

	@Override
	public void updatePath() {
		if (path == null) {
			path = new Path();
		} else {
			path.rewind();
		}
		RectF rect = new RectF();
		rect.top = top;
		rect.bottom = top + height;
		rect.left = left;
		rect.right = left + width;
		// The corner radius is cornerRx, kept just under half the shorter side

		float cornerRTmp = Math.min(rect.height(), rect.width()) / 2 - 1;
		cornerRTmp = Math.min(cornerRx, cornerRTmp);
		if (cornerRTmp <= 0) {
			cornerRTmp = 0;
		}
		path.addRoundRect(rect, cornerRTmp, cornerRTmp, Path.Direction.CW);
		setPath(path);
	}

	@Override
	public AnnotationType getAnnotationType() {
		return AnnotationType.Rect;
	}

	@Override
	public void draw(Canvas canvas) {
		if (!isVisible()) {
			return;
		}
		if (path == null) {
			updatePath();
		}
		// Only the stroke is drawn, so a fill colour shows in the SVG output but not on the
		// canvas.
		Paint p = createStrokePaint();
		if (p != null) {
			canvas.drawPath(path, p);
		}
	}

	@Override
	public void scale(float r) {
		super.scale(r);
		left *= r;
		top *= r;
		cornerRx *= r;
		cornerRy *= r;

		width *= r;
		height *= r;
		updatePath();
	}

	@Override
	public void move(float deltaX, float deltaY) {
		this.left += deltaX;
		this.top += deltaY;
		updatePath();
	}

	@Override
	public List<PointF> getHandles() {
		// resize finds the dragged corner among these points by exact float equality.
		List<PointF> pts = new ArrayList<PointF>();
		pts.add(new PointF(left, top));
		pts.add(new PointF(left, top + height));
		pts.add(new PointF(left + width, top));
		pts.add(new PointF(left + width, top + height));
		return pts;
	}

	@Override
	public void resize(float x, float y) {
		// The selected handle must equal a corner exactly, and the opposite corner stays fixed.
		// For example, left 10, top 20, width 100, height 50 with the bottom-right handle (110,70)
		// dragged to (130,80) gives width 120 and height 60. Dragging past the opposite edge makes
		// width or height negative, and no match leaves the shape unchanged.
		if (selectedHandle.x == left && selectedHandle.y == top) {
			width = width + selectedHandle.x - x;
			height = height + selectedHandle.y - y;
			left = x;
			top = y;
		} else if (selectedHandle.x == left && selectedHandle.y == top + height) {
			width = width + selectedHandle.x - x;
			height = height - selectedHandle.y + y;
			left = x;
		} else if (selectedHandle.x == left + width && selectedHandle.y == top) {
			width = width - selectedHandle.x + x;
			height = height + selectedHandle.y - y;
			top = y;
		} else if (selectedHandle.x == left + width && selectedHandle.y == top + height) {
			width = width - selectedHandle.x + x;
			height = height - selectedHandle.y + y;
		}
		updatePath();
		// Moving the handle to the drop point lets the next drag call match the corner at its new
		// position.
		selectedHandle.x = x;
		selectedHandle.y = y;
	}

}
