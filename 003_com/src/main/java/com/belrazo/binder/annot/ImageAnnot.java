/*
 * Shows a bitmap annotation from a local file, placed by a bounds rectangle, a center and a
 * rotation in degrees. setShape reads these from an SvgImageElement and decodes the bitmap.
 * setBounds, moveHandle and the file setters write changes back to that element when one is
 * attached. Touches move the image or resize it from two corners while keeping its aspect ratio,
 * and drawShape rotates it around the center. applyEdits reports the file name and path when the
 * file exists.
 */
package com.belrazo.binder.annot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.belrazo.binder.annot.ShapeMenu.MenuItem2;
import com.belrazo.binder.board.BinderTypes.PageElementType;
import com.am.svg.SvgElement;
import com.am.svg.SvgElement.Type;
import com.am.svg.SvgImageElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;

public class ImageAnnot extends BaseShape {
	private String filePath = null;

	/**
	 * Kept equal to the center of bounds by each method that changes bounds; drawShape rotates
	 * around it.
	 */
	private PointF center = new PointF();
	private float rotation = 0.0f;
	/**
	 * Owned here: a replaced bitmap is recycled before being dropped.
	 */
	private Bitmap bitmap = null;
	/**
	 * The unrotated placement of the image in page coordinates.
	 */
	private RectF bounds = new RectF();
	/**
	 * The name written to the href; filePath is the local file the bitmap is decoded from.
	 */
	private String fileName = null;
	
	public SvgImageElement getImageElement() {
		if(this.shape == null || !(this.shape instanceof SvgImageElement)) {
			return null;
		}
		
		return (SvgImageElement)this.shape;
	}

	@Override
	public void applyAttributes(Hashtable<String, Object> attributes) {
		super.applyAttributes(attributes);
		this.drawHandles = false;
	}
	
	@Override
	public void setShape(SvgElement shape) {
		super.setShape(shape);
		// Other element types still reach the base class but leave these fields unchanged.
		if(shape.getType() == Type.svgImage) {
			SvgImageElement image = (SvgImageElement)shape;
			this.bounds = new RectF(image.getX(), 
					image.getY(),
					image.getWidth()+image.getX(), 
					image.getHeight()+image.getY());
			this.center = new PointF(this.bounds.centerX(), this.bounds.centerY());
			this.rotation = image.getRotation();
			this.fileName = image.getHref();
			this.filePath = image.getLocalLink();
			
			if(this.bitmap != null) {
				this.bitmap.recycle();
			}
			
			// BitmapFactory.decodeFile returns null when the file can't be decoded, and then there
			// is nothing to draw.
			this.bitmap = BitmapFactory.decodeFile(this.filePath);
			this.drawHandles = false;
		}
	}
	
	/**
	 * Copies rect so that later changes to the caller's rectangle don't move the image. With an
	 * element attached, its size, position and center are set, and center is read back from it.
	 */
	public void setBounds(RectF rect) {
		if(rect != null) {
			this.bounds = new RectF(rect);
			this.center = new PointF(this.bounds.centerX(), this.bounds.centerY());
		} else {
			this.bounds = new RectF();
		}
		
		if(this.shape != null) {
			SvgImageElement image = (SvgImageElement)this.shape;
			image.setWidth(rect.width());
			image.setHeight(rect.height());
			image.setX(rect.left);
			image.setY(rect.top);
			image.setCenterPt(new PointF(rect.centerX(), rect.centerY()));
			this.center = image.getCenterPt();
		}
	}
	
	public void setRotation(float rot) {
		this.rotation = rot;
	}
	
	/**
	 * Returns the live rectangle, unlike getBounds, which returns a copy; changing it moves the
	 * image without updating center or the element.
	 */
	public RectF getBounds2() {
		return this.bounds;
	}
	
	public PointF getCenter() {
		return this.center;
	}
	
	@Override
	public RectF getBounds() {
		return new RectF(this.bounds);
	}

	@Override
	public boolean isPointBased() {
		return true;
	}
	
	@Override
	public void notifyChanged() {
		if(this.bitmap != null && !this.bitmap.isRecycled()) {
			this.bitmap.recycle();
		}
		
		super.notifyChanged();
	}
	
	@Override
	public boolean isBigEnough() {
		// An image counts as present with either a bitmap or an element.
		if(this.bitmap == null && this.shape == null) {
			return false;
		}
		
		return true;
	}
	
