/*
 * Shows one binder page as a zoomable stack of layers: a background image, an SVG annotation
 * layer, a download overlay, a loading spinner and a text and laser-pointer layer on top. Taps,
 * double taps and touches go through the shared AnnotationToolManager to select, create or commit
 * annotations, and tag or bubble templates are built from SVG strings and centred on the last tap.
 * View and page coordinates are converted through a matrix built from fitScale, viewScale and the
 * centring gap, which updateBackgroundScale and the layout pass keep current. A page model is set
 * first; then attachListeners loads size, background and elements, observes DrawSettings and
 * registers with UndoManager, and detachListeners undoes this and releases the page.
 */
package com.belrazo.binder.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.annot.AnnotationToolManager;
import com.belrazo.binder.annot.BaseShape;
import com.belrazo.binder.annot.SelectAnnotation;
import com.belrazo.binder.annot.EraserAnnotation;
import com.belrazo.binder.annot.GroupAnnotation;
import com.belrazo.binder.annot.ImageAnnot;
import com.belrazo.binder.annot.ShapeType;
import com.belrazo.binder.annot.StyleChangeTracker;
import com.belrazo.binder.annot.TextAnnotation;
import com.belrazo.binder.annot.UndoManager;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.Startup;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.pageview.BubbleListFragment;
import com.belrazo.binder.pageview.SignatureFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.Size;
import com.am.svg.PageSVGElement;
import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgPathElement;
import com.am.svg.parser.SvgParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for page views that still need a background loader and a release step; it serves
 * UndoManager as its element provider, receives layer and text-window callbacks, and observes
 * DrawSettings to react to tool changes.
 */
