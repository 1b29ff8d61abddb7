/*
 * Represents an SVG image placed in a box (x, y, width, height) with an integer rotation about the
 * box center, a server href and a local file path. Moves, scaling and rotation update the center,
 * rebuild the rotated bounding path and then keep the overlay text element held in shader aligned
 * with the box. Drawing decodes the bitmap from the local file and paints it on a canvas rotated
 * around the center, keeping the bitmap only while caching is on. toSvg writes an image tag with
 * the fixed geometry followed by the remaining attributes. resolveChildren fills the local path
 * asynchronously, and the conversion methods copy this element into signature, initials or
 * checkbox elements and build their overlay.
 */
package com.syvilor.element;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.todo.LoadCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Image Element
 */
public class ImageElement2 extends SvgElement{
	// geometric position information
	protected float x;
	protected float y;
	protected float width;
	protected float height;
	/**
	 * Degrees passed to Canvas.rotate and to the SVG rotate(), so positive values turn clockwise
	 * on screen; rotate() subtracts from it.
	 */
	private int rotation;

	// rotation center
	private PointF center = new PointF();
	// image url on server
	protected String href;
	// local image file name
	protected String localLink;
	/**
	 * Holds the decoded bitmap between draws only while isCached() is true; setCached(false)
	 * recycles and clears it.
	 */
	private Bitmap cachedBitmap = null;
	// fill color for stamp image
	protected Paint     paint;
	/**
	 * When true, updatePath shrinks the saved box to the bitmap's aspect ratio and drawImage
	 * paints into that saved box instead of the full box.
	 */
	protected boolean keepAspectRatio = false;

	/**
	 * Snapshot written by updatePath and copied back by restoreOriginal.
	 */
	protected float savedX;
	protected float savedY;
	protected float savedWidth;
	protected float savedHeight;

	protected boolean drawSelectBorder = false;
	
	public ImageElement2(){
	    paint = new Paint();
	    paint.setStyle(Paint.Style.FILL);   
	}
	
	/**
	 * Copy from another element.
	 * 
	 * @param another
	 *               Another image element instance.
	 */
	@Override
	public void copyFrom(SvgElement another){
		super.copyFrom(another);
		
		// The argument must be a non-null ImageElement2; any other type fails at this cast.
		ImageElement2 tmp = (ImageElement2)another;
		this.x = tmp.x;
		this.y = tmp.y;
		this.width = tmp.width;
		this.height = tmp.height;
		this.rotation = tmp.rotation;
		this.center = tmp.center;
		this.href = tmp.href;
		this.localLink = tmp.localLink;
		this.keepAspectRatio = tmp.keepAspectRatio;
	}
	/**
	 * Get Element Type
	 * 
	 * @return Element Type:{@link ElementType#svgImage}
	 * @see ElementType#svgImage
	 */
	@Override
	public final ElementType getType(){
		return ElementType.svgImage;
	}

	public final float getX(){
		return this.x;
	}

	public final void setX(float x){
		this.x = x;
	}

	public final float getY(){
		return this.y;
	}

	public final void setY(float y){
			this.y = y;
	}

	public final float getWidth(){
		return this.width;
	}

	public final void setWidth(float width){
		this.width = width;
	}

	public final float getHeight(){
		return this.height;
	}

	public final void setHeight(float height){
		this.height = height;
	}

	public final int getRotation(){
		return this.rotation;
	}

	public final void setRotation(int rotation){
		this.rotation = rotation;
	}

	public final PointF getCenter() {
		return this.center;
	}

	public final void setCenter(PointF centerPt) {
		this.center = centerPt;
	}

	public final String getHref(){
		return this.href;
	}

	public final void setHref(String href){
		this.href = href;
	}

	/**
	 * Get local link.
	 * 
	 * @return Local link.
	 */
	public final String getLocalLink(){
		return this.localLink;
	}

	/**
	 * Set local link
	 * 
	 * @param localLink
	 *          Local link.
	 */
	public final void setLocalLink(String localLink){
		this.localLink = localLink;
	}
	
	/**
	 * Get whether it is editable.
	 * 
	 * @return True if it is editable.
	 */
	@Override
	public final boolean isEditable() {
		return true;
	}

	/**
	 * Get Names and Paths of Images.
	 * 
	 * @param oNames
	 *          output Names.
	 * @param oPaths
	 *          output Paths.
	 * 
	 * @return True for success.
	 */
	@Override
	public final boolean collectNamesAndPaths(ArrayList<String> oNames, ArrayList<String> oPaths) {
		// Both the href and the local path are needed to report a pair.
		if (localLink == null || href == null) {
			return false;
		}

		// verify whether local link is valid
		File file = new File(localLink);
		// A missing file still returns true but adds nothing, so a GroupElement holding only such
		// images is not editable.
		if (file.exists()) {
			oNames.add(href);
			oPaths.add(localLink);
		}

		return true;
	}
	
