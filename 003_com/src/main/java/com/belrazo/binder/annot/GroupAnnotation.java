package com.belrazo.binder.annot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.am.svg.SvgGroupElement;
import com.am.svg.SvgElement;
import com.am.svg.SVGTextareaElement;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Annotation built from an SVG group element. Its children are annotations created from the
 * group's child elements, with this object as their parent. Translation and scale are pushed to
 * the element when set; rotation is kept only here.
 */
public class GroupAnnotation extends ImageAnnot {
    /// The tag used to identify the class
    public static final String TAG = GroupAnnotation.class.getSimpleName();
    // rotation
    private int rotation2 = 0;

    // base x and y coordinates.
    private PointF translation = null;
    private float scale = 1.0f;

    // children
    protected ArrayList<BaseShape> children;

    /**
     * Sets the group element and creates its children
     *
     * @param shape Sets the shape to the specified element
     */
    @Override
    public void setShape(SvgElement shape) {
        // A non-group shape returns here with children and transform fields untouched.
        super.setShape(shape);

        if (!(shape instanceof SvgGroupElement))
        {
            return;
        }

        SvgGroupElement group = (SvgGroupElement)shape;

        // rotation
        setRotation((int)group.getRotation());

        // trans
        setTranslation(group.getCenterPt());

        // scale
        setScale(group.getScale());

        // children elements
        children = new ArrayList<>();

        List<SvgElement> elms = shape.getChildrens();

        // An empty element list leaves children empty. Otherwise children is replaced by the
        // manager's result, which may be null, and each child gets this group as parent.
        if (elms.size() > 0) {
            children = AnnotationToolManager.getInstance().createAnnotations(elms);
            if (children != null) {
                for (BaseShape annot : children)
                    annot.setParent(this);
            }
        }

        // show handles by default
        this.drawHandles = true;
    }

    /**
     * Sets the rotation
     */
    public void setRotation(int rotation) {
        // Unlike translation and scale, rotation is not written to the group element.
        rotation2 = rotation;
    }

    @Override
    public boolean isBigEnough() {
        return children != null && children.size() > 0;
    }

    @Override
    public ShapeType getType() {
        // Without a shape the type is None. Audio tags map to VoiceTag, text tags to TextTag, and
        // every other element type to AudioBubble.
        if (this.shape == null) {
            return ShapeType.None;
        }

        SvgGroupElement element = getGroupElement();
        BinderTypes.PageElementType elementType = getElementType();

        switch (elementType) {

            case PAGE_ELEMENT_TYPE_AUDIO_TAG:
                return ShapeType.VoiceTag;

            case PAGE_ELEMENT_TYPE_TEXT_TAG:
                return ShapeType.TextTag;

            default:
                break;
        }

        return ShapeType.AudioBubble;
    }

    /**
     * Sets the translation
     */
    public void setTranslation(PointF translation) {
        this.translation = translation;

        // The cast assumes any set shape is a SvgGroupElement; another element type throws
        // ClassCastException.
        if (this.shape != null)
            ((SvgGroupElement)this.shape).setCenterPt(translation);
    }

    @Override
    public PointF getCenter() {
        // Null until a group supplies a translation. moveHandle mutates this same object in place.
        return this.translation;
    }

    public void setScale(float scale) {
        this.scale = scale;

        if (this.shape != null)
            ((SvgGroupElement)this.shape).setScale(scale);
    }