	public void setBitmap(Bitmap bmp) {
		// The previous bitmap is recycled, so callers must not keep using it.
		if(this.bitmap != null) {
			this.bitmap.recycle();
		}
		this.bitmap = bmp;
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public void setFileName(String name) {
		this.fileName = name;
		
		if(this.shape != null) {
			SvgImageElement svgImage = (SvgImageElement)this.shape;
			svgImage.setHref(name);
		}
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public void setFilePath(String path) {
		this.filePath = path;
		// without a file name, make a unique one that keeps the file's extension
		if(this.fileName == null || this.fileName.compareTo("") == 0) {
			
			String extName = null;
			// The extension keeps its dot, so /a/b.png yields <uuid>.png. A path with no dot, or
			// one ending in a dot, leaves the name unset.
			int pos = this.filePath.lastIndexOf(".");
			if(pos > -1 && pos < this.filePath.length() - 1) {
				extName = this.filePath.substring(pos);
			}
			
			if(extName != null) {
				this.fileName = String.format("%s%s", UUID.randomUUID().toString(), extName);
			}
		}
		
		if(this.shape != null) {
			SvgImageElement svgImage = (SvgImageElement)this.shape;
			svgImage.setLocalLink(path);
		}
	}
	
	public String getFilePath() {
		return this.filePath;
	}
	
	@Override
	public boolean isMovable() {
		// The image is movable only once both a local file and a name are known.
		return (this.filePath != null && this.fileName != null);
	}
	
	@Override
	public String toSvg() {
		if(this.getImageElement() != null) {
			this.getImageElement().tagGenerate();
		}
		
		StringBuffer svg = new StringBuffer();
		svg.append("<image ");
		svg.append("x=\"");
		// Position and size are truncated to whole numbers, and the rotate transform uses the
		// center so the image turns in place.
		svg.append((int)this.bounds.left);
		svg.append("\" ");
		svg.append("y=\"");
		svg.append((int)this.bounds.top);
		svg.append("\" ");
		svg.append("width=\"");
		svg.append((int)this.bounds.width());
		svg.append("\" ");
		svg.append("height=\"");
		svg.append((int)this.bounds.height());
		svg.append("\" ");
		svg.append("preserveAspectRatio=\"none\" ");
		svg.append("transform=\"rotate(");
		svg.append(this.rotation);
		svg.append(",");
		svg.append(this.center.x);
		svg.append(",");
		svg.append(this.center.y);
		svg.append(")\" ");
		svg.append("xlink:href=\"");
		// The file name is XML-escaped because it sits inside an attribute value.
		svg.append(StringEscapeUtils.escapeXml(getFileName()));
		svg.append("\"/>");
		
		return svg.toString();
	}
	
	@Override
	public boolean applyEdits(ArrayList<String> fileNames, ArrayList<String> filePaths) {
		// Returns false with both lists empty unless the path, the name and the file on disk all
		// exist; on success each list holds exactly one entry.
		if(fileNames == null || filePaths == null) {
			return false;
		}
		
		fileNames.clear();
		filePaths.clear();
		if(this.filePath == null || this.fileName == null || !new File(this.filePath).exists()) {
			return false;
		}
		
		fileNames.add(this.fileName);
		filePaths.add(this.filePath);
		return true;
	}
	
	@Override
	public void fillControlPoints(ArrayList<PointF> pointsUsed) {
		if(pointsUsed == null) {
			return;
		}
		
		// The four corners run clockwise from top left and come from the unrotated bounds.
		pointsUsed.clear();
		RectF rect = this.getBounds();
		PointF pntLeftTop = new PointF(rect.left, rect.top);
		PointF pntRightBottom = new PointF(rect.right, rect.bottom);
		PointF pntCornerTopLeft = new PointF(pntLeftTop.x, pntLeftTop.y);
		PointF pntCornerTopRight = new PointF(pntRightBottom.x, pntLeftTop.y);
		PointF pntCornerBottomRight = new PointF(pntRightBottom.x, pntRightBottom.y);
		PointF pntCornerBottomLeft = new PointF(pntLeftTop.x, pntRightBottom.y);
		pointsUsed.add(pntCornerTopLeft);
		pointsUsed.add(pntCornerTopRight);
		pointsUsed.add(pntCornerBottomRight);
		pointsUsed.add(pntCornerBottomLeft);
	}
	
	@Override
	public boolean isHandleEnabled(HandleType hand) {
		// Only two opposite corners resize the image; the inside handle moves it.
		if(hand == HandleType.TouchUpperLeftHandle || hand == HandleType.TouchLowerRightHandle || hand == HandleType.TouchInsideHandle) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onTouchStart(PointF pnt, long time, View view, boolean isEdit) {
		// handleTouch decides whether the touch hits; on a hit in edit mode the phase becomes
		// waiting and the listener is told. The method returns true either way, so every touch is
		// consumed.
		this.focused = isEdit;
		RectF rect = this.getBounds();
		rect.inset(-45.0f, -45.0f);
		TouchPhase phase = TouchPhase.TouchNonePhase;
		if((phase = handleTouch(pnt, isEdit)) != TouchPhase.TouchNonePhase) {
			if(isEdit) {
				this.touchPhase = TouchPhase.TouchWaitingPhase;
			}
			if(this.listener != null) {
				this.listener.onShapeChanged(this, getBounds(), true);
			}
			return true;
		}
		return true;
	}
	
	@Override
	public void moveHandle(RectF bounds, float xOffset, float yOffset, HandleType type) {
		// Works on a copy of the bounds so that the corner not being dragged stays fixed.
		RectF rect = new RectF(this.bounds);
		PointF pntLeft = new PointF(rect.left, rect.top);
		PointF pntRight = new PointF(rect.right, rect.bottom);
		if(type == HandleType.TouchInsideHandle) {
			this.bounds.offset(xOffset, yOffset);
			this.center = new PointF(this.bounds.centerX(), this.bounds.centerY());
		} else if(type == HandleType.TouchUpperLeftHandle) {

			// keep the aspect ratio while resizing
			float xChg = xOffset;
			float yChg = yOffset;
			// The larger offset drives the resize and the other follows the bounds' ratio.
			// Example: bounds 200x100 with offsets (10,3) give yChg = 10*100/200 = 5. The
			// comparison is signed, so (-10,-3) gives xChg = -3*200/100 = -6.
			if(xOffset > yOffset) {
				yChg = xOffset * this.bounds.height()/this.bounds.width();
			} else {
				xChg = yOffset * this.bounds.width()/this.bounds.height();
			}
			
			pntLeft.set(pntLeft.x + xChg, pntLeft.y + yChg);
			// Drags that would leave the image narrower than 45 units are dropped.
			if(pntLeft.x > pntRight.x - 45.0f) {
				return;
			}
			
			this.bounds = new RectF(pntLeft.x, pntLeft.y, pntRight.x, pntRight.y);
			this.center = new PointF(this.bounds.centerX(), this.bounds.centerY());
		} else if(type == HandleType.TouchLowerRightHandle) {

			float xChg = xOffset;
			float yChg = yOffset;
			// The same ratio rule as the upper-left corner, applied to the lower-right one.
			if(xOffset > yOffset) {
				yChg = xOffset * this.bounds.height()/this.bounds.width();
			} else {
				xChg = yOffset * this.bounds.width()/this.bounds.height();
			}
			
			pntRight.set(pntRight.x + xChg, pntRight.y + yChg);
			if(pntLeft.x > pntRight.x - 45.0f) {
				return;
			}
			this.bounds = new RectF(pntLeft.x, pntLeft.y, pntRight.x, pntRight.y);
			this.center = new PointF(this.bounds.centerX(), this.bounds.centerY());
		}
		// The attached element is updated to match the new placement and center.
		if(this.getImageElement() != null) {
			SvgImageElement image = this.getImageElement();
			image.setX(this.bounds.left);
			image.setY(this.bounds.top);
			image.setWidth(this.bounds.width());
			image.setHeight(this.bounds.height());
			image.setCenterPt(this.center);
		}
	}
	
	@Override
	public boolean shouldNotify() {
		return false;
	}
	
	@Override
	public void drawShape(Canvas canvas) {
		canvas.save();
		if(this.bitmap != null && !this.bitmap.isRecycled()) {
			Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// The destination is relative to the center because the canvas is translated there and
			// rotated. Example: bounds (100,100,300,200) with center (200,150) give
			// (-100,-50,100,50).
			Rect rectDst = new Rect(
					(int)(this.bounds.left - this.center.x), 
					(int)(this.bounds.top - this.center.y), 
					(int)(this.bounds.left - this.center.x + this.bounds.width()),
					(int)(this.bounds.top - this.center.y + this.bounds.height()));
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			// rotate around the image's center
			canvas.translate(this.center.x, this.center.y);
			canvas.rotate(this.rotation);
			canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);
		}
		// Restoring before the handles are drawn leaves them unrotated.
		canvas.restore();
		
		if(this.getTouchPhase() != TouchPhase.TouchNonePhase) {
			canvas.save();
			this.drawHandles(canvas);
			canvas.restore();
		}
	}
	
	@Override
	public ArrayList<MenuItem2> getMenuItems() {
		ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
		
		if(!this.isBigEnough()) {
			return menuItems;
		}
		
		menuItems.add(MenuItem2.MenuItemDone);
		// Signature images also get an Edit item.
		if(this.getElementType() == PageElementType.PAGE_ELEMENT_TYPE_SIGNATURE) {
			menuItems.add(MenuItem2.MenuItemEdit);
		}
		menuItems.add(MenuItem2.MenuItemDelete);
		return menuItems;
	}
}
