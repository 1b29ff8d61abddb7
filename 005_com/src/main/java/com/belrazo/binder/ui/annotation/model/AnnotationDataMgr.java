/*
 * Process-wide store for annotation tool settings and document signing state, reached through one
 * eagerly created instance. Its private constructor calls reset, which sets the default tool,
 * stroke, colours and font; callers then change them through setters, several of which also update
 * the highlight settings. Signing state includes a stage code, the current signee and assignee,
 * and two maps keyed by path that exist only after resetSignStatus has run. The remaining fields
 * are plain holders for labels, SVG paths, density, scale, the drawable area and Android
 * resources, stored and returned unchanged.
 */
package com.belrazo.binder.ui.annotation.model;

import android.content.res.Resources;
import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.UserObject;

import java.util.HashMap;
import java.util.Map;

public class AnnotationDataMgr {

    /**
     * Field initializers such as scale = 1.0 and signStage = NONE run before this body; reset then
     * sets the tool, stroke, colour, font and editing values.
     */
    private AnnotationDataMgr() {
        reset();
    }

    /**
     * Returns the same instance on every call; it is created when the class initialises.
     */
    public static AnnotationDataMgr getInstance() {
        return instance;
    }

    public static final float TEXT_SIZE_HEIGHT_PERCENT = 0.75f;

    //Annotation Default setting
    public static final int DEFAULTANNOTATION_POINTSSIZE = 4;
    public static final int DEFAULTANNOTATION_HIGHLIGHTSIZE = 9;
    public static final String DEFAULTANNOTATION_TEXTFONTNAME = "SANS_SERIF";
    public static final int DEFAULTANNOTATION_TEXTFONTSIZE = 19;
    /**
     * Index 3 is the default drawing colour, 2 the default highlight colour and 6 the default font
     * colour set by reset; DEFAULT_DS_ANNOTATION_COLOR equals COLORS[6].
     */
    public static final int COLORS[] = new int[]{-14671840, -13421722, -65536, -16750882, -26368, -16724992, -256};

    public static final int DEFAULT_DS_ANNOTATION_ARROW_SIZE = 1;
    public static final int DEFAULT_DS_ANNOTATION_COLOR = -256;

    // created after COLORS, which reset() reads
    private static AnnotationDataMgr instance = new AnnotationDataMgr();

    /**
     * Holds one of the SignStage codes; starts at NONE and is not touched by reset.
     */
    private int signStage = SignStage.NONE; //none, assign, sign

    private ShapeDrawStyle currentlySelectedTool = ShapeDrawStyle.None;
    private int currentlySelectedColor;
    private int strokeWidth;

    /**
     * highlightColor and highlightWeight are also written by setCurrentlySelectedColor and
     * setStrokeWidth, so the value seen depends on which setter ran last.
     */
    private int highlightColor;
    private int highlightWeight;

    private String fontFamily;
    private int fontColor;
    private int fontSize;

    private UserObject assignee;
    private String assigneeEmail;

    private String labelSignature;
    private String labelInitials;
    private String labelDate;
    private String labelText;
    private String labelCheckbox;
    private float labelFontSize;

    private String checkEmptyPath;
    private String checkCheckedPath;
    private String mRadioEmptyPath;
    private String mRadioCheckedPath;
    private String resizeHandlerPath;

    private String mySignaturePath;
    private String myInitialPath;
    private float density;
    /**
     * Starts at 1.0 while density starts at 0; reset changes neither.
     */
    private float scale = 1.0f;
    private RectF drawableRectF;

    private int fieldColor;
    private int fieldHandlerColor;

    // the current signee
    private UserObject currentSignee;

    // whether a signing field is being edited
    private boolean editing = false;

    // local signing status, keyed by path
    private Map<String, Boolean> localSignStatus;

    /**
     * Maps a path to the first user recorded for it by setSignee; null until resetSignStatus
     * creates it.
     */
    private Map<String, UserObject> signee;

    // Current svg element
    private SvgElement currentElement;

    private String anonymousTmpSvgPath;
    private boolean anonymousSign;

    private Resources resources;

    // The initials text
    private String initialsText;

    // Whether the current signer is declined or not
    private boolean declined;

    /**
     * Integer codes for signStage, from 0 for NONE to 4 for SIGN_NOW; setSignStage accepts any int
     * without checking it against these.
     */
    public interface SignStage {
        public static final int NONE = 0;
        public static final int ASSIGN_FIELD = 1;
        public static final int SIGN = 2;
        public static final int PREVIEW_SIGN = 3;
        public static final int SIGN_NOW = 4;
    }


    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public int getHighlightWeight() {
        return highlightWeight;
    }