    /**
     * Returns if a handle is enabled for this tool.
     * @return Returns true only for the inside handle
     */
    @Override
    public boolean isHandleEnabled(HandleType handleType)
    {
        if (handleType == HandleType.TouchInsideHandle) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isMovable() {
        return this.shape != null ? this.shape.hasResource() : false;
    }

    /**
     * Applies the edits to the underlying SVG element
     */
    @Override
    public boolean applyEdits(ArrayList<String> added, ArrayList<String> removed) {
        // Without a shape nothing is edited and false is returned.
        return (this.shape != null) ? this.shape.getResources(added, removed) : false;
    }

    @Override
    public boolean isPointBased() {
        return true;
    }

    public SvgGroupElement getGroupElement() {
        return (SvgGroupElement)this.shape;
    }

    /**
     * Returns the SVG markup of the group and its children
     */
    @Override
    public String toSvg()
    {
        // Requires a group element, since its style is read without a null check.
        StringBuffer buf = new StringBuffer();

        SvgGroupElement group = getGroupElement();

        // Set the style attributes
        buf.append("<g ");

        String styleStr = group.svgAttributes();
        if (styleStr.length() > 0) {
            buf.append(styleStr);
        }

        if (shape != null) {
            if (shape.getId() != null) {
                // The id is written here only when the attributes map has no id entry.
                if (!shape.getOtherAttributes().containsKey("id")) {
                    buf.append(" id=\"");
                    buf.append(shape.getId());
                    buf.append("\" ");
                }
            }
        }

        // transform info
        RectF rect = group.originalRectBeforeTranslate();
        // The element's translation is reset to the centre of its children's bounds before output.
        // This changes the element itself, not only the markup.
        group.setCenterPt(new PointF(rect.centerX(), rect.centerY()));
        // translate(c(1-s)) followed by scale(s) scales about the centre c: x maps to c(1-s)+s*x,
        // so c stays put. Example: centre (100, 50) and scale 2 give translate(-100, -50)
        // scale(2), and (100, 50) maps to itself. Rotation is about the same centre.
        String transForm = String.format(Locale.US, " transform=\"rotate(%.3f, %.3f, %.3f) translate(%.3f, %.3f) scale(%.3f)\"",
                                         group.getRotation(), group.getCenterPt().x, group.getCenterPt().y,
                                         group.getCenterPt().x*(1.0-group.getScale()), group.getCenterPt().y*(1.0-group.getScale()),
                                         group.getScale());

        buf.append(transForm);

        buf.append(">");

        // append children
        if (children != null && children.size() > 0) {
            // Children with null or empty markup are left out.
            for (BaseShape child : children) {
                String str = child.toSvg();
                if (str != null && str.length() != 0) {
                    buf.append(str);
                }
            }
        }

        buf.append(" </g>");

        return buf.toString();
    }

    /**
     * Returns the smallest rectangle in the bounding box of the item.  Ignores rotation
     */
    @Override
    public RectF getBounds() {
        if (this.shape != null) {
            return this.shape.getBounds();
        }

        return super.getBounds();
    }

    /**
     * Draw the group element for this annotation
     * @param canvas The canvas we should draw ourself on
     */
    @Override
    public void drawShape(Canvas canvas) {
        SvgGroupElement group = getGroupElement();

        if (group != null) {
            // Selection drawing is suppressed for this draw. Handles are drawn whenever a listener
            // is attached, whatever the touch phase.
            Boolean org = group.isSelected();    // selected
            group.setSelected(false);
            group.draw(canvas);
            group.setSelected(org.booleanValue());
        }

        // handles
        if (getListener() != null)
            drawHandles(canvas);
    }

    /**
     * Moves a specified handle by the specified amount in the rect coordinates
     * @param rectIn The before rectangle
     * @param dx The number of x units to move
     * @param dy The number of y units to move
     * @param handleType The handle type to move
     */
    @Override
    public void moveHandle(RectF rectIn, float dx, float dy, HandleType handleType) {
        // Any handle type moves the whole group by the same offset: the translation field, the
        // group element and every child. translation and children must be non-null here.
        if (this.shape == null)
            return;

        RectF oldRect = getBounds();

        translation.set(translation.x + dx, translation.y + dy);

        if (this.shape != null) {
            SvgGroupElement group = getGroupElement();
            group.translate(dx, dy);
        }

        for (BaseShape annot : children)
            annot.moveHandle(null, dx, dy, HandleType.TouchInsideHandle);

        // Old and new bounds are united so both areas are redrawn.
        if (listener != null) {
            RectF newRect = getBounds();
            oldRect.union(newRect);
            listener.onShapeChanged(this, oldRect, true);
        }
    }

    /**
     * Returns a list of menu items longs associated with this object.
     * @return Returns a list of menu items for this object.
     */
    @Override
    public ArrayList<ShapeMenu.MenuItem2> getMenuItems()
    {
        ArrayList<ShapeMenu.MenuItem2> items = new ArrayList<>();

        // No children means no menu.
        if (!this.isBigEnough()) return items;

        items.add(ShapeMenu.MenuItem2.MenuItemDone);
        items.add(ShapeMenu.MenuItem2.MenuItemEdit);
        items.add(ShapeMenu.MenuItem2.MenuItemDelete);

        return items;
    }

    /**
     * Returns the first audio child, or null
     */
    public AudioAnnot getAudioAnnotation() {
        if (children == null || children.size() == 0)
            return null;

        // Returns the first match in child order.
        for (BaseShape child : children) {
            if (child instanceof AudioAnnot)
                return (AudioAnnot)child;
        }

        return null;
    }

    /**
     * Returns the first text child, or null
     */
    public TextAnnotation getTextAnnotation() {
        if (children == null || children.size() == 0)
            return null;

        for (BaseShape child : children) {
            if (child instanceof TextAnnotation)
                return (TextAnnotation)child;
        }

        return null;
    }

    /**
     * Returns the first image child, or null
     */
    public ImageAnnot getImageAnnotation() {
        if (children == null || children.size() == 0)
            return null;

        for (BaseShape child : children) {
            // GroupAnnotation itself extends ImageAnnot, so a nested group child also matches
            // here.
            if (child instanceof ImageAnnot)
                return (ImageAnnot)child;
        }

        return null;
    }

    /**
     * Sets the audio file of the audio child
     * @param audioFile The new Audio file, or null to clear it
     * @return True if the file is changed
     */
    public boolean setAudioFile(String audioFile) {
        AudioAnnot audio = getAudioAnnotation();
        if (audio == null)
            return false;

        // Null clears the local path and source to empty strings, but still locks the audio child
        // and this group and reports a change.
        if (audioFile == null) {
            audio.setLocalPath("");
            audio.setSource("");
            audio.setLocked(true);
            setLocked(true);
            return true;
        } else {
            // check if we have a file exists
            File fs = new File(audioFile);
            if (!fs.exists())
                return false;

            // check audio annotation
            if (audio == null)
                return false;

            // check audio extension type
            String extensionType = "";
            // The extension keeps its dot and is used only when the dot is not the final
            // character. "rec.m4a" gives a source of "<uuid>.m4a", while "rec." gives a bare
            // "<uuid>".
            int dotIndex = audioFile.lastIndexOf(".");
            if (dotIndex > -1 && dotIndex < (audioFile.length() - 1))
                extensionType = audioFile.substring(dotIndex);

            // Each call gets a new random source name.
            audio.setSource(String.format("%s%s", UUID.randomUUID(), extensionType));
            audio.setLocalPath(audioFile);
            audio.setLocked(true);
            setLocked(true);

            return true;
        }
    }

    /**
     * Update image content
     * @param imageFile The new image data
     * @param svgId The id for the group element
     * @return True if the svg element changed
     */
    public boolean setImageFile(String imageFile, String svgId) {

        // A null or missing file returns false and changes nothing.
        if (imageFile == null) {
            return false;
        }

        // check if we have a file name
        File fs = new File(imageFile);
        if (!fs.exists())
            return false;

        // set the file name
        ImageAnnot annot = getImageAnnotation();
        if (annot == null) return false;

        // The stored name always ends in .png, whatever format the file has.
        annot.setFileName(String.format("%s.png", UUID.randomUUID()));
        annot.setFilePath(imageFile);

        // the location.
        RectF bound = annot.getBounds2();

        Bitmap bitmap = BitmapFactory.decodeFile(imageFile);

        annot.setLocked(true);

        // text annotation is not available, i.e. text annot bounds is empty.
        TextAnnotation textAnnot = getTextAnnotation();
        // The image box keeps its top-left corner and takes the bitmap's pixel size only when
        // there is no text child or its box has zero height. Example: top-left (10, 20) and a
        // 200x100 bitmap give (10, 20, 210, 120).
        if(bitmap != null && (textAnnot == null || textAnnot.getBounds3().height() == 0)) {
            RectF location = new RectF(bound.left,
                    bound.top,
                    bound.left + bitmap.getWidth(),
                    bound.top + bitmap.getHeight()
            );

            // set bounds
            annot.setBounds(location);
        }

        if (bitmap != null)
            bitmap.recycle();

        // The view attribute and the audio begin attribute are rewritten to "<svgId>.click" only
        // when already present. This SVG event syntax ties them to a click on the element with
        // that id.
        if (this.shape != null && this.shape.getOtherAttributes() != null) {
            if (shape.getOtherAttributes().get("view") != null) {
                shape.getOtherAttributes().put("view", String.format("%s.click", svgId));
            }

            // The id goes into the attributes map when it already holds one, otherwise through
            // setId.
            if (shape.getOtherAttributes().get("id") != null) {
                shape.getOtherAttributes().put("id", svgId);
            } else {
                this.shape.setId(svgId);
            }

            AudioAnnot audioAnnot = getAudioAnnotation();
            if (audioAnnot != null) {
                SvgElement audioShape = audioAnnot.shape;
                if (audioShape != null && audioShape.getOtherAttributes() != null) {
                    if (audioShape.getOtherAttributes().get("begin") != null) {
                        audioShape.getOtherAttributes().put("begin", String.format("%s.click", svgId));
                    }
                }
            }
        }

        setLocked(true);

        // Update listener
        if (this.getListener() != null) {
            RectF bounds = getBounds();
            getListener().onShapeChanged(this, bounds, true);
        }

        return true;
    }

    /**
     * Sets the text and adjusts the font size to fit the text box.
     */
    public boolean setTextContent(String textContent) {
        // Returns false only when there is no text child. A box with no width gets the text but no
        // resizing.
        TextAnnotation textAnnot = getTextAnnotation();
        if (textAnnot == null)
            return false;

        textAnnot.setText(textContent);

        // only when the text box already has a width
        if (textAnnot.getBounds3().width() > 0) {
            Rect bound = new Rect(textAnnot.getBounds3());
            // The text must fit in a height of half the box width, so a 300-wide box allows 150.
            // The full width caps the final height choice.
            float requireHeight = bound.width()/2;
            float oldRequireHeight = bound.width();
            float centerX = bound.centerX();
            float centerY = bound.centerY();

            // get a string array base on '\n'
            String str = textAnnot.getText();
            // Each newline-separated line is measured on its own, wrapped to the box width less
            // 20, with the stroke width serving as font size.
            String[] temp = str.split("\n");

            /////////////////////////////////////////////////////////////////////
            // Adjust font size and get the suitable height.
            float adjustedHeight = 0;
            boolean isGrowing = false;
            boolean hasMeasured = false;
            int fontSize = (int)textAnnot.getStrokeWidth();
            SVGTextareaElement svg = (SVGTextareaElement)textAnnot.getShape();
            // 32 is the fallback height if the search stops on its first pass.
            float oldAdjustedHeight = 32;
            float oldAdjustedStrokeWidth = textAnnot.getStrokeWidth();

            // The first measurement fixes the direction: grow by one while the text fits, shrink
            // by one while it does not. The search stops when that direction flips, when the size
            // would reach 5 or below, or after 10000 passes.
            for (int i = 0; i < 10000; i++) {
                // Empty text keeps the current box height and font size.
                if (textContent.equalsIgnoreCase("")) {
                    adjustedHeight = bound.height();
                    break; // find out the font size, no loop again
                }

                float totalLines = 0;
                for (String bit : temp) {
                    Size textSize = AndroidUtils.measureTextLines(bit, textAnnot.getBounds3().width() - 20,
                                                                   textAnnot.getStrokeWidth());
                    totalLines += textSize.width > 1 ? 65535L : textSize.height;
                }

                if (totalLines < requireHeight) { // text fits, font size can be bigger

                    if (!hasMeasured) { // first loop decides to grow
                        isGrowing = true;
                    }

                    if (!isGrowing) {
                        ////////////////////////////// Set to old one
                        textAnnot.setStrokeWidth(oldAdjustedStrokeWidth);
                        svg.setWeight(oldAdjustedStrokeWidth);
                        // On stop, stroke width and SVG font size are set to
                        // oldAdjustedStrokeWidth. The height becomes the previous pass's total if
                        // that is under the full width, else this pass's total.
                        adjustedHeight = oldAdjustedHeight < oldRequireHeight ? oldAdjustedHeight : totalLines;
                        break;
                    }

                    fontSize++;
                    textAnnot.setStrokeWidth((float) fontSize);
                    svg.setWeight(fontSize);

                } else { // if font is too big, font size should be smaller
                    if (isGrowing) {
                        ////////////////////////////// Set to old one
                        textAnnot.setStrokeWidth((float) (fontSize - 1));
                        svg.setWeight((float) (fontSize - 1));
                        adjustedHeight = oldAdjustedHeight < oldRequireHeight ? oldAdjustedHeight : totalLines;
                        break;
                    }

                    if (--fontSize <= 5) {
                        textAnnot.setStrokeWidth(oldAdjustedStrokeWidth);
                        svg.setWeight(oldAdjustedStrokeWidth);
                        adjustedHeight = oldAdjustedHeight < oldRequireHeight ? oldAdjustedHeight : totalLines;
                        break;
                    }

                    textAnnot.setStrokeWidth((float) fontSize);
                    svg.setWeight(fontSize);
                }

                // Record this pass so a later stop can fall back on its size and height.
                hasMeasured = true;

                oldAdjustedHeight = totalLines;
                oldAdjustedStrokeWidth = fontSize;
            }

            // The box keeps its left, right and vertical centre; e.g. centre 100 and height 40
            // give top 80 and bottom 120.
            if (adjustedHeight != bound.height()) {
                Rect newRect = new Rect(bound.left, (int) (centerY - adjustedHeight/2.0),
                                                    bound.right, (int) (centerY + adjustedHeight/2.0));
                textAnnot.setBounds(newRect);
            }

            /////////////////////////////////////////////////////////////////////

            return true;
        }

        // True even though nothing was resized.
        return true;
    }
}