public abstract class BasePageView
        extends GestureFrameLayout
        implements UndoManager.ElementProvider,
        ImageLayerView.OnEventListener,
        TextInputBox.TextWindowListener,
        Observer {
    /**
     * Log tag taken from the class's simple name.
     */
    private final static String TAG = BasePageView.class.getSimpleName();

    /**
     * Callback for the owner of the view; onPageScroll is called from onLaserPointerMoved with the
     * pointer in page coordinates.
     */
    public interface OnPageViewEventListener {
        public void onPageScroll(int offsetX, int offsetY);
        public void onPageReady();
    };

    protected ImageLayerView pageImageView;
    protected PageLayerView svgView;
    protected DownloadOverlayView overlayView;
    /**
     * Page size in page units, refreshed from the model in onPageUpdated3; a zero width or height
     * keeps updateBackgroundScale from running.
     */
    protected Size pageSize = new Size(0, 0);
    /**
     * Page size multiplied by the background fit scale, set in updateBackgroundScale; the display
     * matrices use it to find the centring gap.
     */
    protected Size imageBounds = new Size(0, 0);
    /**
     * Smaller of the SVG layer's width and height ratios to the page size at zoom 1, from
     * updateBackgroundScale; the display matrices multiply it by viewScale.
     */
    protected float fitScale = 1.0f;
    /**
     * Parent bounds used to size the view; onMeasure saves the previous value into lastParentRect
     * before re-reading it.
     */
    protected Rect parentRect = new Rect();
    protected Rect lastParentRect = new Rect();
    /**
     * Page data; while it is null, measuring falls back to the default, layoutChildViews does
     * nothing and onPageUpdated3 returns early.
     */
    protected BinderStore2 pageModel;
    /**
     * Top layer that holds the text input window and the laser pointer; it also receives SVG
     * events from svgView.
     */
    protected AnnotationLayerView textWindow;

    /**
     * Width and height limits, set only through setMaxPageSize.
     */
    protected Size maxPageSize = new Size(1024, 1024);
    protected ProgressBar loadingIndicator;
    /**
     * Whether the page's elements have been handed to svgView since the last attach; it keeps
     * onPageUpdated3 from loading them more than once.
     */
    private boolean svgLoaded;
    /**
     * Side in pixels of the square the spinner is laid out in, read from the dimension resource.
     */
    protected int loadingIndicatorSize;
    /**
     * Optional owner callback; may be null, and every use checks it.
     */
    protected OnPageViewEventListener listener3;

    /* Scale step for double tap zoom */
    protected float zoomStep = 0.5f;
    /**
     * Master switch for double-tap zoom and for touches going to the drawing layer; when false,
     * handleDoubleTap returns at once.
     */
    protected boolean doubleTapEnabled2 = true;

    /**
     * Area the page covers inside the view, in view pixels, from computeVisibleRect; containsPoint
     * tests against it.
     */
    protected Rect pageRect = new Rect();
    protected Point anchorPoint = new Point();
    /**
     * Last single tap in page coordinates; new images, signatures and templates are centred on it.
     */
    protected Point touchPoint = new Point();

    /**
     * Text element being re-edited in the text window, or null for new text; commitTextInput wraps
     * it and then clears it.
     */
    protected SVGTextareaElement editingText = null;
    /**
     * Whether this view is registered as a DrawSettings observer, so attachListeners and
     * onTouchEvent add it only once.
     */
    protected boolean observing = false;
    /**
     * True between attachListeners and detachListeners.
     */
    private boolean pageActive;

    /**
     * Audio path from the last applyInsertRequest that carried one, kept across every page view
     * since it is static.
     */
    public static String lastAudioPath = null;

    /**
     * Starts at zoom 1, and setMinScale(1.0f) keeps zoom-out from going below the fitted page.
     */
    public BasePageView(Context context) {
        super(context);
        viewScale = 1.0f;
        setMinScale(1.0f);
    }

    /**
     * Same as the other constructor but passes the edit-mode flag to the gesture layout.
     */
    protected BasePageView(Context context, boolean isFromEditMode) {
        super(context, isFromEditMode);
        viewScale = 1.0f;
        setMinScale(1.0f);
    }

    /**
     * Stores the owner callback; passing null turns it off.
     */
    public void setOnPageViewEventListener(OnPageViewEventListener listener) {
        this.listener3 = listener;
    }

    /**
     * Changes the stored limit in place instead of replacing the Size object.
     */
    public void setMaxPageSize(int width, int height) {
        maxPageSize.width = width;
        maxPageSize.height = height;
    }

    /**
     * Builds the child views; the order of addView calls sets drawing order, so the image is at
     * the bottom, then the SVG layer, the download overlay, the spinner and the text window on
     * top.
     */
    @Override
    protected void initGestures(Context context) {
        Logger.debug(TAG, "initChildViews");

        // Reads the spinner size before the super call and before any layout pass can need it.
        initLoadingIndicatorSize(context);

        super.initGestures(context);

        // Starts with an empty page size, so scale updates wait until onPageUpdated3 supplies a
        // real one.
        pageSize = new Size(0, 0);
        // Hook for the layer views; svgView may be left null, so each use of it below is guarded.
        createChildViews(context);

        pageImageView.setOnEventListener(this);
        if (null != svgView) {
            svgView.setOnEventListener(this);
        }

        addView(pageImageView);

        if (null != svgView) {
            addView(svgView);
        }

        overlayView = new DownloadOverlayView(context);
        addView(overlayView);

        // Shows the spinner from the start; onPageUpdated3 hides it once the page has a source
        // file.
        setLoadingIndicator(true);
        textWindow = new AnnotationLayerView(context);
        addView(textWindow);

        textWindow.setOnTextWindowEventListener(this);
        // Lets the text layer receive events raised by the SVG layer.
        if (null != svgView) {
            svgView.setSvgEventCallback(textWindow);
        }
    }

    private void initLoadingIndicatorSize(Context context) {
        loadingIndicatorSize =
                getResources().getDimensionPixelSize(R.dimen.height_loading_indicator);
    }

    /**
     * Default layers; an override must set pageImageView, because it is used without a null check.
     */
    protected void createChildViews(Context context) {
        pageImageView = new ImageLayerView(context);
        svgView = new PageLayerView(context);
    }

    /**
     * Creates the spinner the first time it is shown, centred with wrap-content size; hiding
     * before it exists does nothing.
     */
    protected void setLoadingIndicator(boolean b) {
        if (b) {
            if (loadingIndicator == null) {
                loadingIndicator = new ProgressBar(getContext(), null,
                        android.R.attr.progressBarStyleLarge);

                FrameLayout.LayoutParams p =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.CENTER;
                loadingIndicator.setLayoutParams(p);

                addView(loadingIndicator);
            }

            loadingIndicator.setVisibility(View.VISIBLE);
        } else if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * False when the spinner has never been created.
     */
    protected boolean isLoadingIndicatorVisible() {
        return (null != loadingIndicator && View.VISIBLE == loadingIndicator.getVisibility());
    }

    /**
     * Hides the laser pointer; the text input itself is left as it is.
     */
    public void clearTextWindow() {
        if (null != textWindow) {
            textWindow.hideLaserPointer();
        }
    }

    /**
     * Moves the laser pointer to the given point, doing nothing before the text layer exists.
     */
    public void setTextWindowPosition(int x, int y) {
        if (null != textWindow) {
            textWindow.moveLaserPointer(x, y);
        }
    }

    /**
     * Maps a page point to view pixels in place through the display matrix, cutting fractions off;
     * e.g. with scale 2 and offset (100, 0), page point (10, 10) becomes (120, 20).
     */
    void toDisplayPoint(Point point) {
        Matrix matrix = getCurrentDisplayMatrix();
        float[] points = new float[]{point.x, point.y};

        matrix.mapPoints(points);

        point.x = (int) points[0];
        point.y = (int) points[1];
    }

    /**
     * Maps a view point back to page coordinates in place with the inverse display matrix; if the
     * matrix cannot be inverted, the point is only truncated and left unmapped.
     */
    void toPagePoint(Point point) {
        Matrix matrix = getCurrentDisplayMatrix();
        Matrix inverseMatrix = new Matrix();
        float[] points = new float[]{point.x, point.y};

        if (matrix.invert(inverseMatrix)) {
            inverseMatrix.mapPoints(points);
        }

        point.x = (int) points[0];
        point.y = (int) points[1];
    }

    /**
     * Starts the picture chooser only when the hosting context is a MediaPickerActivity; otherwise
     * nothing happens.
     */
    void requestImageSelection() {
        Context context = super.getContext();
        if (context instanceof MediaPickerActivity) {
            ((MediaPickerActivity) context).selectPicture();
        }
    }

    /**
     * Scales an image down to at most a quarter of the screen in each direction, keeping its
     * aspect ratio, and centres it on the last tap, or on the screen centre when no tap is set.
     */
    private void placeInitialBounds(ImageAnnot annot, float width, float height) {
        Size screenSize = AppUtils.getScreenSize(getContext());
        float maxSide = screenSize.width / 4.0f;
        float maxHeight = screenSize.height / 4.0f;

        // On a 1080 x 1920 screen the limits are 270 x 480; a 1000 x 500 image gets ratio
        // min(0.27, 0.96) = 0.27 and becomes 270 x 135. Smaller images keep their size.
        if (width > maxSide || height > maxHeight) {
            float ratio = Math.min(maxSide / width, maxHeight / height);

            width *= ratio;
            height *= ratio;
        }

        // A tap coordinate of zero or less counts as unset and falls back to the screen centre,
        // one axis at a time.
        float originX = touchPoint.x;
        float originY = touchPoint.y;
        if (originX <= 0)
            originX = screenSize.width / 2;
        if (originY <= 0)
            originY = screenSize.height / 2;
        float left = originX - width / 2.0f;
        float top = originY - height / 2.0f;

        // Only the left and top edges are clamped to zero; the right and bottom follow from the
        // size.
        if (left < 0)
            left = 0;
        if (top < 0)
            top = 0;

        annot.setBounds(new RectF(left, top, left + width, top + height));
    }

    /**
     * An empty path is ignored. Only a pending ImageAnnot is used, and the picked file is loaded
     * into it. A file that does not decode leaves the bounds unset.
     */
    public void addImageFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // The image annotation is expected to be the tool manager's current annotation already,
        // created when the Image tool was chosen.
        AnnotationToolManager toolManager = AnnotationToolManager.getInstance();
        BaseShape annot = toolManager.getCurrentAnnotation();
        if (null != annot && annot instanceof ImageAnnot) {
            ImageAnnot imageAnnot = (ImageAnnot) annot;
            imageAnnot.setFilePath(path);

            Bitmap image = BitmapFactory.decodeFile(imageAnnot.getFilePath());
            if (image != null) {
                imageAnnot.setFilePath(path);
                imageAnnot.setBitmap(image);
                placeInitialBounds(imageAnnot, image.getWidth(), image.getHeight());
            }

            // Turns the annotation into SVG and parses it back so the annotation holds a real
            // image element with the local file link; a parse failure is logged and the annotation
            // keeps no shape.
            String svgText = imageAnnot.toSvg();
            try {
                SvgImageElement svgImage = (SvgImageElement) SvgParser.parse(svgText).getElements().get(0);
                svgImage.setLocalLink(path);
                imageAnnot.setShape(svgImage);
            } catch (XmlPullParserException e) {
                Logger.error(TAG, "Error when parse tag: " + svgText, e);
            } catch (IOException e) {
                Logger.error(TAG, "Error when parse tag: " + svgText, e);
            }

            // Marks the annotation as newly created and waiting for touch, then connects it to the
            // drawing layer so it shows at once.
            toolManager.setCreated(true);
            imageAnnot.setTouchPhase(BaseShape.TouchPhase.TouchWaitingPhase);
            imageAnnot.setView(svgView.getDrawCallback());
            imageAnnot.notifyUpdate(true);
        }
    }

    /**
     * Puts a signature image on the page; an empty path clears the drawing layer instead. Without
     * a current annotation a new signature image is made at the last tap; with a current image
     * annotation its picture is swapped and its height refitted.
     */
    public void setSignaturePath(String path) {
        ImageAnnot imageAnnot;
        if (TextUtils.isEmpty(path)) {
            if (svgView != null) {
                svgView.clearDrawing();
            }
            return;
        }
        AnnotationToolManager toolManager = AnnotationToolManager.getInstance();
        // New signature: the annotation becomes current before decoding, so it stays current even
        // when the file does not decode.
        if (toolManager.getCurrentAnnotation() == null) {
            imageAnnot = new ImageAnnot();
            toolManager.setCurrentAnnotation(imageAnnot);
            imageAnnot.setFilePath(path);
            Bitmap bmp = BitmapFactory.decodeFile(imageAnnot.getFilePath());
            if (bmp != null) {
                imageAnnot.setFilePath(path);
                imageAnnot.setBitmap(bmp);
                File signatureFile = new File(path);
                imageAnnot.setFileName(signatureFile.getName());
                imageAnnot.setElementType(BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_SIGNATURE);
                placeInitialBounds(imageAnnot, bmp.getWidth(), bmp.getHeight());
            }
        } else {
            // An existing annotation that is not an image is left untouched.
            if (!(toolManager.getCurrentAnnotation() instanceof ImageAnnot)) {
                return;
            }
            imageAnnot = (ImageAnnot) toolManager.getCurrentAnnotation();
            Bitmap bmp = BitmapFactory.decodeFile(path);
            // The old bitmap is recycled before the new one is set, since the annotation stops
            // using it.
            if (imageAnnot.getBitmap() != null) {
                imageAnnot.getBitmap().recycle();
            }
            imageAnnot.setBitmap(bmp);
            File signatureFile = new File(path);
            imageAnnot.setFileName(signatureFile.getName());
            imageAnnot.setFilePath(path);
            // A swapped signature is locked.
            imageAnnot.setLocked(Boolean.valueOf(true));
            float width = bmp.getWidth();
            float height = bmp.getHeight();
            float boundsWidth = imageAnnot.getBounds2().width();
            float boundsHeight = imageAnnot.getBounds2().height();
            // The width is kept and the height follows the new picture's aspect ratio: a 300-wide
            // box with a 600 x 200 picture becomes 300 x 100, around the same centre.
            boundsHeight = boundsWidth * height / width;

            PointF centerPoint = imageAnnot.getCenter();
            imageAnnot.setBounds(new RectF(centerPoint.x - boundsWidth / 2.0f,
                    centerPoint.y - boundsHeight / 2.0f, centerPoint.x + boundsWidth / 2.0f,
                    centerPoint.y + boundsHeight / 2.0f));
            // The existing image element is updated to the new file, centre and size, and flagged
            // so the changed resource is picked up.
            SvgImageElement impl = imageAnnot.getImageElement();
            if (impl != null) {
                impl.setResourceUpdated(true);
                impl.setHref(imageAnnot.getFileName());
                impl.setLocalLink(path);
                impl.setCenterPt(imageAnnot.getCenter());
                impl.setWidth(imageAnnot.getBounds2().width());
                impl.setHeight(imageAnnot.getBounds2().height());

            }
        }
        if (null != svgView) {
            imageAnnot.setView(svgView.getDrawCallback());
        }
        imageAnnot.notifyUpdate(true);
        // As in addImageFromPath, the annotation is rebuilt from its own SVG so its shape carries
        // the local path.
        String svgText = imageAnnot.toSvg();
        try {
            SvgImageElement svgImage = (SvgImageElement) SvgParser.parse(svgText).getElements().get(0);
            svgImage.setLocalLink(path);
            imageAnnot.setShape(svgImage);
        } catch (XmlPullParserException e) {
            Logger.error(TAG, "Error when parse tag: " + svgText, e);
        } catch (IOException e) {
            Logger.error(TAG, "Error when parse tag: " + svgText, e);
        }

        toolManager.setCreated(true);
        if (null != svgView) {
            svgView.invalidateDrawLayer();
        }
        imageAnnot.setTouchPhase(BaseShape.TouchPhase.TouchWaitingPhase);
        if (null != svgView) {
            imageAnnot.setView(svgView.getDrawCallback());
        }
    }

    /**
     * Builds a tag from an SVG template: decodes the drawable, saves it as a PNG under the app
     * domain folder, fills the placeholders, parses the result and centres the group on the last
     * tap. The group then becomes the current annotation, tagged as audio or text. bgResourceId
     * and dashed only go into the group id.
     */
    private void addSvgTemplate(
            boolean forVoice,
            int showResourceId,
            int bgResourceId,
            boolean dashed,
            String template) {
        Bitmap showBitmap;

        // A drawable that does not decode aborts the insert before any file is written.
        showBitmap = BitmapFactory.decodeResource(getResources(), showResourceId);
        if (null == showBitmap) {
            return;
        }
        int width = showBitmap.getWidth();
        int height = showBitmap.getHeight();
        // The file name is the current time in milliseconds; the path returned by
        // saveBitmapToFileAs then replaces this one as the link.
        String appDir = ApplicationDelegate.getDomain();
        String pngLink = appDir;
        pngLink += String.valueOf(System.currentTimeMillis()) + ".png";
        if (null != showBitmap) {
            File pngFile = new File(pngLink);
            try {
                if (!pngFile.exists()) {
                    pngFile.createNewFile();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            pngLink = BitmapUtils
                    .saveBitmapToFileAs(showBitmap, pngFile, Bitmap.CompressFormat.PNG);
            if (!showBitmap.isRecycled()) {
                showBitmap.recycle();
            }
        }

        // Group id pattern: kind, background id, dashed flag as 1 or 0, then a random UUID; e.g.
        // textTag_3_0_ followed by the UUID.
        String backgroundId = String.format(
                "%s_%d_%d_%s",
                forVoice ? "audioTag" : "textTag",
                bgResourceId, dashed ? 1 : 0, UUID.randomUUID());
        String newTemplate = template.replace("$background", backgroundId);
        newTemplate = newTemplate.replace("$imageUUID", UUID.randomUUID().toString());
        newTemplate = newTemplate.replace("$localLink", pngLink);

        String centerX = String.format("%1d", width / 2);
        String centerY = String.format("%1d", height / 2);
        // The "$WIDTH/2" and "$HEIGHT/2" placeholders must be replaced before "$WIDTH" and
        // "$HEIGHT"; otherwise the shorter token would turn "$WIDTH/2" into text like "240/2".
        newTemplate = newTemplate.replace("$WIDTH/2", centerX);
        newTemplate = newTemplate.replace("$HEIGHT/2", centerY);

        String strWidth = String.format("%1d", width);
        newTemplate = newTemplate.replace("$WIDTH", strWidth);

        String strHeight = String.format("%1d", height);
        newTemplate = newTemplate.replace("$HEIGHT", strHeight);

        // Parse failures are only logged, and nothing is added to the page.
        AnnotationToolManager toolManager = AnnotationToolManager.getInstance();
        try {
            List<SvgElement> elementList = SvgParser.parse(newTemplate).getElements();
            if (null == elementList || elementList.size() < 1) {
                return;
            }

            // The first element is cast to a group before its type is checked, so the template
            // must start with a g element.
            SvgGroupElement group = (SvgGroupElement) elementList.get(0);

            if (group.getType() == SvgElement.Type.svgGroup) {
                RectF bounds = group.getBounds();
                // The top-left corner is moved to the tap less half the size, to center the
                // group on the tap. A 240 x 120 group at (500, 400) goes to (380, 340).
                group.translate(
                        touchPoint.x - bounds.width() / 2.0f - bounds.left,
                        touchPoint.y - bounds.height() / 2.0f - bounds.top);

                RectF newBounds = group.getBounds();

                // The tool manager makes the group the current annotation; only then can its
                // element type and draw target be set.
                boolean selected = toolManager.selectElement(group);
                if (selected) {
                    GroupAnnotation groupAnnot =
                            (GroupAnnotation) toolManager.getCurrentAnnotation();
                    BinderTypes.PageElementType type = forVoice ?
                            BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_AUDIO_TAG :
                            BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_TEXT_TAG;
                    groupAnnot.setElementType(type);
                    if (null != svgView) {
                        groupAnnot.setView(svgView.getDrawCallback());
                    }
                }
            } else {
                Logger.error(TAG, "converted svg element is not a group");
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Logger.error(TAG, "convert group svg error happen, e.toString()");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text tag: the background image fills the group and an empty text area sits at its centre,
     * with width and height 0.
     */
    private void addTextTemplate(int showResourceId, int bgResourceId) {
        String template = "<g view=\"$background.click\" id=\"$background\">"
                + "<image x=\"0\" y=\"0\" width=\"$WIDTH\" " +
                "height=\"$HEIGHT\" preserveAspectRatio=\"none\" " +
                "xlink:href=\"$imageUUID.png\" localLink=\"$localLink\" " +
                "/>"
                + "<textArea x=\"$WIDTH/2\" y=\"$HEIGHT/2\" width=\"0\" height=\"0\" " +
                "style=\"fill:rgb(32,32,32);stroke:none;stroke-opacity:0.00;" +
                "font-family:Noteworthy;font-weight:normal;font-style:normal;font-size:29;" +
                "text-align:center\">"
                + "</textArea>"
                + "</g>";
        addSvgTemplate(
                false,
                showResourceId,
                bgResourceId,
                false,
                template);
    }

    /**
     * Audio tag: the background image plus an audio element that starts when the group is clicked,
     * with no audio file yet.
     */
    private void addAudioTemplate(int showResourceId, int bgResourceId) {
        String template = "<g id=\"$background\">" +
                "<image x=\"0\" y=\"0\" width=\"$WIDTH\" height=\"$HEIGHT\" " +
                "preserveAspectRatio=\"none\" xlink:href=\"$imageUUID.png\" " +
                "localLink=\"$localLink\" " +
                "/>"
                + "<audio begin=\"$background.click\" audioLevel=\"1.0\" " +
                "xlink:href=\"\" type=\"audio/x-3gp\"/>"
                + "</g>";
        addSvgTemplate(
                true,
                showResourceId,
                bgResourceId,
                false,
                template);
    }

    /**
     * Speech bubble with a text area and audio: one of six 400 x 400 templates is picked by
     * bgResourceId, filled like addSvgTemplate, centred on the last tap, then scaled to fit the
     * screen and the page.
     */
    private void addAudioBubbleTemplate(int showResourceId, int bgResourceId) {
        String template_1 = "<g id=\"$background\" transform=\"rotate(0, 100, 100) scale(1.0,1.0)\">"
                + "<image x=\"0\" y=\"0\" width=\"400\" height=\"400\" "
                + "preserveAspectRatio=\"none\" xlink:href=\"$imageUUID.png\" "
                + "localLink=\"$localLink\" />"
                + "<textArea x=\"55\" y=\"55\" width=\"290\" height=\"210\" "
                + "style=\"fill:rgb(32,32,32);stroke:none;stroke-opacity:1.00;font-family:" +
                "Arial;font-weight:normal;font-style:normal;font-size:29;text-align:center\">"
                + "</textArea>"
                + "<audio begin=\"$background.click\" audioLevel=\"1.0\" "
                + "xlink:href=\"\" type=\"audio/x-3gp\"/>"
                + "</g>";
        String template_2 = "<g id=\"$background\" transform=\"rotate(0, 100, 100) scale(1.0,1.0)\">"
                + "<image x=\"0\" y=\"0\" width=\"400\" height=\"400\" "
                + "preserveAspectRatio=\"none\" xlink:href=\"$imageUUID.png\" "
                + "localLink=\"$localLink\" />"
                + "<textArea x=\"55\" y=\"55\" width=\"290\" height=\"210\" "
                + "style=\"fill:rgb(32,32,32);stroke:none;stroke-opacity:1.00;font-family:" +
                "Arial;font-weight:normal;font-style:normal;font-size:29;text-align:center\">"
                + "</textArea>"
                + "<audio begin=\"$background.click\" audioLevel=\"1.0\" "
                + "xlink:href=\"\" type=\"audio/x-3gp\"/>"
                + "</g>";
        String template_3 = "<g id=\"$background\" transform=\"rotate(0, 100, 100) scale(1.0,1.0)\">"
                + "<image x=\"0\" y=\"0\" width=\"400\" height=\"400\" "
                + "preserveAspectRatio=\"none\" xlink:href=\"$imageUUID.png\" "
                + "localLink=\"$localLink\" />"
                + "<textArea x=\"55\" y=\"35\" width=\"290\" height=\"210\" "
                + "style=\"fill:rgb(32,32,32);stroke:none;stroke-opacity:1.00;font-family:" +
                "Arial;font-weight:normal;font-style:normal;font-size:29;text-align:center\">"
                + "</textArea>"
                + "<audio begin=\"$background.click\" audioLevel=\"1.0\" "
                + "xlink:href=\"\" type=\"audio/x-3gp\"/>"
                + "</g>";
        String template_4 = "<g id=\"$background\" transform=\"rotate(0, 100, 100) scale(1.0,1.0)\">"
                + "<image x=\"0\" y=\"0\" width=\"400\" height=\"400\" "
                + "preserveAspectRatio=\"none\" xlink:href=\"$imageUUID.png\" "
                + "localLink=\"$localLink\" />"
                + "<textArea x=\"55\" y=\"55\" width=\"290\" height=\"210\" "
                + "style=\"fill:rgb(32,32,32);stroke:none;stroke-opacity:1.00;font-family:" +
                "Arial;font-weight:normal;font-style:normal;font-size:29;text-align:center\">"
                + "</textArea>"
                + "<audio begin=\"$background.click\" audioLevel=\"1.0\" "
                + "xlink:href=\"\" type=\"audio/x-3gp\"/>"
                + "</g>";
        String template_5 = "<g id=\"$background\" transform=\"rotate(0, 100, 100) scale(1.0,1.0)\">"
                + "<image x=\"0\" y=\"0\" width=\"400\" height=\"400\" "
                + "preserveAspectRatio=\"none\" xlink:href=\"$imageUUID.png\" "
                + "localLink=\"$localLink\" />"
                + "<textArea x=\"55\" y=\"55\" width=\"290\" height=\"210\" "
                + "style=\"fill:rgb(32,32,32);stroke:none;stroke-opacity:1.00;font-family:" +
                "Arial;font-weight:normal;font-style:normal;font-size:29;text-align:center\">"
                + "</textArea>"
                + "<audio begin=\"$background.click\" audioLevel=\"1.0\" "
                + "xlink:href=\"\" type=\"audio/x-3gp\"/>"
                + "</g>";
        String template_6 = "<g id=\"$background\" transform=\"rotate(0, 100, 100) scale(1.0,1.0)\">"
                + "<image x=\"0\" y=\"0\" width=\"400\" height=\"400\" "
                + "preserveAspectRatio=\"none\" xlink:href=\"$imageUUID.png\" "
                + "localLink=\"$localLink\" />"
                + "<textArea x=\"55\" y=\"80\" width=\"290\" height=\"210\" "
                + "style=\"fill:rgb(32,32,32);stroke:none;stroke-opacity:1.00;font-family:" +
                "Arial;font-weight:normal;font-style:normal;font-size:29;text-align:center\">"
                + "</textArea>"
                + "<audio begin=\"$background.click\" audioLevel=\"1.0\" "
                + "xlink:href=\"\" type=\"audio/x-3gp\"/>"
                + "</g>";

        String templates[] = {
                template_1, template_2, template_3, template_4, template_5, template_6
        };

        // bgResourceId indexes the array directly, so it must be 0 to 5; the six templates differ
        // only in the text area's y position.
        String template = templates[bgResourceId];

        Bitmap showBitmap;

        showBitmap = BitmapFactory.decodeResource(getResources(), showResourceId);
        if (null == showBitmap) {
            return;
        }
        int width = showBitmap.getWidth();
        int height = showBitmap.getHeight();
        String appDir = ApplicationDelegate.getDomain();

        String pngLink = appDir;
        pngLink += String.valueOf(System.currentTimeMillis()) + ".png";
        if (null != showBitmap) {
            File pngFile = new File(pngLink);
            try {
                if (!pngFile.exists()) {
                    pngFile.createNewFile();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            pngLink = BitmapUtils
                    .saveBitmapToFileAs(showBitmap, pngFile, Bitmap.CompressFormat.PNG);
            if (!showBitmap.isRecycled()) {
                showBitmap.recycle();
            }
        }

        // Id pattern: audioBubble, the template index, then a random UUID.
        String backgroundId = String.format("%s_%d_%s", "audioBubble", bgResourceId,
                UUID.randomUUID());
        String newTemplate = template.replace("$background", backgroundId);
        newTemplate = newTemplate.replace("$imageUUID", UUID.randomUUID().toString());
        newTemplate = newTemplate.replace("$localLink", pngLink);
        newTemplate = newTemplate.replace("audioUUID", UUID.randomUUID().toString());

        AnnotationToolManager toolManager = AnnotationToolManager.getInstance();
        try {
            List<SvgElement> elementList = SvgParser.parse(newTemplate).getElements();
            if (null == elementList || elementList.size() < 1) {
                return;
            }

            SvgGroupElement group = (SvgGroupElement) elementList.get(0);

            if (group.getType() == SvgElement.Type.svgGroup) {
                RectF bounds = group.getBounds();

                // A group whose bounds are 400 x 400 at the origin, tapped at (500, 400), moves by
                // (300, 200) and ends up centred on the tap.
                group.translate(
                        touchPoint.x - bounds.width() / 2.0f - bounds.left,
                        touchPoint.y - bounds.height() / 2.0f - bounds.top);

                RectF newBounds = group.getBounds();

                boolean selected = toolManager.selectElement(group);
                if (selected) {
                    GroupAnnotation groupAnnot = (GroupAnnotation) toolManager.getCurrentAnnotation();
                    // Bubbles get the undefined element type, unlike audio and text tags.
                    BinderTypes.PageElementType type = BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
                    groupAnnot.setElementType(type);
                    if (null != svgView) {
                        groupAnnot.setView(svgView.getDrawCallback());
                    }

                    // fit the bubble into half of the visible screen and half of the page
                    int pageWidth = (int) pageSize.width;
                    // Bitmap 800 x 800 on a 1080 x 1920 visible screen gives min(0.675, 1.2) =
                    // 0.675. A 1200 x 1600 page leaves that as it is; on a 500-wide page scaleW is
                    // 0.625, so the scale becomes half of that, 0.3125.
                    float scaleW = (float) pageSize.width / width;
                    float scaleH = (float) pageSize.height / height;
                    Size visibleScreenSize = AppUtils.getVisibleScreenSize(getContext());
                    float scale0 = (float) visibleScreenSize.width / width / 2.0f;
                    float scaleY0 = (float) visibleScreenSize.height / height / 2.0f;
                    if (scale0 > scaleY0) {
                        scale0 = scaleY0;
                    }
                    if (scale0 > scaleW) {
                        scale0 = scaleW * 0.5f;
                    }
                    if (scale0 > scaleH) {
                        scale0 = scaleH * 0.5f;
                    }

                    groupAnnot.setScale(scale0);
                }
            } else {
                Logger.error(TAG, "converted svg element is not a group");
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Logger.error(TAG, "convert group svg error happen, e.toString()");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes text editing: refreshes fitScale and the image bounds first, so the text window's
     * bounds map to the current page scale, then commits.
     */
    public void endTextInput() {
        if (null == textWindow) {
            return;
        }
        updateBackgroundScale();
        commitTextInput();
    }

    /**
     * Chooses the template from the settings flags: enabled means bubble, otherwise filled means
     * audio tag, else text tag. The width field carries the drawable resource id and height the
     * background id.
     */
    public void insertTemplate(StyleChangeTracker drawSettings) {
        if (drawSettings.enabled) {
            addAudioBubbleTemplate(drawSettings.width, drawSettings.height);
        } else if (drawSettings.filled) {
            addAudioTemplate(drawSettings.width, drawSettings.height);
        } else {
            addTextTemplate(drawSettings.width, drawSettings.height);
        }
    }

    /**
     * Applies settings to the current group annotation: a new background image, an audio file and
     * text content. Nothing happens unless a GroupAnnotation is current.
     */
    public void applyInsertRequest(StyleChangeTracker drawSettings) {
        AnnotationToolManager toolManager =
                AnnotationToolManager.getInstance();

        BaseShape annot = toolManager.getCurrentAnnotation();
        if (null == annot) {
            return;
        }
        if (!(annot instanceof GroupAnnotation)) {
            return;
        }

        GroupAnnotation groupAnnotation = (GroupAnnotation) annot;

        // A changed size with a nonzero width means a new background drawable, whose resource id
        // is in width; the id string follows the same patterns as the insert methods.
        if (drawSettings.isSizeChanged() && drawSettings.width != 0) {
            String bgImage;

            if (!drawSettings.enabled) {
                bgImage = String.format("%s_%d_%d_%s",
                        drawSettings.filled ? "audioTag" : "textTag", drawSettings.height,
                        drawSettings.dashed ? 1 : 0, UUID.randomUUID());
            } else {
                bgImage = String.format("%s_%d_%d_%s", "audioBubble",
                        drawSettings.height, 0, UUID.randomUUID());
            }

            Bitmap showBitmap;

            // If the drawable does not decode, the whole method returns, and the audio and text
            // settings below are not applied.
            showBitmap = BitmapFactory.decodeResource(getResources(), drawSettings.width);
            if (null == showBitmap) {
                return;
            }
            int width = showBitmap.getWidth();
            int height = showBitmap.getHeight();
            String appDir = ApplicationDelegate.getDomain();

            String pngLink = appDir;
            pngLink += String.valueOf(System.currentTimeMillis()) + ".png";

            if (null != showBitmap) {
                File pngFile = new File(pngLink);
                try {
                    if (!pngFile.exists()) {
                        pngFile.createNewFile();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                pngLink = BitmapUtils
                        .saveBitmapToFileAs(showBitmap, pngFile, Bitmap.CompressFormat.PNG);
                if (!showBitmap.isRecycled()) {
                    showBitmap.recycle();
                }
            }
            groupAnnotation.setImageFile(pngLink, bgImage);
        }
        // colorKey holds an audio file path here; it is always remembered in lastAudioPath but
        // attached only if the file exists. An empty or null key removes the audio.
        if (null != drawSettings.colorKey && drawSettings.colorKey.length() > 0) {
            File file = new File(drawSettings.colorKey);

            lastAudioPath = drawSettings.colorKey;
            if (file.exists()) {
                groupAnnotation.setAudioFile(drawSettings.colorKey);
            }
        } else {
            groupAnnotation.setAudioFile(null);
        }

        // fontName holds the text content here, applied only when the fill has changed.
        if (drawSettings.isFillChanged() && null != drawSettings.fontName) {
            groupAnnotation.setTextContent(drawSettings.fontName);
        }

        // A zero-offset move through the inside handle runs before notifyUpdate, on whichever
        // annotation is current.
        if (null != toolManager.getCurrentAnnotation()) {
            toolManager.getCurrentAnnotation().moveHandle(
                    null, 0, 0,
                    BaseShape.HandleType.TouchInsideHandle);
        }

        if (null != toolManager.getCurrentAnnotation()) {
            toolManager.getCurrentAnnotation().notifyUpdate(true);
        }
    }

    /**
     * Clears the drawing layer now and posts showing the SVG layer to the next message-loop pass.
     */
    public void clearSelection() {
        scheduleBackgroundRefresh();
        if (null != svgView) {
            svgView.clearDrawing();
            svgView.invalidateDrawLayer();
        }
    }

    /**
     * Passes true as the first flag only when overlay is below retry; both values go to the
     * overlay unchanged.
     */
    public void setOverlayDirection(int retry, int overlay) {
        if (overlay < retry) {
            overlayView.setProgress(true, retry, overlay);
        } else {
            overlayView.setProgress(false, retry, overlay);
        }
    }

    /**
     * Lays out the children for the new bounds, then scrolls to the hot spot, so scrolling uses
     * the new sizes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutChildViews(l, t, r, b);

        scrollToHotSpot();
    }

    /**
     * Sizes the view to the parent bounds multiplied by the zoom; e.g. a 1080 x 1920 parent at
     * zoom 1.5 gives 1620 x 2880, and the image, SVG and text layers get that exact size.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.debug(TAG, "onMeasure widthMeasureSpec=" + widthMeasureSpec + " heightMeasureSpec"
                + "=" + heightMeasureSpec + " this=" + this);
        // When the parent bounds are empty, the default measure runs and the bounds are read
        // again; if the width is still zero, the method stops after that default measure.
        lastParentRect.set(parentRect);
        parentRect = getValidParentRect();
        if (parentRect.width() == 0 || parentRect.height() == 0) {
            Logger.debug(
                    TAG,
                    "onMeasure mParentRect="
                            + parentRect.toString()
                            + " mScale="
                            + viewScale);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            parentRect = getValidParentRect();
            if (parentRect.width() == 0) {
                return;
            }
        }
        Logger.debug(
                TAG,
                "onMeasure mParentRect=" + parentRect.toString() + " mScale=" + viewScale);

        // Without a page model there is nothing to scale, so the default measure is used.
        if (pageModel == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Pushes the zoom to the layers before measuring them.
        applyScale();

        int pageWidth = (int) (parentRect.width() * viewScale);
        int pageHeight = (int) (parentRect.height() * viewScale);
        setMeasuredDimension(pageWidth, pageHeight);

        pageImageView.measure(
                MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));

        if (null != svgView) {
            svgView.measure(
                    MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
        }
        // A 90 or 270 degree rotation measures the image view with width and height swapped, so it
        // fills the view once turned.
        if (AndroidUtils.isHoneycombOrLater()) {
            int rotation = (int) pageImageView.getRotation();
            if (rotation != 0) {
                Logger.debug(TAG, "onMeasure, rotation =" + rotation);
                if (rotation % 180 != 0) {
                    pageImageView.measure(
                            MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY));
                }
            }
        }
        // The spinner is measured at a fixed 100 x 100, while layoutChildViews places it in a
        // loadingIndicatorSize square.
        loadingIndicator.measure(
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        textWindow.measure(
                MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Copies viewScale into the image, SVG and text layers; the text layer must already exist.
     */
    protected void applyScale() {
        pageImageView.setScale(viewScale);
        if (null != svgView) {
            svgView.setScale(viewScale);
        }
        textWindow.setScale(viewScale);
    }

    /**
     * Each time the window becomes visible, the tip image is shown and a new layout is requested.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.debug(TAG, "onWindowVisibilityChanged visibility=" + visibility);
        if (visibility == View.VISIBLE) {
            Logger.debug(TAG, "onWindowVisibilityChanged visibility1 =" + visibility);
            overlayView.showTipImage(true);
            super.requestLayout();
        }
    }

    /**
     * Places the rotated image view, centres the spinner and stretches the overlay; at zoom 1 or
     * less it refreshes the fit scale, then recomputes the page's visible rect.
     */
    @SuppressLint("NewApi")
    protected void layoutChildViews(int l, int t, int r, int b) {
        Logger.debug(
                TAG,
                "onLayout top=" + t + " left=" + l + " right=" + r + " bottom=" + b + " height="
                        + getHeight() + " width=" + getWidth());
        if (pageModel == null) {
            return;
        }

        int width = r - l;
        int height = b - t;

        // At zero rotation the image view keeps the place that super.onLayout gave it.
        long rotation = pageModel.getRotation() % 360;
        if (rotation != 0) {
            Logger.debug(TAG, "onMeasure, rotation =" + rotation);
            // A 1000 x 600 box at 90 degrees gives left 200 and top -200, a 600 x 1000 frame from
            // (200, -200) to (800, 800), centred on (500, 300) like the box.
            if (rotation % 180 != 0) {
                // rotated by 90 degrees: swap width and height around the same center
                int left = (width - height) / 2;
                int top = (height - width) / 2;
                pageImageView.layout(left, top, left + height, top + width);
            } else {
                pageImageView.layout(0, 0, width, height);
            }
        }

        // The spinner square is centred on half of the right and bottom edges.
        int widthLoadingIndicator = loadingIndicator.getWidth();
        int indicatorLeft = (r - loadingIndicatorSize) / 2;
        int indicatorTop = (b - loadingIndicatorSize) / 2;
        loadingIndicator.layout(
                indicatorLeft,
                indicatorTop,
                indicatorLeft + loadingIndicatorSize,
                indicatorTop + loadingIndicatorSize);
        Logger.debug(
                TAG,
                "layoutChildViews widthLoadingIndicator=" + widthLoadingIndicator);
        overlayView.layout(l, t, r, b);

        // When zoomed in, the fit scale is not refreshed here, so it stays what it was at zoom 1
        // or below.
        if (viewScale <= 1) {
            updateBackgroundScale();
        }

        computeVisibleRect(r - l, b - t);
    }

    /**
     * Fits the page into the given area with its aspect ratio kept and centres it; a 1080 x 1920
     * area and an 800 x 600 page give ratio min(1.35, 3.2) = 1.35, so the page is 1080 x 810 at
     * top 555.
     */
    protected void computeVisibleRect(int parentWidth, int parentHeight) {
        float pageWidth = pageSize.width;
        float pageHeight = pageSize.height;
        // Pages turned by 90 or 270 degrees swap width and height before fitting.
        if (pageModel != null && pageModel.getRotation() % 180 != 0) {
            pageWidth = pageSize.height;
            pageHeight = pageSize.width;
        }
        float ratio = (float) parentWidth / pageWidth;
        float hr = (float) parentHeight / pageHeight;
        if (ratio > hr)
            ratio = hr;

        int realWidth = (int) (pageWidth * ratio);
        int realHeight = (int) (pageHeight * ratio);

        int left = (parentWidth - realWidth) / 2;
        int top = (parentHeight - realHeight) / 2;

        pageRect.set(left, top, left + realWidth, top + realHeight);
    }

    /**
     * Derives two fit scales at zoom 1: the image layer's gives imageBounds, and the SVG layer's
     * gives fitScale, each the smaller of the width and height ratios.
     */
    protected void updateBackgroundScale() {

        // Returns early on an empty page so no ratio is taken against a zero size.
        if (0 == pageSize.width || 0 == pageSize.height) {
            return;
        }
        // Dividing by viewScale undoes the zoom; a 1000 x 1500 image view with an 800 x 600 page
        // gives min(1.25, 2.5) = 1.25, so imageBounds is 1000 x 750.
        long imageWidth = (long) (pageImageView.getWidth() / viewScale);
        long imageHeight = (long) (pageImageView.getHeight() / viewScale);
        float scaleW2 = (float) imageWidth / pageSize.width;
        float scaleH2 = (float) imageHeight / pageSize.height;
        float scale2 = scaleW2 < scaleH2 ? scaleW2 : scaleH2;

        long rectWidth = (long) (svgView.getWidth() / viewScale);
        long rectHeight = (long) (svgView.getHeight() / viewScale);
        float scaleW = (float) rectWidth / (float) pageSize.width;
        float scaleH = (float) rectHeight / (float) pageSize.height;

        fitScale = scaleW;
        if (fitScale > scaleH) {
            fitScale = scaleH;
        }

        imageBounds.height = (long) (pageSize.height * scale2);
        imageBounds.width = (long) (pageSize.width * scale2);
    }

    /**
     * Reloads the page from the model: size into both layers, background, undo store, spinner
     * state, rotation and, once per attach, the SVG elements, then posts an empty message on the
     * event bus.
     */
    public void onPageUpdated3(boolean localImage) {
        Logger.debug(TAG, "onPageUpdated(), showOriginalImage = " + localImage);
        if (null == pageModel) {
            return;
        }
        // The page size is replaced only when it changed, so an equal size keeps the same Size
        // object.
        Size size = PageUtils.getPageSize(pageModel);
        if (!size.isSameSize(pageSize)) {
            pageSize = size;
        }
        pageImageView.setPageSize(pageSize);
        pageImageView.setScale(viewScale);
        if (null != svgView) {
            svgView.setPageSize(pageSize);
            svgView.setScale(viewScale);
        }

        setupBackgroundImage(localImage);

        // Undo history is bound to this page's model.
        UndoManager.getInstance().setElementStore(pageModel);

        // The spinner is hidden once the page has a source file and shown again if it has none.
        if (isLoadingIndicatorVisible()) {
            if (PageUtils.hasSourceFile(pageModel)) {
                setLoadingIndicator(false);
            }
        } else {
            if (!PageUtils.hasSourceFile(pageModel)) {
                setLoadingIndicator(true);
            }
        }

        applyRotation();

        // Elements load only on the first update after attach; later updates go through the add,
        // remove and update methods below.
        if (!svgLoaded) {
            if (null != svgView) {
                svgView.setPageElements(pageModel
                        .getElements());
                svgLoaded = true;
            }
        }
        EventBus.getInstance().post(Message.EMPTY);
    }

    public void addPageElement(PageElement boardItem) {
        if (null != svgView) {
            svgView.addPageElement(boardItem);
        }
    }

    public void removePageElement(PageElement boardItem) {
        if (null != svgView) {
            svgView.deletePageElement(boardItem);
        }
    }

    public void updatePageElement(PageElement boardItem) {
        if (null != svgView) {
            svgView.updatePageElement(boardItem);
        }
    }

    /**
     * True while the SVG layer reports drawing; false without a layer.
     */
    public boolean isAnnotationActive() {
        if (null != svgView) {
            return svgView.isDrawing();
        }
        return false;
    }

    public void setTextWindowVisible(boolean visible) {
        if (visible) {
            textWindow.showLaserPointer();
        } else {
            textWindow.hideLaserPointer();
        }
    }

    /**
     * Marks the page active, so isReady is true; makes this view the undo element provider,
     * reloads the page, drops any current annotation and starts observing DrawSettings.
     */
    public void attachListeners() {
        pageActive = true;
        UndoManager.getInstance().setElementProvider(this);
        onPageUpdated3(false);
        AnnotationToolManager.getInstance().setCurrentAnnotation((BaseShape) null);
        if (!observing) {
            DrawSettings.getInstance().addObserver(this);
            observing = true;
        }
    }

    /**
     * Reverses attachListeners: the page stops being ready and stops observing, the element load
     * flag is reset so the next attach reloads elements, and the subclass releases the page.
     */
    public void detachListeners() {
        pageActive = false;
        UndoManager.getInstance().setElementProvider(null);
        DrawSettings.getInstance().deleteObserver(this);
        observing = false;
        svgLoaded = false;

        releasePage();
    }

    public void setPageViewModel(BinderStore2 pageModel) {
        this.pageModel = pageModel;
    }

    /**
     * Subclass loads the page's background image; the flag asks for the original image.
     */
    protected abstract void loadBackgroundImage(boolean localImage);

    protected abstract void releasePage();

    /**
     * Hit test in view pixels against the page area from computeVisibleRect.
     */
    public boolean containsPoint(int x, int y) {
        return pageRect.contains(x, y);
    }

    /**
     * Loads the background, then, for image, PDF and whiteboard pages only, posts showing the SVG
     * layer.
     */
    private void setupBackgroundImage(boolean showOriginalImage) {

        if (null == pageModel) {
            return;
        }

        loadBackgroundImage(showOriginalImage);

        BinderTypes.PageType pageType = pageModel.getPageType();
        switch (pageType) {
            case PAGE_TYPE_IMAGE:
            case PAGE_TYPE_PDF: {
                scheduleBackgroundRefresh();
            }
            break;
            case PAGE_TYPE_WHITEBOARD: {
                scheduleBackgroundRefresh();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Turns the text window's content into a text annotation on the SVG layer; empty text just
     * closes the window and drops the edit.
     */
    public void commitTextInput() {
        if (null == svgView) {
            return;
        }
        // The bounds and text are read before closeTextWindow, which comes next.
        RectF rect = new RectF(
                textWindow.getTextWindowBounds());
        String text = textWindow.getText();
        textWindow.closeTextWindow();

        if (TextUtils.isEmpty(text)) {
            editingText = null;
            return;
        }

        // A current annotation that is not text stops the commit; the window is already closed and
        // editingText is left set.
        BaseShape annot = AnnotationToolManager.getInstance().getCurrentAnnotation();
        if (null != annot && !(annot instanceof TextAnnotation)) {
            return;
        }

        // When re-editing, the new annotation wraps the existing SVGTextareaElement; otherwise it takes the
        // window's font size.
        SVGTextareaElement oldText = editingText;
        // An annotation wrapping an existing element has shapes and goes to removeProduct; a new
        // one gets a sans-serif font and goes to addProduct.
        TextAnnotation textAnnot = new TextAnnotation();
        if (null != oldText) {
            textAnnot.setShape(oldText);
        } else {
            textAnnot.setStrokeWidth(textWindow.getFontSize());
        }

        textAnnot.setText(text);
        // Window bounds in view pixels become page coordinates through the SVG layer.
        textAnnot.setBounds(svgView.getDrawRect(rect));
        if (null != textAnnot.getShapes()
                && textAnnot.getShapes().size() >= 1) {
            svgView.removeProduct(textAnnot);
        } else if (null != textAnnot.getText() && !textAnnot.getText().isEmpty()) {
            textAnnot.setFontName("SANS_SERIF");
            svgView.addProduct(textAnnot);
        }
        // Clears the text window, the edit target and the current annotation, then redraws and
        // refreshes the element that was being edited; this is null for new text.
        textWindow.clearTextWindow();
        editingText = null;
        AnnotationToolManager.getInstance().setCurrentAnnotation((BaseShape) null);
        svgView.invalidateDrawLayer();
        svgView.updateSvgElement(oldText);
    }

    /**
     * Resets undo history only when it belongs to this page, so another page's history is kept.
     */
    protected void clearCurrentPage() {
        if (UndoManager.getInstance().getElementStore() == pageModel) {
            UndoManager.getInstance().reset();
        }
    }

    /**
     * A Handler created on the calling thread, which therefore needs a Looper; showSvgLayer runs
     * on that thread's next message-loop pass.
     */
    protected void scheduleBackgroundRefresh() {

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (null != svgView) {
                    svgView.showSvgLayer();
                }
            }
        });
    }

    /**
     * Applies the model's rotation to the image view and relayouts; it is skipped only when both
     * the model and the view are at zero, so a page turned back to zero still resets the view.
     */
    @SuppressLint("NewApi")
    protected void applyRotation() {
        if (pageModel == null) {
            return;
        }

        long rotation = pageModel.getRotation() % 360;
        if (rotation == 0 && pageImageView.getRotation() == 0f) {
            return;
        }
        pageImageView.setRotation(rotation);
        super.requestLayout();
    }

    /**
     * Maps an element type to a toolbar id: images split into signature or picture by page element
     * type, and only arrow paths get an id. Other paths and other types give 0.
     */
    private int annotationResId(SvgElement element) {
        int resId = 0;
        SvgElement.Type elementType = element.getType();
        switch (elementType) {
            case svgImage: {
                BinderTypes.PageElementType internalType = ((PageElement) element.getPageElement()).getElementType();
                if (internalType == BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_SIGNATURE) {
                    resId = R.id.annotation_signature;
                } else {
                    resId = R.id.annotation_picture;
                }
            }
            break;
            case svgPath: {
                BinderTypes.PageElementType internalType = ((PageElement) element.getPageElement()).getElementType();
                if (internalType == BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_ARROW) {
                    resId = R.id.annotation_arrow;
                }
            }
            break;
            case svgRect: {
                resId = R.id.annotation_rectangle;
            }
            break;
            case svgLine: {
                resId = R.id.annotation_line;
            }
            break;
            case svgEllipse:
                resId = R.id.annotation_oval;
                break;
            case svgText:
                resId = R.id.annotation_text;
                break;
            default:
                resId = 0;
                break;
        }
        return resId;
    }

    /**
     * Double tap first tries to select a shape under the finger; if none is hit, it steps the
     * zoom, so with maxScale 2.0 and step 0.5 it goes 1.0, 1.5, 2.0, then back to minScale.
     */
    @Override
    protected void handleDoubleTap(MotionEvent e) {
        Logger.error(TAG, "onDoubleTapped. double tap enabled? " + doubleTapEnabled);
        if (!doubleTapEnabled2) return;
        if (doubleTapEnabled) {
            final AnnotationToolManager toolManager = AnnotationToolManager.getInstance();
            // The tap is mapped to page coordinates, and hits are searched with a 5 unit
            // tolerance.
            PointF position = mapTouchToPage(e.getX(), e.getY());
            List<SvgElement> elements = getSvgElementsAt(position);
            // Only the first hit of a supported type is selected; its toolbar id is posted on the
            // event bus before it is selected.
            for (SvgElement element : elements) {
                if (element.getType() == SvgElement.Type.svgImage
                        || element.getType() == SvgElement.Type.svgPath
                        || element.getType() == SvgElement.Type.svgRect
                        || element.getType() == SvgElement.Type.svgLine
                        || element.getType() == SvgElement.Type.svgEllipse
                        || element.getType() == SvgElement.Type.svgText) {
                    int id = annotationResId(element);
                    EventBus.getInstance().post(new Message(240, Integer.valueOf(id)));
                    boolean ret = toolManager.selectElement(element);
                    toolManager.getCurrentAnnotation().setView((View) svgView.getDrawCallback());
                    element.setSelected(true);
                    svgView.updateSvgElement(element);
                    // After 350 ms the current annotation is bound to the draw layer again and
                    // refreshed, if one is still current.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != toolManager.getCurrentAnnotation()) {
                                toolManager.getCurrentAnnotation().setView(svgView.getDrawCallback());
                                toolManager.getCurrentAnnotation().notifyUpdate(true);
                            }
                        }
                    }, 350);

                    svgView.updateSvgElement(element);
                    svgView.invalidateDrawLayer();

                    return;
                }
            }

            float scale = viewScale;
            if (viewScale < maxScale) {
                viewScale += zoomStep;
            } else {
                viewScale = minScale;
            }

            applyScale();

            // Ratio of new zoom to old, e.g. 1.5 / 1.0 = 1.5, set before the relayout and the
            // super call that apply it.
            scaleDeltaRatio = viewScale / scale;
            super.requestLayout();

            super.handleDoubleTap(e);
        }
    }

    /**
     * Looks up hits at a page point with a 5 unit tolerance.
     */
    private List<SvgElement> getSvgElementsAt(PointF pt) {
        Point point = new Point((int) pt.x, (int) pt.y);
        return svgView.findElementsAt(point, 5.0f);
    }

    /**
     * Maps a view point to the page by passing a 1 x 1 rect through the SVG layer and taking its
     * top-left corner.
     */
    private PointF mapTouchToPage(float x, float y) {
        PointF point = new PointF(x, y);
        RectF bounds = new RectF(point.x, point.y, point.x + 1.0f, point.y + 1.0f);
        Rect rect = svgView.getDrawRect(bounds);
        return new PointF(rect.left, rect.top);
    }

    /**
     * Decides what a single tap does, in this order: an SVG element can claim the touch first, a
     * tap outside an open text window commits it, an eraser is committed, a tap inside the current
     * annotation is handled, a hit element is selected, a finished annotation is committed, and
     * with nothing current the Text, Image, Signature or Audio Bubble tool starts.
     */
    @Override
    protected void handleSingleTap(MotionEvent e) {
        // dispatch touch to svg element first
        if (null != svgView && svgView.dispatchSvgTouch(e)) {
            return;
        }
        super.handleSingleTap(e);

        BaseShape annot =
                AnnotationToolManager.getInstance().getCurrentAnnotation();
        boolean textWindowVisible = textWindow.isTextWindowShowing();

        if (null != annot) {
            // A current annotation too small to keep is dropped, unless text is being typed.
            if (!annot.isBigEnough() && !textWindowVisible) {
                AnnotationToolManager.getInstance().setCurrentAnnotation(
                        (BaseShape) null);
                if (null != svgView) {
                    svgView.invalidateDrawLayer();
                }
            }
        }

        ShapeType toolId = DrawSettings.getInstance().getTool();
        PointF pagePt = mapTouchToPage(e.getX(), e.getY());
        // Stores the tap in page coordinates for later inserts of images, signatures and
        // templates.
        if (null != touchPoint) {
            touchPoint.set((int) pagePt.x, (int) pagePt.y);
        }
        Size size =
                getPageSize();
        Boolean outsidePage = false;
        // Outside the page means negative or beyond the page size on either axis; tools that
        // create content are not started there.
        if (pagePt.x < 0 || pagePt.y < 0 || pagePt.x > size.width
                || pagePt.y > size.height) {
            outsidePage = true;
        }

        if (textWindowVisible) {
            if (null != textWindow
                    && textWindow.isOutsideTextWindow((int) e.getRawX(), (int) e.getRawY())) {
                commitTextInput();
                return;
            }
        }

        AnnotationToolManager toolManager =
                AnnotationToolManager.getInstance();

        // An eraser's removed shapes are recorded for undo, then handed to the SVG layer.
        if (null != toolManager.getCurrentAnnotation()
                && toolManager.getCurrentAnnotation() instanceof EraserAnnotation) {
            EraserAnnotation eraser = (EraserAnnotation) toolManager.getCurrentAnnotation();
            if (eraser.getShapes().size() > 0) {
                UndoManager.getInstance().recordActions(eraser.getShapes(),
                        PageSVGElement.UndoType.kUndoTypeRemoved);
            }
            svgView.addDrawElements(eraser.getShapes());
        }

        List<SvgElement> elements = getSvgElementsAt(pagePt);
        Boolean radio = false;
        Boolean needSelect = true;
        SvgElement prefer = null;
        SvgElement current0 = null;
        // The top hit is the first element found.
        if (null != elements && elements.size() > 0) {
            current0 = elements.get(0);
        }
        prefer = current0;
        // radio becomes true only when the top hit is read-only and an annotation is already
        // current; it keeps selection from being turned off below.
        if (null != prefer && prefer.isReadOnly()) {
            if (toolManager.getCurrentAnnotation() == null) {
                if (toolManager.getCurrentToolType() == ShapeType.Image
                        || toolManager.getCurrentToolType() == ShapeType.TextTag
                        || toolManager.getCurrentToolType() == ShapeType.AudioBubble
                        || toolManager.getCurrentToolType() == ShapeType.Signature)
                    radio = false;
            } else
                radio = true;
        }

        // Undefined-type paths and read-only elements are not selectable; if none remain, elements
        // keeps the unfiltered hits, and selection is off unless radio.
        ArrayList<SvgElement> newElements = new ArrayList<SvgElement>();
        {
            // skip undefined paths and locked elements
            for (SvgElement element : elements) {
                if (((element instanceof SvgPathElement)
                        && (((PageElement) element.getPageElement()).getElementType() == BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED))
                        || (element.isReadOnly())) {
                    continue;
                }
                newElements.add(element);
            }
            if (newElements.size() > 0) {
                elements = newElements;
            } else if (!radio) {
                needSelect = false;
            }
        }

        // While an annotation has just been created, a tap on elements within 3 seconds of the
        // last drag does not select; lastDragTime is compared in seconds, so a drag at 100 and a
        // tap at 102 gives 2.
        if (!radio) {
            if (null != toolManager.getCurrentAnnotation()
                    && toolManager.isCreated()) {
                long lastDragTime = toolManager.lastDragTime;
                if (null != elements && elements.size() > 0) {
                    long delta = (System.currentTimeMillis() / 1000) - lastDragTime;
                    if (delta < 3)
                        needSelect = false;
                }
            }
        }

        // An annotation that already has shapes blocks new selection.
        if (null != toolManager.getCurrentAnnotation()
                && toolManager.getCurrentAnnotation().getShapes().size() > 0) {
            needSelect = false;
        }

        // Point and highlight tools select nothing when no selectable element was hit.
        if ((toolManager.getCurrentToolType() == ShapeType.Points
                || toolManager.getCurrentToolType() == ShapeType.Highlight)
                && !radio
                && newElements.size() <= 0) {
            needSelect = false;
        }

        // With nothing hit, or with an annotation just created, a tap inside the current
        // annotation is handled here and ends the tap.
        if (null != toolManager.getCurrentAnnotation()
                && (elements.size() == 0
                || toolManager.isCreated())) {
            if (toolManager.getCurrentAnnotation().getBounds().contains(pagePt.x, pagePt.y)) {
                if (toolManager.getCurrentAnnotation() instanceof SelectAnnotation) {
                    SelectAnnotation compositeAnnotation = (SelectAnnotation) toolManager.getCurrentAnnotation();
                    // A selection holding exactly one text element reopens that text in the text
                    // window at its view rect, with editingText set so the commit wraps it.
                    if (compositeAnnotation.containsTextElement() && compositeAnnotation.getChildren().size() == 1) {
                        SVGTextareaElement svgText = (SVGTextareaElement) ((TextAnnotation) compositeAnnotation.getChildren().get(0)).getShapes().get(0);
                        toolManager.setCurrentAnnotation((BaseShape) null);
                        RectF rect = svgText.getBounds();
                        Rect rect2 = svgView.getViewRect(rect);
                        svgView.invalidateDrawLayer();
                        if (null != textWindow) {
                            textWindow.setTextWindowBounds(rect2);
                            textWindow.setText(svgText.getContents());
                        }
                        editingText = svgText;
                        return;
                    }
                }
            }
            if (toolManager.getCurrentAnnotation().getBounds().contains(pagePt.x, pagePt.y)) {
                // An annotation that was selected rather than created is refreshed if it has
                // shapes or is a signature; otherwise the drawing layer is cleared.
                if (!toolManager.isCreated()) {
                    if (toolManager.getCurrentAnnotation().getShapes().size() > 0) {
                        toolManager.getCurrentAnnotation().notifyUpdate(true);
                    } else if (toolManager.getCurrentAnnotation().getElementType() ==
                            BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_SIGNATURE) {
                        toolManager.getCurrentAnnotation().notifyUpdate(true);
                    } else
                        svgView.clearDrawing();
                } else {
                    // A created annotation large enough is sent to removeProduct when it has
                    // shapes and to addProduct when it has none.
                    if (toolManager.getCurrentAnnotation().isBigEnough()) {
                        if (toolManager.getCurrentAnnotation().getShapes().size() > 0) {
                            svgView.removeProduct(toolManager.getCurrentAnnotation());
                        } else {
                            svgView.addProduct(toolManager.getCurrentAnnotation());
                        }
                    }
                }
                return;
            }
        }

        // If the tool manager finds no target among the hits, selection is off and the hit list is
        // emptied.
        if (null != elements && toolManager.indexOfTarget(elements) == -1) {
            needSelect = false;
            elements.clear();
        }

        if (needSelect && null != elements && elements.size() > 0) {
            SvgElement selectable = null;
            Integer index = toolManager.indexOfTarget(elements);
            if (index != -1) {
                selectable = elements.get(index);
                isAnnotationActive();
            }
            // A read-only text area is selected, marked as editing and bound to the draw layer,
            // and the tap goes on to the end checks.
            if (null != selectable
                    && (selectable instanceof SVGTextareaElement)
                    && selectable.isReadOnly()) {
                toolManager.selectElement(selectable);
                ((SVGTextareaElement) selectable).editing = true;
                selectable.setSelected(true);
                svgView.updateSvgElement(selectable);
                toolManager.getCurrentAnnotation().setView(svgView.getDrawCallback());

            } else if (toolManager.selectElement(selectable)) {
                selectable.setSelected(true);

                svgView.updateSvgElement(selectable);
                if (null != toolManager.getCurrentAnnotation()) {
                    toolManager.getCurrentAnnotation().notifyUpdate(true);
                    toolManager.getCurrentAnnotation().setView(svgView.getDrawCallback());
                    toolManager.getCurrentAnnotation().notifyUpdate(true);
                }
                svgView.updateSvgElement(selectable);
                svgView.invalidateDrawLayer();

                return;
            }
        } else {
            // Without a selection, a current annotation large enough is committed: existing
            // elements go to removeProduct and new ones to addProduct, then it stops being
            // current.
            if (null != toolManager.getCurrentAnnotation()
                    && toolManager.getCurrentAnnotation().isBigEnough()) {
                ArrayList<SvgElement> newShapes = toolManager.getCurrentAnnotation().getShapes();
                if (newShapes.size() > 0) {
                    PageElement boardItem = null;
                    if (null != toolManager.getCurrentAnnotation().getShape()) {
                        boardItem = (PageElement) toolManager.getCurrentAnnotation().getShape().getPageElement();
                    } else {
                        boardItem = (PageElement) newShapes.get(0).getPageElement();
                    }
                    if (null != boardItem) {
                        svgView.removeProduct(toolManager.getCurrentAnnotation());
                    } else {
                        svgView.addProduct(toolManager.getCurrentAnnotation());
                    }
                } else {
                    svgView.addProduct(toolManager.getCurrentAnnotation());
                }
                toolManager.getCurrentAnnotation().notifyUpdate(false);

                svgView.invalidateDrawLayer();
                toolManager.setCurrentAnnotation((BaseShape) null);

                return;
            }
            svgView.invalidateDrawLayer();

            if (null == toolManager.getCurrentAnnotation()) {
                // Text tool: the window opens at the tap in view pixels, and the tool manager gets
                // the touch in page coordinates.
                if (toolId == ShapeType.Text && !outsidePage) {
                    textWindow.moveTextWindow((int) e.getX(), (int) e.getY());
                    AnnotationToolManager.getInstance().onTouchDown(
                            pagePt,
                            svgView.getDrawCallback());
                    textWindow.showTextWindow();
                    return;
                }
                if (toolId == ShapeType.Image && !outsidePage) {
                    requestImageSelection();
                } else if (toolId == ShapeType.Signature && !outsidePage) {
                    // With a saved signature, a temp copy's path is posted as reply-to in message
                    // 214; otherwise the signature screen opens.
                    if (Startup.getInstance().hasSignature()) {
                        String path =
                                Startup.getInstance().copySignatureToTemp();
                        Message msg = new Message(214);
                        msg.setReplyTo(path);
                        EventBus.getInstance().post(msg);
                    } else {
                        Context context = getContext();
                        AppUtils.startStackActivityWithFragment(context, MXStackActivity.class,
                                SignatureFragment.class,
                                null);
                    }
                } else if (toolId == ShapeType.AudioBubble && !outsidePage) {
                    Context context = getContext();
                    AppUtils.startStackActivityWithFragment(context, MXStackActivity.class, BubbleListFragment.class,
                            null);
                }
            }
        }

        // An annotation still being edited is refreshed, and the final redraw runs only when no
        // annotation is current and no drawing tool is active.
        if (null != toolManager.getCurrentAnnotation() &&
                toolManager.getCurrentAnnotation().isEditing()) {
            toolManager.getCurrentAnnotation().notifyUpdate(true);
        }
        if (null != toolManager.getCurrentAnnotation()) {
            return;
        }

        if (toolManager.hasDrawingTool()) {
            return;
        }

        svgView.invalidateDrawLayer();
    }

    /**
     * Passes a large-enough current annotation to the SVG layer: one whose first shape has a page
     * element goes to removeProduct, others to addProduct.
     */
    public void refreshSelectionBounds() {
        if (null == pageImageView) {
            return;
        }
        AnnotationToolManager manager =
                AnnotationToolManager.getInstance();
        if (null == manager) {
            return;
        }
        BaseShape annot = manager.getCurrentAnnotation();
        if (null == annot) {
            return;
        }
        if (annot.isBigEnough()) {
            if (annot.getShapes().size() > 0) {
                if (annot.getShapes().get(0).getPageElement() != null) {
                    svgView.removeProduct(annot);
                } else {
                    svgView.addProduct(annot);
                }
            } else {
                svgView.addProduct(annot);
            }
        }
    }

    /**
     * Sends touches to the drawing layer when drawing is on, and to the zoom and pan gestures
     * otherwise; it also registers the DrawSettings observer if that has not happened yet.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!observing) {
            DrawSettings.getInstance().addObserver(this);
            observing = true;
        }

        boolean touched = false;
        boolean hitImage = false;
        // An annotation counts as in progress when it was just created and is still current; it
        // lets drawing go on while double tap is off, but not while the text window is open.
        boolean annotating = AnnotationToolManager.getInstance().isCreated() && (AnnotationToolManager.getInstance().getCurrentAnnotation() != null);
        if ((doubleTapEnabled2 || (annotating && !textWindow.isTextWindowShowing()))
                && DrawSettings.getInstance().isEnabled()) {
            hitImage = containsPoint((int) event.getX(), (int) event.getY());
            AnnotationToolManager toolManager = AnnotationToolManager.getInstance();
            BaseShape current = toolManager.getCurrentAnnotation();
            // Two fingers on a current group or image, with the Bubble, Image or Signature tool,
            // turn on pinch and rotate gestures and set the annotation back to waiting.
            if ((DrawSettings.getInstance().getTool() == ShapeType.AudioBubble
                    || DrawSettings.getInstance().getTool() == ShapeType.Image
                    || DrawSettings.getInstance().getTool() == ShapeType.Signature)
                    && event.getPointerCount() == 2
                    && null != current) {
                SvgElement svgElement = current.getShape();
                if (null != svgElement
                        && (svgElement.getType() == SvgElement.Type.svgGroup
                        || svgElement.getType() == SvgElement.Type.svgImage)) {
                    super.setGestureEnabled(true);
                    super.setRotateGestureEnabled(true);
                    current.setTouchPhase(BaseShape.TouchPhase.TouchWaitingPhase);
                    return super.onTouchEvent(event);
                }
            }

            // Down, move and up go to the matching draw dispatcher; other actions leave touched
            // false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touched = svgView.dispatchDrawTouch(event);
                }
                break;
                case MotionEvent.ACTION_UP: {
                    touched = svgView.dispatchDrawTouchUp(event);
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    touched = svgView.dispatchDrawTouchMove(event);
                }
                break;
            }
        }
        // A touch consumed by drawing inside the page rect turns gestures off, but the gesture
        // layer still sees the event so its state stays in step.
        if (touched && hitImage) {
            super.setGestureEnabled(false);
            super.onTouchEvent(event);
            return touched;
        } else {
            super.setGestureEnabled(true);
            return super.onTouchEvent(event);
        }
    }

    /**
     * True when the page's far corner, mapped to view pixels, fits inside the view; it is false
     * only when both page sides are zero or less.
     */
    public boolean isPageWithinView() {
        if (pageSize.width <= 0 && pageSize.height <= 0) {
            return false;
        }

        int width = getWidth();
        int height = getHeight();
        Matrix matrix = getCurrentDisplayMatrix();

        if (null == matrix) {
            return false;
        }

        float[] points = new float[]{pageSize.width, pageSize.height};
        matrix.mapPoints(points);

        if ((int) points[0] <= width && (int) points[1] <= height) {
            return true;
        }

        return false;
    }

    /**
     * Page-to-view matrix: scale by fitScale times viewScale, then move by half the gap around the
     * zoomed image. A 1000-wide image view with 800-wide image bounds at zoom 1 leaves a 200 gap,
     * so x is moved by 100.
     */
    @Override
    public Matrix getCurrentDisplayMatrix() {
        Matrix matrix = null;

        if (null == pageImageView) {
            return null;
        }

        matrix = new Matrix();

        long innerWidth = pageImageView.getWidth();
        long innerHeight = pageImageView.getHeight();

        long imageW = imageBounds.width;
        long imageH = imageBounds.height;

        long wgap = innerWidth - (long) ((imageW) * viewScale);
        long hgap = innerHeight - (long) ((imageH) * viewScale);

        long startX = wgap / 2;
        long startY = hgap / 2;

        // Under a 90 or 270 degree rotation the image view is laid out with swapped sides, so the
        // x and y offsets are swapped too.
        if (pageImageView.getRotation() % 180.0f != 0.0f) {
            long temp = startX;
            startX = startY;
            startY = temp;
        }

        float scaler = fitScale * viewScale;

        matrix.postScale(scaler, scaler);
        matrix.postTranslate(startX, startY);

        return matrix;
    }

    /**
     * Builds the same matrix as getCurrentDisplayMatrix.
     */
    @SuppressLint("NewApi")
    @Override
    public Matrix getCurrentDrawMatrix() {
        Matrix matrix = null;

        if (null == pageImageView) {
            return null;
        }

        matrix = new Matrix();

        long innerWidth = pageImageView.getWidth();
        long innerHeight = pageImageView.getHeight();

        long imageW = imageBounds.width;
        long imageH = imageBounds.height;

        long wgap = innerWidth - (long) ((imageW) * viewScale);
        long hgap = innerHeight - (long) ((imageH) * viewScale);

        long startX = wgap / 2;
        long startY = hgap / 2;

        if (pageImageView.getRotation() % 180.0f != 0.0f) {
            long temp = startX;
            startX = startY;
            startY = temp;
        }

        float scaler = fitScale * viewScale;

        matrix.postScale(scaler, scaler);
        matrix.postTranslate(startX, startY);
        if (AndroidUtils.isHoneycombOrLater()) {}
        return matrix;
    }

    @Override
    public Size getPageSize() {
        return pageSize;
    }

    /**
     * Ready while the page is attached.
     */
    @Override
    public boolean isReady() {
        return pageActive;
    }

    /**
     * Always reports loaded; readiness is reported by isReady.
     */
    @Override
    public boolean isLoaded() {
        return true;
    }

    /**
     * Fills the rect with this view's visible area in window coordinates.
     */
    @Override
    public void fillVisibleRect(Rect r) {

        getGlobalVisibleRect(r);
    }

    @Override
    public List<SvgElement> getSvgElements() {
        return svgView.getAllSvgElements();
    }

    /**
     * Redraws only the changed area of the SVG layer.
     */
    @Override
    public void onRegionChanged(Rect rect) {
        svgView.invalidateRect(rect);
    }

    /**
     * Converts page bounds to view pixels and redraws that area; null bounds are ignored.
     */
    @Override
    public void onBoundsChanged(RectF bounds) {
        if (null != bounds) {
            Rect rect = svgView.getViewRect(bounds);
            svgView.invalidateRect(rect);
        }
    }

    /**
     * Converts the pointer from view to page coordinates, moves it there and reports that point to
     * the owner as a scroll.
     */
    @Override
    public void onLaserPointerMoved(int x, int y) {
        Logger.debug(TAG, "onMoveLaserPoint x=" + x + " y=" + y);
        Point point = new Point(x, y);
        toPagePoint(point);
        textWindow.moveLaserPointer(point.x, point.y);
        if (listener3 != null) {
            listener3.onPageScroll(point.x, point.y);
        }
    }

    /**
     * Writes a created element back to the page model: with attributes it updates the board,
     * otherwise it only renames the element; nothing is written without a model.
     */
    @Override
    public void onSvgElementCreated(PageElement item, String svgString, List<String> attrNames, List<String> attrValues) {

        if (null != pageModel) {
            if (null != attrNames && attrNames.size() != 0) {
                pageModel.updateBoard(item, svgString, attrNames, attrValues);
            } else {
                pageModel.renameElement(item, svgString);
            }
        }

    }

    /**
     * Asks the model for a key: with attributes it uses createBoardKey, for a defined type
     * buildKey, else resolveName; null without a model.
     */
    @Override
    public String generateSvg(String svgString, BinderTypes.PageElementType type,
                              List<String> attrNames, List<String> attrValues) {

        if (null != pageModel) {
            if (null != attrNames && attrNames.size() != 0) {
                return pageModel.createBoardKey(svgString, type, attrNames, attrValues);
            }
            if (type != BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
                return pageModel.buildKey(svgString, type);
            }
            return pageModel.resolveName(svgString);
        }

        return null;
    }

    @Override
    public void onElementsRemoved(ArrayList<PageElement> pageElementList) {
        if (null != pageModel) {
            pageModel.deleteElements(pageElementList);
        }
    }

    /**
     * Fixed at 1 in this class.
     */
    public float getBackgroundImageScale() {
        return 1.0f;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        Logger.debug(TAG, "onScrollChanged l=" + l + " t=" + t + " oldl=" + oldl + " oldt=" + oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Model rotation reduced to 0 to 359 on Honeycomb or later, and 0 on older systems; the page
     * model must be set.
     */
    public int getAngleRotated() {
        if (AndroidUtils.isHoneycombOrLater()) {
            return (int) (pageModel.getRotation() % 360);
        } else {
            return 0;
        }
    }

    /**
     * Top-left of the image view; under a 90 or 270 degree rotation, left and top are swapped.
     */
    @SuppressLint("NewApi")
    public Point getImageViewOrginPoint() {
        int left = pageImageView.getLeft();
        int top = pageImageView.getTop();
        Point point = new Point(left, top);
        if (AndroidUtils.isHoneycombOrLater()) {
            float rotateAngle = pageImageView.getRotation();
            if (rotateAngle % 180 != 0) {
                point.x = top;
                point.y = left;
            }
        }
        return point;
    }

    /**
     * When the DrawSettings tool changes to anything other than Text, open text is committed or a
     * just-created annotation is passed to removeProduct; then the current annotation and the
     * cached products are cleared.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof DrawSettings) {
            DrawSettings drawSettings = (DrawSettings) observable;
            BaseShape current = AnnotationToolManager.getInstance().getCurrentAnnotation();
            if (drawSettings.getTool() != ShapeType.Text) {
                if (null != textWindow && textWindow.isTextWindowShowing()) {
                    commitTextInput();
                } else {
                    if (null != current && AnnotationToolManager.getInstance().isCreated()) {
                        if (null != svgView) {
                            svgView.removeProduct(current);
                        }
                        editingText = null;
                    }
                }
                AnnotationToolManager.getInstance().setCurrentAnnotation((BaseShape) null);
                if (null != svgView) {
                    svgView.clearCachedProducts();
                }
            }
        }
    }

    /**
     * Same list as getSvgElements.
     */
    @Override
    public List<SvgElement> getAllSVGElements() {
        return getSvgElements();
    }
}