	/**
	 * Element Move.
	 * 
	 * @param dx
	 *          Moving delta:x
	 * @param dy
	 *          Moving delta:y
	 */
	@Override
	public void move(float dx, float dy){
		x += dx;
		y += dy;
		// The center field must be current before drawing and toSvg, which rotate around it;
		// updatePath computes its own center.
		updateCenter();
		updatePath();
		syncSignElement();
	}
	
	/**
	 * Get attribute string.
	 * 
	 * @return Attribute string, can be EMPTY.
	 */
	@Override
	public final String getAttributeString(){
		if (attributes == null || attributes.size() == 0)
			return "";

		// Removes the attributes that toSvg writes itself so they are not emitted twice; the
		// removal changes the attributes map permanently.
		attributes.remove("x");
		attributes.remove("y");
		attributes.remove("width");
		attributes.remove("height");
		attributes.remove("preserveAspectRatio");
		attributes.remove("transform");
		attributes.remove("xlink:href");
		if (attributes.size() == 0) return "";

		Boolean bFirstOne = true;
		StringBuffer buffer = new StringBuffer();
		Set<Map.Entry<String, String>> entries = attributes.entrySet();
		Iterator<Map.Entry<String, String>> iter = entries.iterator();
		while(iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			// Values are XML-escaped; keys are written as they are.
			String value = StringEscapeUtils.escapeXml(entry.getValue());
			if (bFirstOne == true){
				bFirstOne = false;
				buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
			}else{
				buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Element as a SVG string for computing checksum.
	 * 
	 * @return XML string as SVG.
	 */
	@Override
	public final String toSvg(){
		StringBuffer buffer = new StringBuffer();

		// Geometry is truncated to integers by the casts, e.g. x = 10.7 is written as 10.
		buffer.append(String.format(Locale.US,
							"<image x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
							(int)this.x, (int)this.y, (int)this.width, (int)this.height,
							rotation, (int)this.center.x, (int)this.center.y
						));

		// mapping of attributes & style
		String style = getStyleString();
		buffer.append(style);

		buffer.append("xlink:href=\"");
		
		// A null href is written as an empty xlink:href.
		buffer.append((href == null ? "" : StringEscapeUtils.escapeXml(href)));
		buffer.append("\"");

		String otherAttributes = getAttributeString();
		if (otherAttributes.length() > 0) {
			buffer.append(" ");
			buffer.append(otherAttributes);
		}

		buffer.append("/>");

		return buffer.toString();
	}
	
	/**
	 * If shape changed,update it and re-draw.
	 */
	@Override
	public final void updatePath(){
		if (path == null) {
			this.path = new Path();
		} else {
			// Rewinding reuses the existing path object instead of allocating a new one.
			path.rewind();
		}
		RectF rect = new RectF(x, y, x + width, y + height);
		PointF center = new PointF(rect.centerX(),rect.centerY());

		//rotation
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);

		// mapRect gives the axis-aligned bounds of the rotated box around the origin; only its
		// size is kept and it is re-centred on the box center. E.g. a 100x50 box rotated 90 yields
		// a 50x100 rect with the same center.
		matrix.mapRect(rect);
		// These locals shadow the fields; savedWidth and savedHeight take the field values, not
		// the rotated box size.
		float width = rect.width();
		float height = rect.height();

		rect.left = center.x - width/2;
		rect.right = rect.left + width;
		rect.top = center.y - height/2;
		rect.bottom = rect.top + height;

		path.addRect(rect, Path.Direction.CCW);

		savedX = x;
		savedY = y;
		savedWidth = this.width;
		savedHeight = this.height;

		Bitmap bitmap = null;
		if (cachedBitmap == null || cachedBitmap.isRecycled()) {
			// Without a cached bitmap the file is decoded here only to read its pixel size.
			bitmap = BitmapFactory.decodeFile(localLink);
		} else {
			bitmap = cachedBitmap;
		}
		if (bitmap != null && keepAspectRatio) {
			float ratio, ratioWidth, ratioHeight;
			ratioWidth =  this.width / bitmap.getWidth();
			ratioHeight = this.height / bitmap.getHeight();
			// Takes the smaller ratio so the image fits inside the box. E.g. box 200x100 and
			// bitmap 400x400: ratios 0.5 and 0.25, so the saved size is 100x100, anchored at x, y.
			ratio = (ratioWidth > ratioHeight) ? ratioHeight : ratioWidth;
			savedWidth = ratio * bitmap.getWidth();
			savedHeight = ratio * bitmap.getHeight();
			savedX = x;
			savedY = y;
		}

		setPath(path);
	}

    @SuppressLint("NewApi")
    public static boolean isFileAvailable(String filePath) {
        // Returns false for a null or empty path.
        if(TextUtils.isEmpty(filePath)) return false;
        File file = new File(filePath);
    	return file.exists();

    }

	@Override
	public void draw(Canvas canvas) {
		drawImage(canvas, false, null);
	}

	/**
	 * draw helper
	 * @param canvas argument needed from the caller
	 * @param withSelectBox false or true - is selectBox needed
	 * @param selectPaint paint selection
	 */
	protected void drawImage(Canvas canvas, boolean withSelectBox, Paint selectPaint) {
		if(canvas == null) return;
		
	    boolean badFile = false;
	    // When the file is missing and the element sits on a page, directly or through its parent,
	    // the stale path is cleared.
	    if (localLink==null || !isFileAvailable(localLink)) {
	        if ((this.getPage()!=null)) {
	            localLink = null;
	        } else if (getParent() != null && getParent().getPage() != null) {
	            localLink = null;
	        }
	    }
	    
        // If the asset file is gone, just don't draw.
        if (!isFileAvailable(localLink) && !isFileAvailable(localLink)) {
            badFile = true;
        }

		// Returns without drawing or touching the canvas when there is no usable file.
		if (badFile) return;
		
		canvas.save();
		Bitmap bitmap = null;
		if (localLink != null) {
			if (cachedBitmap == null || cachedBitmap.isRecycled()) {
				bitmap = BitmapFactory.decodeFile(localLink);
			} else {
				bitmap = cachedBitmap;
			}
		}
		if(bitmap != null){
		  //src
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			//des at original center 
			Rect des;
			// The destination is relative to the center because the canvas is translated there
			// next. E.g. x=10, y=20, 100x50 with center (60,45) gives (-50,-25,50,25).
			if(keepAspectRatio){
				des = new Rect(
					(int)(savedX - center.x),
					(int)(savedY - center.y),
					(int)savedWidth + (int)(savedX - center.x),
					(int)savedHeight + (int)(savedY - center.y)
				);
			} else {
				des = new Rect(
					(int)(x - center.x),
					(int)(y - center.y),
					(int)width + (int)(x - center.x),
					(int)height + (int)(y - center.y)
				);
			}

			// rotate
			canvas.translate(center.x, center.y);
			canvas.rotate(rotation);
			if(withSelectBox){
				// The selection background extends 5 pixels beyond the image on every side.
				canvas.drawRect(des.left - 5, des.top - 5, des.right + 5, des.bottom + 5, selectPaint);

				if(createStrokePaint() != null && drawSelectBorder){
					canvas.drawRoundRect(new RectF(des), 3, 3, createStrokePaint());
				}
			}

			canvas.drawBitmap(bitmap, src, des, this.paint);

			// With caching on, the freshly decoded bitmap is kept for later draws.
			if(isCached() && cachedBitmap!=bitmap){
				cachedBitmap = bitmap;
			}
			// A bitmap decoded just for this draw and not cached is recycled right away.
			if(cachedBitmap!=bitmap && bitmap!=null && !bitmap.isRecycled()){
				bitmap.recycle();
			}
		}
		canvas.restore();
	}
	
	/**
	 * Set whether draw cache on drawing layer
	 * 
	 * @param cached
	 *          Cache if true.
	 */
	@Override
	public final void setCached(boolean cached) {
		super.setCached(cached);
		if (!cached && cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

/************************* Shape Actions **********************************************/
	/**
	 * Scale the element.
	 * 
	 * @param factor
	 *          Scaling factor.
	 */	
	@Override
	public final void scale(float factor) {
		// Scales about the origin, so position and size are both multiplied. E.g. factor 2 turns
		// x=10, width=100 into x=20, width=200.
		this.x = this.x * factor;
		this.y = this.y * factor;
		this.width = this.width * factor;
		this.height = this.height * factor;
		updateCenter();
		updatePath();
		if(shader!=null){
			shader.scale(factor);
		}
		syncSignElement();
	}
	
	/**
	 * Scale the element around its center.
	 * @param factor argument needed from the caller
	 */	
	@Override
	public final void onScaled(float factor) {
		// Keeps the center fixed. E.g. x=10, width=100, factor 2 gives x=-40 and width=200, and
		// the center stays at 60.
		this.x = this.x - (this.width * (factor - 1) / 2);
		this.y = this.y - (this.height * (factor - 1) / 2);
		this.width = this.width * factor;
		this.height = this.height * factor;
		updateCenter();
		updatePath();
		if(shader!=null){
			shader.scale(factor);
		}
		syncSignElement();
	}	
	
	/**
	 * Rotate the element; the angle is subtracted from the current rotation.
	 * 
	 * @param rotation
	 *          Rotation angle.
	 */
	@Override
	public final void rotate(int rotation) {
		// E.g. a current rotation of 30 and rotate(10) give 20.
		this.rotation -= rotation;

		// update center
		updateCenter();
		updatePath();
	}
	
	private void updateCenter() {
		this.center.x = this.x + this.width / 2;
		this.center.y = this.y + this.height / 2;
	}
	
	@Override
	protected final Paint createStrokePaint() {
		AnnotationManager.getInstance();
		return null;
	}
	
	public final void drawSelected(Canvas canvas, Paint paint) {
		drawImage(canvas, true, paint);
	}
	
	@Override
	public void drawWithHandles(Canvas canvas) {
		drawImage(canvas, true, getSelectionPaint());
	}

	@Override
	public AnnotationType getAnnotationType() {
		return AnnotationType.Image;
	}
	
	/**
	 * Resolve the local file for the image's href.
	 * 
	 * @param callback
	 *          Load callback method.
	 */
	@Override
	public final void resolveChildren(final LoadCallback<Void> callback) {
		if (modelCallback != null) {
			// The path is resolved asynchronously; if modelCallback is null, the caller's callback
			// is never invoked.
			modelCallback.loadResource(getResourceOwner(), href, new LoadCallback<String>() {
				@Override
				public final void onError(int errorCode, String message) {
					AnnotationManager.getInstance();
					String resPath = null;
					if (!TextUtils.isEmpty(resPath)) {
						AnnotationManager.getInstance();
						String tmpLink = resPath + href;
						File file = new File(tmpLink);
						if (file.exists()) {
							localLink = tmpLink;
						}
					}
					// The caller is notified even on error, and localLink may still be unresolved.
					callback.onCompleted(null);
				}

				@Override
				public final void onCompleted(String link) {
					localLink = link;
					callback.onCompleted(null);
				}
			});
		}	
	}
	
	/**
	 * copyFrom takes the geometry and links, and reset then builds the overlay text for the new
	 * element.
	 */
	public final SignElement toSignatureElement() {
		SignElement sign = new SignElement();
		sign.copyFrom(this);
		sign.reset();
		return sign;
	}

	public final StampElement toInitialsElement() {
		StampElement signInitials = new StampElement();
		signInitials.copyFrom(this);
		signInitials.reset();
		return signInitials;
	}
	
	public final CheckBoxShape toCheckboxElement() {
		CheckBoxShape signCheckbox = new CheckBoxShape();
		signCheckbox.copyFrom(this);
		// Checked unless the attribute is exactly "0", so a missing attribute counts as checked.
		String isChecked = attributes.get("sign-checkbox-value");
		signCheckbox.setChecked(!"0".equals(isChecked));
		signCheckbox.reset();
		return signCheckbox;
	}
	
	/**
	 * Create the overlay text element with default alignment, color, stroke and font size.
	 */
	@Override
	public final void reset(){
	    // The overlay covers the same box as the image, with centered grey text and no stroke.
	    SelectionHandle text = new SelectionHandle(this);
		text.x = x;
		text.y = y;
		text.setWidth(width);
		text.setHeight(height);
		text.setAlign("center");
		text.updatePath();
		text.setFillColor(Color.parseColor("#646466"));
		text.setStrokeWidth(0);
		AnnotationManager.getInstance();
		text.setFontSize(0);
		
		switch (getOrder()) {
		case 60:
			AnnotationManager.getInstance();
			text.setContents(null);
			break;
		case 70:
			AnnotationManager.getInstance();
			text.setContents(null);
			break;
		default:
			break;
		}
		
		// The overlay is stored in shader, which scale, onScaled and syncSignElement keep aligned
		// with the box.
		shader = text;
	}

	private void syncSignElement() {
		if(shader!=null){
			//update shader as well.
			shader.x = x;
			shader.y = y;
			shader.setWidth(width);
			shader.setHeight(height);
		}
	}
	
	public final void restoreOriginal(){
		// With keepAspectRatio on, this replaces width and height with the fitted size from the
		// last updatePath.
		x = savedX;
		y = savedY;
		width = savedWidth;
		height = savedHeight;
		updatePath();
	}
}
