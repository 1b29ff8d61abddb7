/*
 * Models an SVG image element: it keeps position, size, rotation and an image link, writes them
 * out as an image tag with form-field attributes, and draws the bitmap read from a local file onto
 * a Canvas. Moves, scales and rotations change the geometry fields and then call updateCenterPt,
 * generatePath and, in most cases, syncSignElement, so the centre, the rotated hit path and any
 * attached sign element follow. The local file path comes from the page element's resource path,
 * from a model callback, or from a fallback folder. The element can also be copied into signature,
 * initials or checkbox elements that carry a label element.
 */
package com.am.svg;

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

import androidx.annotation.ColorInt;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SvgImageElement extends SvgElement {

  protected float x,y,width,height;
  /**
   * Degrees. It is written into the transform attribute and applied around centerPt when drawing.
   */
  private int rotation;
  /**
   * Pivot for rotation in both drawing and the transform attribute. The setters for x, y, width
   * and height do not refresh it; translate, the scale methods and rotate do.
   */
  private PointF centerPt = new PointF();
  protected String href;
  /**
   * Path of the image file on the device; href is the link written into the SVG.
   */
  protected String localLink;
  /**
   * Kept only while caching for redraw is on; otherwise each draw decodes the file and recycles
   * the bitmap afterwards.
   */
  protected Bitmap cachedBitmap = null;
  protected Paint mPaint;
  protected boolean mKeepRatio = false;
  /**
   * Box that generatePath and setRealWidthAndHeight compute; draw uses it in place of x, y, width
   * and height when mKeepRatio is set.
   */
  protected float mActualX, mActualY, mActualWidth, mActualHeight;
  protected Paint mStrokePaint;
  protected  boolean mDrawBorder = false;
  @ColorInt
  public static int mSelectedStrokeColor = Color.parseColor("#5392FF");

  public SvgImageElement() {
    mPaint = new Paint();
    mPaint.setStyle(Paint.Style.FILL);
  }

  /**
   * Each attribute is written with a trailing space so the pieces can be joined with no extra
   * separator. Attributes at their default (zero flags, empty name or value, fromPDFForm not 1)
   * are left out.
   */
  private String buildFormAttributes() {
    StringBuffer sbAttr = new StringBuffer();

    if (fieldFlags != 0)
      sbAttr.append("fieldFlags=\"" + fieldFlags + "\" ");

    if (!TextUtils.isEmpty(fieldName))
      sbAttr.append("fieldName=\"" + StringEscapeUtils.escapeXml(fieldName) + "\" ");

    if (fromPDFForm == 1)
      sbAttr.append("fromPDFForm=\"1\" ");

    if(!TextUtils.isEmpty(fieldExportValue))
      sbAttr.append("fieldExportValue=\"" + StringEscapeUtils.escapeXml(fieldExportValue) + "\" ");

    return sbAttr.toString();
  }

  /**
   * Returns the text after the last dot, for example "photo.png" gives "png". "file." and "noext"
   * both give "", as do null and "".
   */
  public static String getExtensionName(String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      int dot = filename.lastIndexOf('.');
      if ((dot >-1) && (dot < (filename.length() - 1))) {
        return filename.substring(dot + 1);
      }
    }
    return "";
  }

  /**
   * update centerPt of the image
   * */
  private void updateCenterPt(){
    centerPt.x = x + width/2f;
    centerPt.y = y + height/2f;
  }

  /**
   * Copies this element's geometry and scale factor onto the attached sign element so its label
   * box stays on the image.
   */
  private void syncSignElement() {
    if (mSvgSignElement != null) {
      mSvgSignElement.setX(x);
      mSvgSignElement.setY(y);
      mSvgSignElement.scaleFactor = scaleFactor;
      mSvgSignElement.setWidth(width);
      mSvgSignElement.setHeight(height);
    }
  }

  @Override
  public void copyWithElement(SvgElement e) {
    super.copyWithElement(e);
    // The cast throws if e is not an SvgImageElement or a subclass.
    SvgImageElement element = (SvgImageElement) e;
    x = element.x;
    y = element.y;
    width = element.width;
    height = element.height;
    rotation = element.rotation;
    // The PointF is copied, so updateCenterPt on either element leaves the other centre alone.
    centerPt = new PointF(element.centerPt.x, element.centerPt.y);
    href = element.href;
    localLink = element.localLink;
    mKeepRatio = element.mKeepRatio;

    // Form-field values are copied here as well.
    fieldFlags = element.fieldFlags;
    fieldExportValue = element.fieldExportValue;
    fieldName = element.fieldName;
    fromPDFForm = element.fromPDFForm;
  }

  /**
   * Returns an instance of SvgElement.Type enumeration
   * */
  @Override
  public Type getType(){
    return Type.svgImage;
  }

  public float getX() {
    return x;
  }

  public void setX(float x) {
    this.x = x;
  }

  public float getY() {
    return y;
  }

  public void setY(float y) {
    this.y = y;
  }

  public float getWidth() {
    return width;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  public float getHeight() {
    return height;
  }

  public void setHeight(float height) {
    this.height = height;
  }

  public int getRotation() {
    return rotation;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public PointF getCenterPt() {
    return centerPt;
  }

  public void setCenterPt(PointF centerPt) {
    this.centerPt = centerPt;
  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public String getLocalLink() {
    return localLink;
  }

  public void setLocalLink(String localLink) {
    this.localLink = localLink;
  }

  @Override
  public boolean hasResource() {
    return true;
  }

  /**
   * Adds the pair only when the local file exists, but still returns true when both links are set
   * and the file is missing.
   */
  @Override
  public boolean getResources(ArrayList<String> remoteUrls,
      ArrayList<String> localPaths) {

    if (remoteUrls == null || localPaths == null)
      return false;

    if (localLink != null && href!=null) {
      File imageFile = new File(localLink);
      if (imageFile.exists()) {
        remoteUrls.add(href);
        localPaths.add(localLink);
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean loadResources(BinderPageElement pageElt) {

    if (href == null || pageElt == null)
      return false;

    // The link is resolved again on each call; an empty or null result counts as failure.
    localLink = pageElt.getResourcePath(href);
    return !TextUtils.isEmpty(localLink);
  }

  @Override
  public void translate(float offsetX, float offsetY) {
    x += offsetX;
    y += offsetY;
    updateCenterPt();
    generatePath();
    syncSignElement();
  }

  @Override
  public String otherSVGAttributeString() {
    if (otherAttributes == null || otherAttributes.size() == 0)
      return "";

    //ignore x,y,width, height,preserveAspectRatio,transform,xlink:href由上面的字段补充
    otherAttributes.remove("x");
    otherAttributes.remove("y");
    otherAttributes.remove("width");
    otherAttributes.remove("height");
    otherAttributes.remove("preserveAspectRatio");
    otherAttributes.remove("transform");
    otherAttributes.remove("xlink:href");
    otherAttributes.remove("fieldExportValue");
    otherAttributes.remove("fieldFlags");
    otherAttributes.remove("fieldName");
    otherAttributes.remove("fromPDFForm");

    if (otherAttributes.size() == 0)
      return "";

    Boolean first = true;
    StringBuffer sb = new StringBuffer();
    for (Map.Entry<String, String> entry : otherAttributes.entrySet()) {

      String key = entry.getKey();
      String val = StringEscapeUtils.escapeXml(entry.getValue());

      // Only the first pair gets a leading space; every pair ends with a space.
      if (first) {
        first = false;
        sb.append(String.format(Locale.US, " %s=\"%s\" ", key, val));
      } else {
        sb.append(String.format(Locale.US, "%s=\"%s\" ", key, val));
      }
    }
    return sb.toString();
  }

  @Override
  public String tagGenerate() {
    StringBuffer sb = new StringBuffer();
    // %f writes six decimals with a dot because of Locale.US. The rotation centre is cut to whole
    // numbers, so a centre of (60.7, 45.2) is written as 60, 45.
    sb.append(String.format(Locale.US, "<image id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ", getId(), x, y, width, height, rotation, (int)centerPt.x, (int)centerPt.y));
    sb.append(svgAttributes());

    sb.append("xlink:href=\"");
    sb.append(href == null ? "" : StringEscapeUtils.escapeXml(href));
    sb.append("\" ");

    String builder = buildFormAttributes();
    if(!TextUtils.isEmpty(builder)){
      sb.append(builder);
    }

    String attr = otherSVGAttributeString();
    if (attr.length() > 0) {
      sb.append(" ");
      sb.append(attr);
    }
    sb.append("/>");
    return sb.toString();
  }

  @Override
  public String getId() {
    // While no id is stored, each call makes a new random UUID and does not keep it, so two calls
    // give different ids.
    if(TextUtils.isEmpty(super.getId())) {
      return UUID.randomUUID().toString();
    }
    return super.getId();
  }

  @Override
  public void generatePath() {
    if( path == null )
      path = new Path();
    else
      path.rewind();

    // Builds the axis-aligned box around the rotated image. For x=0, y=0, width 100, height 50 and
    // rotation 90, mapRect gives a 50 by 100 box; it is moved to centre (50, 25), giving left 25,
    // top -25, right 75, bottom 75.
    RectF rect = new RectF(x, y, x + width, y +height);
    PointF mCenterPoint = new PointF(rect.centerX(), rect.centerY());
    Matrix mdrawMatrix = new Matrix();
    mdrawMatrix.postRotate(getRotation());
    mdrawMatrix.mapRect(rect);
    //move rect to make the its center equals the original center
    float actualWidth = rect.width();
    float actualHeight = rect.height();
    float dx = mCenterPoint.x - actualWidth / 2f;
    float dy = mCenterPoint.y - actualHeight / 2f;
    rect.left = dx;
    rect.right = rect.left + actualWidth;
    rect.top = dy;
    rect.bottom = rect.top + actualHeight;
    path.addRect(rect, Path.Direction.CCW);
    // The actual position stays at the unrotated top-left, while the size is the rotated box's
    // size.
    mActualX = x;
    mActualY = y;
    mActualWidth = actualWidth;
    mActualHeight = actualHeight;

    // set width and height to image element for keep ratio
    Bitmap bmp = (cachedBitmap != null && !cachedBitmap.isRecycled()) ? cachedBitmap : BitmapFactory.decodeFile(localLink);
    if (bmp != null && mKeepRatio) {
      setRealWidthAndHeight(bmp);
    }
      setPath(path);
  }

    @SuppressLint("NewApi")
    public boolean fileIsExists(String strFile)
    {
        if (TextUtils.isEmpty(strFile)){
            return false;
        }
        return new File(strFile).exists();
    }

  @Override
  public void draw(Canvas canvas) {
    draw(canvas, false, null);
  }

  /**
   * Tries to resolve a missing or absent local file through the element's own page element, then
   * the parent's, and draws nothing if the file still cannot be found.
   */
  protected void draw(Canvas canvas, boolean selected, Paint selectPaint) {
    if (canvas == null)
      return;

    if(localLink == null || !fileIsExists(localLink)) {
      if(getPageElement() != null) {
        localLink = getPageElement().getResourcePath(href);
      } else {
        if(getParent() != null && getParent().getPageElement() != null) {
          localLink = getParent().getPageElement().getResourcePath(href);
        }
      }
    }

    if(!fileIsExists(localLink)) {
      if(!fileIsExists(localLink)) {
        return;
      }
    }

    canvas.save();

    if (localLink != null) {
      Bitmap bitmap = (cachedBitmap != null && !cachedBitmap.isRecycled()) ? cachedBitmap : BitmapFactory.decodeFile(localLink);
      if (bitmap != null) {
        // The whole bitmap is the source; frameRect is the destination, given relative to centerPt
        // because the canvas is moved there and rotated before drawing. For x=10, y=20, width 100,
        // height 50 the centre is (60, 45) and frameRect is (-50, -25, 50, 25).
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect frameRect;
        if (mKeepRatio) {
          // With mKeepRatio the box keeps the same top-left but uses the size fitted to the
          // bitmap's aspect ratio.
          frameRect = new Rect((int) (mActualX - getCenterPt().x),(int) (mActualY-getCenterPt().y),
                  (int)(mActualWidth) + (int)(mActualX-getCenterPt().x),
                  (int)(mActualHeight) + (int)(mActualY-getCenterPt().y));
        } else {
          frameRect = new Rect((int) (x - getCenterPt().x),(int) (y-getCenterPt().y),
                  (int)(getWidth()) + (int)(x-getCenterPt().x),
                  (int)(getHeight()) + (int)(y-getCenterPt().y));
        }

        canvas.translate(getCenterPt().x, getCenterPt().y);
        canvas.rotate(getRotation());

        if (selected) {
          // The selection box is drawn 5 units larger on each side, before the bitmap, so the
          // image covers its inside.
          canvas.drawRect(frameRect.left - 5,frameRect.top - 5, frameRect.right + 5, frameRect.bottom + 5, selectPaint);
          if (getStrokePaint() != null && mDrawBorder) {
            canvas.drawRoundRect(new RectF(frameRect), 3f, 3f, getStrokePaint());
          }
        }

        canvas.drawBitmap(bitmap, rect, frameRect, mPaint);

          // The bitmap is cached only when caching is on; any bitmap not cached is recycled just
          // after drawing.
          if(getCacheLargeResourceForRedraw() && cachedBitmap != bitmap) {
              cachedBitmap = bitmap;
          }

        if ((cachedBitmap != bitmap) && !bitmap.isRecycled()) {
          bitmap.recycle();
        }
      }
    }
    // Pairs with the save above so the translate and rotate do not leak to later drawing.
    canvas.restore();
  }

  @Override
  public void setCacheLargeResourceForRedraw(boolean cacheLargeResourceForRedraw) {
    super.setCacheLargeResourceForRedraw(cacheLargeResourceForRedraw);
    // Turning caching off recycles the cached bitmap at once, so it must not be in use elsewhere.
    if(!cacheLargeResourceForRedraw && cachedBitmap != null) {
      cachedBitmap.recycle();
      cachedBitmap = null;
    }
  }

  /**
   * Scale a SvgElement, redraw element by scale factor.
   * e.g, if factor is 1.1, will scale up as 110% proportion
   * */
  @Override
  public void scale(float factor) {
    super.scale(factor);

    // Scales about the origin, so the position moves too; factor 2 moves (10, 20) to (20, 40).
    x = x*factor;
    y = y*factor;
    width = width*factor;
    height = height*factor;

    updateCenterPt();
    generatePath();
    syncSignElement();
  }

  /**
   * Scale a SvgElement, redraw element by scale factor. And its center point will keep as same as before.
   * e.g, if factor is 1.1, will scale up as 110% proportion
   * */
  @Override
  public void scaleWithFixedCenter(float factor) {
    // Moves the top-left by half the size change. For x=10, width 100, factor 1.1: offsetRate 0.1,
    // x becomes 5 and width 110, so the centre stays at 60.
    float offsetRate = (factor - 1f);
    x -= width * offsetRate / 2f;
    y -= height * offsetRate / 2f;
    width = width * factor;
    height = height * factor;

    updateCenterPt();
    generatePath();
    if (mSvgSignElement != null) {
      // The sign element is scaled first and then its geometry is overwritten by syncSignElement.
      mSvgSignElement.scale(factor);
    }
    syncSignElement();
  }

  /**
   * Rotate a SvgElement, redraw element by rotation degree.
   * Set rotation attribute and update centerPt.
   * */
  @Override
  public void rotate(int rotateDegree){
    // The stored angle moves opposite to the argument: rotation 0 followed by rotate(30) gives
    // -30.
    this.rotation -= rotateDegree;
    updateCenterPt();
    generatePath();
  }

  @Override
  protected Paint getStrokePaint() {
    // No stroke paint at sign stage 0, so draw skips the border.
    if (AnnotationDataMgr.getInstance().getSignStage() == 0) {
      return null;
    }

    if (mStrokePaint == null) {
      mStrokePaint = new Paint();
      mStrokePaint.setAlpha(0);
      mStrokePaint.setAntiAlias(true);
      mStrokePaint.setStyle(Paint.Style.STROKE);
      mStrokePaint.setStrokeWidth(1 * AnnotationDataMgr.getInstance().getDensity());
      mStrokePaint.setColor(mSelectedStrokeColor);
    }
    // Width and colour are set again on each call so changes to density or the shared colour take
    // effect.
    mStrokePaint.setStrokeWidth(1 * AnnotationDataMgr.getInstance().getDensity());
    mStrokePaint.setColor(mSelectedStrokeColor);
    return  mStrokePaint;
  }

  public void drawSelected(Canvas canvas, Paint selectPaint) {
    draw(canvas, true, selectPaint);
  }

  @Override
  public void drawSelected(Canvas canvas) {
    draw(canvas, true, getOutboxPaint());
  }

  @Override
  public ShapeDrawStyle getShapeDrawStyle() {
    return ShapeDrawStyle.Image;
  }

  @Override
  public void loadResources(final Interactor.Callback<Void> callback) {
    if(this.mModelCallback != null) {
      this.mModelCallback.getResourcePath(getUniqueId(), href, new Interactor.Callback<String>() {
        @Override
        public void onCompleted(String s) {
          localLink = s;
          callback.onCompleted(null);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
          // On error, falls back to the temporary folder plus href; the callback completes even if
          // no file is found there, leaving localLink unchanged.
          if (!TextUtils.isEmpty(AnnotationDataMgr.getInstance().getAnonymousTmpSvgPath())) {
            String newPath = AnnotationDataMgr.getInstance().getAnonymousTmpSvgPath() + href;
            if (new File(newPath).exists()) {
              localLink = newPath;
            }
            callback.onCompleted(null);
          } else {
            callback.onError(errorCode, errorMessage);
          }
        }
      });
    }
  }

  public SvgSignatureElement toSignature() {
    SvgSignatureElement element = new SvgSignatureElement();
    element.copyWithElement(this);
    return element;
  }

  public SvgSignSignatureElement toSignSignature() {
    SvgSignSignatureElement element = new SvgSignSignatureElement();
    element.copyWithElement(this);
    element.generateSvgSignElement();
    return element;
  }

  public SvgSignInitialsElement toSignInitials() {
    SvgSignInitialsElement element = new SvgSignInitialsElement();
    element.copyWithElement(this);
    element.generateSvgSignElement();
    return element;
  }

  public SvgSignCheckboxElement toSignCheckbox() {
    SvgSignCheckboxElement element = new SvgSignCheckboxElement();
    element.copyWithElement(this);
    // The box is checked unless the attribute is exactly "0"; a missing attribute counts as
    // checked.
    element.setChecked(!"0".equals(otherAttributes.get("sign-checkbox-value")));
    element.generateSvgSignElement();
    return element;
  }

  @Override
  public void generateSvgSignElement() {
    // Builds a label element that covers the image, using the same id, box, form fields and scale
    // factor, and attaches it as mSvgSignElement.
    SvgSignElement element = new SvgSignElement(this);
    element.setId(getId());
    element.setX(x);
    element.setY(y);
    element.setWidth(width);
    element.setHeight(height);
    element.setAlign("center");
    element.generatePath();
    element.setFillColor(Color.parseColor("#646466"));
    element.setStrokeWidth(0);
    element.setFieldExportValue(fieldExportValue);
    element.setFormName(fieldName);
    element.setFromPDFForm(fromPDFForm);
    element.setFormFieldFlags(fieldFlags);
    element.scaleFactor = scaleFactor;
    element.setWeight(AnnotationDataMgr.getInstance().getLabelFontSize());
    // element types: 60 signature, 70 initials, 100 checkbox
    switch (getElementType()) {
      case 60:
        element.setLabel(AnnotationDataMgr.getInstance().getLabelSignature());
        break;
      case 70:
        element.setLabel(AnnotationDataMgr.getInstance().getLabelInitials());
        break;
      case 100:
        element.setLabel(AnnotationDataMgr.getInstance().getLabelCheckbox());
        break;
    }
    mSvgSignElement = element;
  }

  public void finalTheSize () {
    // Copies the box from the last generatePath or ratio fit into the real geometry. With rotation
    // 90, a 100 by 50 image becomes 50 by 100 while keeping its old top-left.
    x = mActualX;
    y = mActualY;
    width = mActualWidth;
    height = mActualHeight;
    generatePath();
  }

  /**
   * Changes only x and y; the centre and path are left as they were. The right and bottom checks
   * run last, so an element wider than the scope ends with x below scope.left. With scope
   * (0,0,500,800) and width 100, x=-10 becomes 0 and x=450 becomes 400.
   */
  public void adjustSizeToMakeItInScope() {
    //make its position fit its scope
    RectF scope = AnnotationDataMgr.getInstance().getDrawableRectF();
    if (scope.left > x) {
      x = scope.left;
    }
    if (scope.top > y) {
      y = scope.top;
    }
    if (x + width > scope.right) {
      x = scope.right - width;
    }
    if (y + height > scope.bottom) {
      y = scope.bottom - height;
    }
  }

  protected void setRealWidthAndHeight(Bitmap bmp) {
    // Fits the bitmap inside the box while keeping its aspect ratio. For a 200 by 100 box and a
    // 400 by 400 bitmap, the ratios are 0.5 and 0.25, so the smaller one, 0.25, gives 100 by 100.
    float ratioW = width / bmp.getWidth();
    float ratioH = height / bmp.getHeight();
    float ratio = ratioW > ratioH ? ratioH : ratioW;
    mActualWidth = bmp.getWidth() * ratio;
    mActualHeight = bmp.getHeight() * ratio;
    mActualX = x;
    mActualY = y;
  }
}