    public void setHighlightWeight(int highlightWeight) {
        this.highlightWeight = highlightWeight;
    }

    public void setFontFamily(String family) {
        this.fontFamily = family;
    }

    public String getFontFamily() {
        return this.fontFamily;
    }

    public int getFontColor() {
        return this.fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public UserObject getCurrentSignee() {
        return currentSignee;
    }

    public void setCurrentSignee(UserObject currentSignee) {
        this.currentSignee = currentSignee;
    }


    public ShapeDrawStyle getCurrentlySelectedTool() {
        return currentlySelectedTool;
    }

    /**
     * True only for the four shape tools ArrowLine, Line, Rect and Ellipse; every other tool,
     * including None, gives false.
     */
    public boolean isArrowGroupSelected() {
        if (currentlySelectedTool == ShapeDrawStyle.ArrowLine
                || currentlySelectedTool == ShapeDrawStyle.Line
                || currentlySelectedTool == ShapeDrawStyle.Rect
                || currentlySelectedTool == ShapeDrawStyle.Ellipse) {
            return true;
        }
        return false;
    }

    public void setCurrentlySelectedTool(ShapeDrawStyle currentlySelectedTool) {
        this.currentlySelectedTool = currentlySelectedTool;
    }

    /**
     * Any tool other than None counts as active, so reset leaves the manager inactive.
     */
    public boolean isActive() {
        return !(this.currentlySelectedTool == ShapeDrawStyle.None);
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Also sets highlightWeight to the same width, so the highlight follows the stroke until
     * setHighlightWeight is called on its own.
     */
    public void setStrokeWidth(int strokeWidth) {
        setHighlightWeight(strokeWidth);

        this.strokeWidth = strokeWidth;
    }

    public void setStrokeWidth(int width, boolean isApplyAll){
        setHighlightWeight(width);

        this.strokeWidth = width;
    }

    public int getCurrentlySelectedColor() {
        return currentlySelectedColor;
    }

    /**
     * Also copies the colour into highlightColor, so the highlight colour follows the drawing
     * colour until set separately.
     */
    public void setCurrentlySelectedColor(int selectedColor) {
        setHighlightColor(selectedColor);

        this.currentlySelectedColor = selectedColor;
    }

    public void setCurrentlySelectedColor(int selectedColor, boolean isApplyAll){
        setHighlightColor(selectedColor);

        this.currentlySelectedColor = selectedColor;
    }

    /**
     * Restores only drawing, highlight and font settings plus the editing flag; sign stage,
     * signees, labels, paths and the sign status maps stay as they are.
     */
    public void reset() {
        this.setStrokeWidth(DEFAULTANNOTATION_POINTSSIZE);
        this.setCurrentlySelectedTool(ShapeDrawStyle.None);
        this.setCurrentlySelectedColor(COLORS[3]);

        // Must come after setStrokeWidth and setCurrentlySelectedColor, which overwrite the
        // highlight settings: in this order the stroke is 4 and the highlight weight 9, whereas
        // running these two lines first would leave both at 4 and the highlight colour at
        // COLORS[3].
        this.setHighlightColor(COLORS[2]);
        this.setHighlightWeight(DEFAULTANNOTATION_HIGHLIGHTSIZE);

        this.setFontFamily(DEFAULTANNOTATION_TEXTFONTNAME);
        this.setFontSize(DEFAULTANNOTATION_TEXTFONTSIZE);
        this.setFontColor(COLORS[6]);

        editing = false;
    }

    public void setEditing(boolean value) {
        editing = value;
    }

    public boolean isEditing() {
        return editing;
    }

    public int getSignStage() {
        return signStage;
    }

    /**
     * Stores the code as given; no order between stages is enforced here.
     */
    public void setSignStage(int signStage) {
        this.signStage = signStage;
    }

    public UserObject getAssignee() {
        return assignee;
    }

    public void setAssignee(UserObject assignee) {
        this.assignee = assignee;
    }

    public String getLabelSignature() {
        return labelSignature;
    }

    public void setLabelSignature(String labelSignature) {
        this.labelSignature = labelSignature;
    }

    public String getLabelInitials() {
        return labelInitials;
    }

    public void setLabelInitials(String labelInitials) {
        this.labelInitials = labelInitials;
    }

    public String getLabelDate() {
        return labelDate;
    }

    public void setLabelDate(String labelDate) {
        this.labelDate = labelDate;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public float getLabelFontSize() {
        return labelFontSize;
    }

    public void setLabelFontSize(float labelFontSize) {
        this.labelFontSize = labelFontSize;
    }

    public String getCheckEmptyPath() {
        return checkEmptyPath;
    }

    public void setCheckEmptyPath(String checkEmptyPath) {
        this.checkEmptyPath = checkEmptyPath;
    }

    public String getCheckCheckedPath() {
        return checkCheckedPath;
    }

    public String getAssigneeEmail() {
        return assigneeEmail;
    }

    public void setAssigneeEmail(String assigneeEmail) {
        this.assigneeEmail = assigneeEmail;
    }

    public void setCheckCheckedPath(String checkCheckedPath) {
        this.checkCheckedPath = checkCheckedPath;
    }

    public String getmRadioEmptyPath() {
        return mRadioEmptyPath;
    }

    public String getmRadioCheckedPath() {
        return mRadioCheckedPath;
    }

    public void setResizeHandlerPath(String resizeHandlerPath) {
        this.resizeHandlerPath = resizeHandlerPath;
    }

    public String getMySignaturePath() {
        return mySignaturePath;
    }

    public void setMySignaturePath(String mySignaturePath) {
        this.mySignaturePath = mySignaturePath;
    }

    public String getMyInitialPath() {
        return myInitialPath;
    }

    public void setMyInitialPath(String myInitialPath) {
        this.myInitialPath = myInitialPath;
    }

    public String getAnonymousTmpSvgPath() {
        return anonymousTmpSvgPath;
    }

    public void setAnonymousTmpSvgPath(String anonymousTmpSvgPath) {
        this.anonymousTmpSvgPath = anonymousTmpSvgPath;
    }

    public boolean isAnonymousSign() {
        return anonymousSign;
    }

    public void setAnonymousSign(boolean anonymousSign) {
        this.anonymousSign = anonymousSign;
    }

    /**
     * Creates both per-path maps or empties them if they exist; until this runs,
     * setLocalSignStatus and setSignee do nothing and the lookups report false and null.
     */
    public void resetSignStatus() {
        if (localSignStatus == null) {
            localSignStatus = new HashMap<>();
        } else {
            localSignStatus.clear();
        }

        if (signee == null) {
            signee = new HashMap<>();
        } else {
            signee.clear();
        }
    }

    /**
     * A later call for the same path overwrites the earlier status; ignored while the map is null.
     */
    public void setLocalSignStatus(String path, boolean signed) {
        if (localSignStatus != null) {
            localSignStatus.put(path, signed);
        }
    }

    /**
     * Returns false for a path never recorded; stored values come from a primitive boolean, so
     * unboxing the result never meets null.
     */
    public boolean isLocalSignStatus(String path) {
        if (localSignStatus != null && localSignStatus.containsKey(path)) {
            return localSignStatus.get(path);
        } else {
            return false;
        }
    }

    /**
     * First value per path wins: after setSignee("a", u1) then setSignee("a", u2), getSignee("a")
     * still returns u1 until resetSignStatus clears the map.
     */
    public void setSignee(String path, UserObject object) {
        if (signee != null) {
            if (!signee.containsKey(path)) {
                signee.put(path, object);
            }
        }
    }

    /**
     * Returns null both for an unrecorded path and when resetSignStatus has never run.
     */
    public UserObject getSignee(String path) {
        if (signee != null) {
            if (signee.containsKey(path)) {
                return signee.get(path);
            }
        }
        return null;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public float getDensity() {
        return density;
    }

    public void setCurrentElement(SvgElement element) {
        currentElement = element;
    }

    public SvgElement getCurrentElement() {
        return currentElement;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Stores the given rectangle reference itself, so later changes the caller makes to it show
     * through getDrawableRectF.
     */
    public void setDrawableRectF(RectF uRectF) {
        this.drawableRectF = uRectF;
    }

    public RectF getDrawableRectF() {
        return drawableRectF;
    }

    public int getFieldColor() {
        return fieldColor;
    }

    public void setFieldColor(int fieldColor) {
        this.fieldColor = fieldColor;
    }

    public int getFieldHandlerColor() {
        return fieldHandlerColor;
    }

    public void setFieldHandlerColor(int fieldHandlerColor) {
        this.fieldHandlerColor = fieldHandlerColor;
    }

    public String getLabelCheckbox() {
        return labelCheckbox;
    }

    public void setLabelCheckbox(String labelCheckbox) {
        this.labelCheckbox = labelCheckbox;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public String getInitialsText() {
        return initialsText;
    }

    public void setInitialsText(String initialsText) {
        this.initialsText = initialsText;
    }

    public boolean isDeclined() {
        return declined;
    }

    public void setDeclined(boolean declined) {
        this.declined = declined;
    }
}
