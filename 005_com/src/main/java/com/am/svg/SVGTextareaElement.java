/*
 * Models a text-box annotation that writes itself out as an SVG textArea tag, draws its contents
 * on an Android Canvas through a StaticLayout, and mirrors its box into a companion sign element.
 * The box fields feed generatePath, which builds a rectangle used for the emptiness check and
 * selection bounds, as well as tagGenerate and draw. draw calls initPaint each time, so the
 * TextPaint always reflects the current font, color and stroke fields before layout. translate and
 * scale change the box, rebuild the path and push the new values to mSvgSignElement once
 * generateSvgSignElement has created it. PDF form data (options, field flags, field name, export
 * value) is written by buildFormAttributes and also changes drawing: choice fields get a
 * background span, and PDF text is ellipsized to the number of lines that fit the box.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.widget.PDFOptionBackgroundSpan;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Locale;
import java.util.Map;

public class SVGTextareaElement extends SvgElement {

    public static final float DEFAULT_SIGN_TEXT_HEIGHT = 14F;
    float elementX, elementY, elementWidth, elementHeight;
    String fontName = null;
    String align = null;
    String fontWeight = null;
    String fontStyle = null;
    /**
     * Font size, despite the name: initPaint uses it as the text size through getAdapterTextSize,
     * and scale multiplies it along with the geometry.
     */
    float weight;
    String verticalAlign = null;
    String contents = "";
    /**
     * Written as the placeholder attribute and measured by calculateLabelHeight.
     */
    String label = "";
    protected TextPaint mTextPaint;
    protected Paint mEditPaint, mStrokePaint;
    protected Layout.Alignment mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Recomputed by every initPaint call: true when a stroke color is set and the stroke width is
     * positive, which sends draw down the outline branch.
     */
    protected boolean mNeedStroke;
    private boolean verticalCenter = false;
    /**
     * Corner radius used by both selection-background painters.
     */
    protected int mBackgroundRound = 20;
    /**
     * When true, draw widens the layout to the measured text width and centers it vertically in
     * the box.
     */
    protected boolean mSingleLine = false;
    /**
     * Only read in the stroke branch of draw, where characters are removed and "..." is appended
     * until the text fits.
     */
    protected boolean mAutoTruncate = false;
    public boolean editing; // set while a locked text is selected for editing

    /**
     * Each attribute is emitted only when set, with its value XML-escaped and a trailing space.
     * When nothing is set the result is empty, so tagGenerate adds no separator. fromPDFForm is
     * written only when it equals exactly 1.
     */
    private String buildFormAttributes() {
        StringBuffer b = new StringBuffer();
        if (!TextUtils.isEmpty(options)) {
            b.append("options=\"" + StringEscapeUtils.escapeXml(options) + "\" ");
        }
        if (fieldFlags != 0) {
            b.append("fieldFlags=\"" + fieldFlags + "\" ");
        }
        if (!TextUtils.isEmpty(fieldName)) {
            b.append("fieldName=\"" + StringEscapeUtils.escapeXml(fieldName) + "\" ");
        }
        if (!TextUtils.isEmpty(fieldExportValue)) {
            b.append("fieldExportValue=\"" + StringEscapeUtils.escapeXml(fieldExportValue) + "\" ");
        }
        if (fromPDFForm == 1) {
            b.append("fromPDFForm=\"" + fromPDFForm + "\" ");
        }
        return b.toString();
    }

    /**
     * Does nothing until generateSvgSignElement has stored a companion. It runs after translate
     * and scale so the companion keeps the same box, size, text and scale factor.
     */
    private void syncToSignElement() {
        if (mSvgSignElement != null) {
            mSvgSignElement.setX(elementX);
            mSvgSignElement.setY(elementY);
            mSvgSignElement.setWidth(elementWidth);
            mSvgSignElement.setHeight(elementHeight);
            mSvgSignElement.setWeight(weight);
            mSvgSignElement.setContents(contents);
            mSvgSignElement.scaleFactor = scaleFactor;
        }
    }

    @Override
    public void copyWithElement(SvgElement e) {
        // Base state is copied first, then the text fields below overwrite it. mLayoutAlignment is
        // taken directly rather than derived again through setAlign.
        super.copyWithElement(e);
        // This throws ClassCastException unless e is an SVGTextareaElement. The paints
        // and mNeedStroke are not copied.
        SVGTextareaElement t = (SVGTextareaElement) e;
        elementX = t.elementX;
        elementY = t.elementY;
        elementWidth = t.elementWidth;
        elementHeight = t.elementHeight;
        fontName = t.fontName;
        align = t.align;
        mLayoutAlignment = t.mLayoutAlignment;
        fontWeight = t.fontWeight;
        fontStyle = t.fontStyle;
        weight = t.weight;
        contents = t.contents;
        label = t.label;
        verticalCenter = t.verticalCenter;
        verticalAlign = t.verticalAlign;
        fieldFlags = t.fieldFlags;
        formFieldGroupID = t.formFieldGroupID;
        fieldName = t.fieldName;
        options = t.options;
        fieldExportValue = t.fieldExportValue;
        fromPDFForm = t.fromPDFForm;
    }

    @Override
    public Type getType() {
        return Type.svgText;
    }

    public float getX() {
        return elementX;
    }

    public void setX(float x) {
        elementX = x;
    }

    public float getY() {
        return elementY;
    }

    public void setY(float y) {
        elementY = y;
    }

    public float getHeight() {
        return elementHeight;
    }

    public void setHeight(float h) {
        elementHeight = h;
    }

    public float getWidth() {
        return elementWidth;
    }

    public void setWidth(float w) {
        elementWidth = w;
    }

    public String getFontname() {
        return fontName;
    }

    public void setFontname(String f) {
        fontName = f;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String a) {
        align = a;
        if (a == null)
            align = "start";
        // Mapping: "start" gives ALIGN_NORMAL, "center" gives ALIGN_CENTER, and "right" or "end"
        // gives ALIGN_OPPOSITE, with only "end" matched ignoring case. Any other string, for
        // example "left", is stored in align but leaves the previous mLayoutAlignment in place.
        if (align == null)
            mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
        else if (align.equals("start"))
            mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
        else if (align.equals("center"))
            mLayoutAlignment = Layout.Alignment.ALIGN_CENTER;
        else if (align.equals("right"))
            mLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        else if (align.equalsIgnoreCase("end"))
            mLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;

    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String a) {
        verticalAlign = a;

    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public float getWeight() {
        // The floor applies on read, because copyWithElement and scale write the field directly. A
        // weight of 4 scaled by 0.5 is stored as 2, but getWeight still reports 5.
        if (weight <= 5.0f)
            return 5.0f;
        else
            return weight;
    }

    /**
     * Uses the fixed text size when supported, otherwise the given size clamped to at least 5.
     */
    public void setWeight2(float fontSize) {
        if (supportFixedTextSize()) {
            weight = getFixedTextSize();
        } else {
            weight = fontSize;
            if (weight <= 5.0f)
                weight = 5.0f;
        }

    }

    public void setWeight(float fontSize) {
        weight = fontSize;
        if (weight <= 5.0f)
            weight = 5.0f;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String c) {
        contents = c;

    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    private String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    @Override
    public String svgAttributes() {
        StringBuffer b = new StringBuffer();
        String color;
        // Integer.MIN_VALUE is treated as "no color", as in applyTextTagData. Without a positive
        // width and a real color, the stroke is written as "none".
        if (getStrokeWidth() > 0 && getStrokeColor() != null && getStrokeColor() != Integer.MIN_VALUE)
            color = SvgElement.StyleSheet.color2SVGColor(getStrokeColor());
        else
            color = "none";
        // Locale.US keeps the decimal point a dot. font-size is rounded to an integer and comes
        // from getAdapterTextSize for PDF elements, otherwise from getWeight. stroke-opacity is
        // alpha/255, so an alpha of 128 prints as 0.501961.
        b.append(String.format(
                Locale.US, "style=\"fill:%s;stroke:%s;stroke-width:%s;stroke-opacity:%f;font-family:%s;font-weight:%s;font-style:%s;font-size:%d;vertical-align:%s;text-align:%s\"",
                SvgElement.StyleSheet.color2SVGColor(getFillColor()), color, getStrokeWidth() + "px", getStrokeAlpha().intValue() / 255.0f, emptyIfNull(getFontname()), emptyIfNull(getFontWeight()), emptyIfNull(getFontStyle()), Math.round(isFromPDF() ? getAdapterTextSize() : getWeight()), getVerticalAlign(), emptyIfNull(getAlign())
        ));
        return b.toString();
    }

    @Override
    public String otherSVGAttributeString() {
        // Strips the keys that tagGenerate already writes itself, so they do not appear twice in
        // the tag. This removal changes otherAttributes permanently.
        if (otherAttributes == null || otherAttributes.size() == 0)
            return "";
        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("width");
        otherAttributes.remove("height");
        otherAttributes.remove("placeholder");
        otherAttributes.remove("formExportValue");
        otherAttributes.remove("options");
        otherAttributes.remove("fieldExportValue");
        otherAttributes.remove("fieldFlags");
        otherAttributes.remove("fieldName");
        otherAttributes.remove("fromPDFForm");
        if (otherAttributes.size() == 0)
            return "";
        Boolean first = true;
        StringBuffer b = new StringBuffer();
        for (Object o : otherAttributes.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object key = e.getKey();
            // Values are cast to String, so a non-String value throws ClassCastException here.
            String value = (String) e.getValue();
            if (first) {
                first = false;
                // The first entry gets a leading space and every entry gets a trailing space.
                b.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else
                b.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
        }
        return b.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer b = new StringBuffer();
        // Height is rounded to two decimals before formatting: 12.345 becomes round(1234.5) =
        // 1235, then 12.35, which prints as 12.350000. The other numbers print with %f's six
        // decimals, unrounded.
        b.append(String.format(Locale.US, "<textArea id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" placeholder=\"%s\" ", getId(), elementX, elementY, elementWidth, Math.round(elementHeight * 100) / 100f, StringEscapeUtils.escapeXml(getLabel())));
        b.append(svgAttributes());
        String formAttributes = buildFormAttributes();
        if (!TextUtils.isEmpty(formAttributes)) {
            b.append(" ");
            b.append(formAttributes);
        }
        String otherAttr = otherSVGAttributeString();
        if (otherAttr.length() > 0) {
            b.append(" ");
            b.append(otherAttr);
        }
        b.append(">");
        // The local variable shadows the field and goes through getContents, so a subclass
        // override of getContents is honored.
        String contents = getContents();
        if (!TextUtils.isEmpty(contents))
            b.append(StringEscapeUtils.escapeXml(contents));
        b.append("</textArea>");
        return b.toString();
    }

    @Override
    public void generatePath() {
        // Reuses the existing Path through rewind instead of allocating a new one, then adds the
        // element's rectangle.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        path.addRect(elementX, elementY, elementX + elementWidth, elementY + elementHeight, Path.Direction.CCW);
        setPath(path);
    }


    public boolean isBold() {
        return "Bold".equalsIgnoreCase(fontWeight);
    }

    public boolean isItalic() {
        return "italic".equalsIgnoreCase(fontStyle);
    }

    public void draw(Canvas canvas, boolean selected) {
        // initPaint must run first, since it refreshes mNeedStroke, the color and the text size
        // that the checks and layouts below depend on. An empty text still draws when it is a PDF
        // choice field.
        initPaint();
        if (!canDraw()) {
            return;
        }
        if (elementWidth <= 0) {
            return;
        }
        if (TextUtils.isEmpty(getContents()) && !isPdfChoice()) {
            return;
        }

        if (path == null) {
            generatePath();
        }
        if (path.isEmpty()) {
            return;
        }

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(getContents(), 0, getContents().length(), bounds);
        // Width of the whole text on one line, used to widen single-line layouts and to drive
        // truncation.
        float w = mTextPaint.measureText(getContents());
        float eleX = elementX, eleY = elementY, eleW = elementWidth;
        // A box 100 wide holding text that measures 130 becomes 135, so the single-line text does
        // not wrap.
        if (mSingleLine && w > eleW) {
            eleW = w + 5;
        }
        String tempContetns = getContents();
        if (mNeedStroke) {
            int i = tempContetns.length();
            // Removes one character per pass and re-measures the prefix plus "...", stopping once
            // it fits or only "..." remains. Single-line mode has already widened eleW past w, so
            // truncation only takes effect when mSingleLine is false.
            while (mAutoTruncate && w > eleW && i > 0) {
                i--;
                tempContetns = getContents().substring(0, i) + "...";
                w = mTextPaint.measureText(tempContetns);
            }
            // This branch paints only the glyph outlines, in the stroke color and width; the fill
            // color is not drawn here.
            mTextPaint.setStyle(Paint.Style.STROKE);
            mTextPaint.setStrokeWidth(getStrokeWidth());
            mTextPaint.setColor(getStrokeColor());
            StaticLayout layout = new StaticLayout(tempContetns, mTextPaint, Math.round(eleW), mLayoutAlignment, 1.0f, 0.0f, false);
            canvas.save();
            // Box height 60 with a layout height 20 gives an offset of 20. A layout taller than
            // the box gives a negative offset, so the text starts above the box.
            if (verticalCenter || mSingleLine) {
                eleY = elementY + (elementHeight - layout.getHeight()) / 2;
            }
            canvas.translate(eleX, eleY);
            layout.draw(canvas);
            canvas.restore();
        } else {
            canvas.save();
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setColor(getFillColor());
            StaticLayout layout;
            // StaticLayout.Builder exists from API 23. Older devices fall back to the constructor,
            // with padding and a width of eleW plus 9.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int len;
                CharSequence text = null;
                if (isPdfChoice()) {
                    // An empty choice value becomes two spaces, so the background span has a range
                    // to cover.
                    if (TextUtils.isEmpty(tempContetns)) {
                        tempContetns = "  ";
                    }
                    SpannableString spanableInfo = new SpannableString(tempContetns);
                    // The whole text is wrapped in a PDFOptionBackgroundSpan, given the current
                    // paint color, the box size and a fixed grey.
                    PDFOptionBackgroundSpan span = new PDFOptionBackgroundSpan(mTextPaint.getColor(), 3, elementWidth, elementHeight, Color.parseColor("#616161"));
                    spanableInfo.setSpan(span, 0, tempContetns.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text = spanableInfo;
                }
                if (!isPdfChoice()) {
                    text = tempContetns;
                }
                len = tempContetns.length();
                final TextPaint textPaint = mTextPaint;
                final int finalWidth;
                // Single-line text keeps the widened eleW; otherwise the layout is 9 pixels wider
                // than the box.
                if (mSingleLine) {
                    finalWidth = Math.round(eleW);
                } else {
                    finalWidth = Math.round(elementWidth) + 9;
                }
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, len, textPaint, finalWidth)
                        .setAlignment(mLayoutAlignment)
                        .setLineSpacing(1.0f, 1.0f)
                        .setIncludePad(true);
                if (isFromPDF()) {
                    int maxLines;
                    // Max lines is the number of whole font lines that fit the box, with a minimum
                    // of 1. Height 50 with a line height of 18.6 gives 2; height 10 gives 1.
                    // Fields for which isPdfSupportSingleLine is true get 1 line, and overflow is
                    // ellipsized at the end to the box width.
                    float textHeight = mTextPaint.getFontMetrics().descent - mTextPaint.getFontMetrics().ascent;
                    if ((int) (elementHeight / textHeight) < 1) {
                        maxLines = 1;
                    } else {
                        maxLines = (int) (elementHeight / textHeight);
                    }
                    builder.setEllipsize(TextUtils.TruncateAt.END)
                            .setEllipsizedWidth(Math.round(elementWidth))
                            .setMaxLines(isPdfSupportSingleLine() ? 1 : maxLines);
                }
                layout = builder.build();
            } else {
                int finalWidth = Math.round(eleW) + 9;
                layout = new StaticLayout(tempContetns, mTextPaint, finalWidth, mLayoutAlignment, 1.0f, 0.0f, true);
            }
            if (verticalCenter || mSingleLine) {
                eleY = elementY + (elementHeight - layout.getHeight()) / 2;
            }
            canvas.translate(eleX, eleY);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, false);
    }

    protected void initPaint() {
        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
        }
        int textWeight;
        if (isBold() && isItalic())
            textWeight = Typeface.BOLD_ITALIC;
        else if (isBold())
            textWeight = Typeface.BOLD;
        else if (isItalic())
            textWeight = Typeface.ITALIC;
        else
            textWeight = Typeface.NORMAL;
        mNeedStroke = false;
        Integer color = getFillColor() == null ? getStrokeColor() : getFillColor();
        if (color != null)
            mTextPaint.setColor(color);
        if (getStrokeColor() != null && getStrokeWidth() > 0) {
            mNeedStroke = true;
        }
        // A named family also gets fake bold and a -0.25 skew, so the style still shows when the
        // family has no bold or italic variant. The default typeface branch does not set these.
        if (fontName != null && !fontName.equals("")) {
            Typeface tf = Typeface.create(fontName, textWeight);
            mTextPaint.setTypeface(tf);
            mTextPaint.setFakeBoldText(isBold());
            mTextPaint.setTextSkewX(isItalic() ? -0.25f : 0f);
        } else {
            Typeface tf = Typeface.create(Typeface.DEFAULT, textWeight);
            mTextPaint.setTypeface(tf);
        }
        mTextPaint.setDither(true);        // set the dither to true
        mTextPaint.setAntiAlias(true);
        // Goes through the getAdapterTextSize hook, which by default is getWeight and therefore at
        // least 5.
        mTextPaint.setTextSize(getAdapterTextSize());
    }

    protected float getAdapterTextSize() {
        return getWeight();
    }

    /**
     * Returns the wrapped height at elementWidth (truncated to int), including padding. The paint
     * is set up only if it has never been, so it uses whatever font settings the last initPaint
     * left.
     */
    public int calculateTextHeight() {
        if (!TextUtils.isEmpty(getContents())) {
            if (mTextPaint == null) {
                initPaint();
            }
            StaticLayout layout = new StaticLayout(getContents(), mTextPaint, (int) (elementWidth), mLayoutAlignment, 1.0f, 0.0f, true);
            return layout.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Unlike calculateTextHeight, this always re-runs initPaint, so the label is measured with the
     * current font fields.
     */
    public int calculateLabelHeight() {
        if (!TextUtils.isEmpty(label)) {
            initPaint();
            StaticLayout layout = new StaticLayout(label, mTextPaint, (int) (elementWidth), mLayoutAlignment, 1.0f, 0.0f, true);
            return layout.getHeight();
        } else {
            return 0;
        }
    }

    @Override
    public void translate(float dx, float dy) {
        // The path is rebuilt so bounds and hit area follow the move, and the companion is moved
        // with it.
        elementX += dx;
        elementY += dy;

        generatePath();
        syncToSignElement();
    }

    @Override
    public void scale(float scale) {
        // Position, size and font size are all multiplied about the origin: x 10 and width 50 at
        // scale 2 become 20 and 100. The weight is scaled raw, with no minimum of 5.
        super.scale(scale);
        elementX = elementX * scale;
        elementY = elementY * scale;
        elementWidth = elementWidth * scale;
        elementHeight = elementHeight * scale;
        weight = weight * scale;

        generatePath();
        syncToSignElement();
    }

    /**
     * Records the factor only; unlike scale, it moves and resizes nothing.
     */
    public void setScale(float s) {
        scaleFactor = s;
    }

    protected Paint getEditPaint() {
        // Built once, so the stroke width is the one in effect at the first call. The fill is grey
        // at alpha 0x40, about a quarter opacity.
        if (mEditPaint == null) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mEditPaint.setStrokeWidth(getStrokeWidth());
            mEditPaint.setColor(Color.GRAY);
            mEditPaint.setAlpha(0x40);
        }
        return mEditPaint;
    }

    @Override
    protected Paint getStrokePaint() {
        return mStrokePaint;
    }

    @Override
    public void drawSelected(Canvas canvas) {
        // The background is drawn before the text so the text sits on top of it.
        RectF bounds = getBounds();
        canvas.drawRoundRect(bounds, mBackgroundRound, mBackgroundRound, getEditPaint());
        draw(canvas, true);
    }

    public void drawBackgroundForSelect(Canvas canvas) {
        // The path is regenerated first so getBounds reflects the current box fields.
        generatePath();
        RectF bounds = getBounds();
        canvas.drawRoundRect(bounds, mBackgroundRound, mBackgroundRound, getEditPaint());
    }

    @Override
    public boolean isValid() {
        // Null or empty contents make the element invalid.
        if (TextUtils.isEmpty(contents))
            return false;
        else
            return true;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Text;
    }


    public Typeface getTypeface() {
        // Builds a fresh TextTagData on each call.
        TextTagData tagData = getTextTagData();
        return tagData.getTypeface();
    }

    public void setVerticalCenter(boolean isVerticalCenter) {
        verticalCenter = isVerticalCenter;
    }

    public boolean isVerticalCenter() {
        return verticalCenter;
    }

    public TextTagData getTextTagData() {
        TextTagData data = new TextTagData();
        data.mFontColor = getFillColor();
        data.mOutlineColor = getStrokeColor();
        data.mIsFontBold = isBold();
        data.mIsFontItalic = isItalic();
        data.mFontName = fontName;
        data.mFontSize = getWeight();
        // A null align is reported as "center", whereas setAlign turns null into "start". Applying
        // this data back therefore stores "center".
        data.mAlign = align == null ? "center" : align;
        data.mStrokeWidth = getStrokeWidth();
        return data;
    }

    public void applyTextTagData(TextTagData data) {
        setFillColor(data.mFontColor);
        // An outline of Integer.MIN_VALUE clears the stroke color, so initPaint will not enable
        // stroking.
        if (data.mOutlineColor != null && data.mOutlineColor != Integer.MIN_VALUE) {
            setStrokeColor(data.mOutlineColor);
        } else {
            setStrokeColor(null);
        }
        // Writes lowercase "bold"; isBold compares ignoring case, so it still matches.
        setFontWeight(data.mIsFontBold ? "bold" : "normal");
        setFontStyle(data.mIsFontItalic ? "italic" : "normal");
        setWeight(data.mFontSize);
        setFontname(data.mFontName);
        setAlign(data.mAlign);
        setStrokeWidth(data.mStrokeWidth);
    }

    @Override
    public Integer getFillColor() {
        //default is black
        return super.getFillColor() == null ? Color.BLACK : super.getFillColor();
    }

    public SvgSignDateElement toSignDate() {
        SvgSignDateElement signDateElement = new SvgSignDateElement();
        signDateElement.copyWithElement(this);
        return signDateElement;
    }

    public SvgSignTextElement toSignText() {
        SvgSignTextElement signTextElement = new SvgSignTextElement();
        signTextElement.copyWithElement(this);
        // Runs setWeight2 after the copy so a subclass's fixed text size can replace the copied
        // size.
        signTextElement.setWeight2(weight);
        return signTextElement;
    }

    @Override
    public void generateSvgSignElement() {
        // The companion uses fixed start alignment, a grey fill and no stroke, but keeps this
        // element's box, text, form data and scale factor.
        SvgSignElement e = new SvgSignElement(this);
        e.setVerticalCenter(false);
        e.setWeight(weight);
        e.setUniqueId(getUniqueId());
        e.setId(getId());
        e.setX(elementX);
        e.setY(elementY);
        e.setContents(contents);
        e.setWidth(elementWidth);
        e.setHeight(elementHeight);
        e.setAlign("start");
        e.generatePath();
        e.setFillColor(Color.parseColor("#646466"));
        e.setStrokeWidth(0.0f);
        e.setOptions(options);
        e.setFormName(fieldName);
        e.setFormFieldFlags(fieldFlags);
        e.setFieldExportValue(fieldExportValue);
        e.setFromPDFForm(fromPDFForm);
        e.scaleFactor = scaleFactor;
        switch (getElementType()) {
            case 80: // date field
                e.setLabel(AnnotationDataMgr.getInstance().getLabelDate());
                e.setVerticalAlign("middle");
                break;
            case 90: // text field
                e.setLabel(TextUtils.isEmpty(getLabel()) ? AnnotationDataMgr.getInstance().getLabelText() : getLabel());
                break;
            default:
                break;
        }
        // Kept so later translate and scale calls keep the companion in step through
        // syncToSignElement.
        mSvgSignElement = e;
    }

    public void adjustSizeToMakeItInScope() {
        // Only moves the box, never resizes it. The right and bottom checks run last and win: with
        // an area of 0 to 100, x -10 and width 120, x becomes 0 and then -20. The path is not
        // rebuilt here.
        RectF mAreaRect = AnnotationDataMgr.getInstance().getDrawableRectF();
        if (mAreaRect.left > this.elementX) {
            this.elementX = mAreaRect.left;
        }
        if (mAreaRect.top > this.elementY) {
            this.elementY = mAreaRect.top;
        }
        if (this.elementX + this.elementWidth > mAreaRect.right) {
            this.elementX = mAreaRect.right - this.elementWidth;
        }
        if (this.elementY + this.elementHeight > mAreaRect.bottom) {
            this.elementY = mAreaRect.bottom - this.elementHeight;
        }

    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String s) {
        label = s;
    }

    /**
     * Hooks for subclasses; by default there is no fixed size, so setWeight2 uses the given size.
     */
    protected float getFixedTextSize() {
        return 0;
    }

    protected boolean supportFixedTextSize() {
        return false;
    }


    public boolean isTextSingleLine() {
        return false;
    }

    @Override
    public String getFormName() {
        return fieldName;
    }

    @Override
    public String getId() {
        // A null or empty id becomes "", so tagGenerate writes id="" rather than "null".
        if (TextUtils.isEmpty(super.getId())) {
            return "";
        } else {
            return super.getId();
        }
    }

    @Override
    public void setFormName(String formName) {
        this.fieldName = formName;
    }


    public boolean isPdfSupportSingleLine() {
        // True for PDF fields whose flags lack bit 0x1000. Flags 0x1000 give false and flags 0
        // give true, and true limits the layout to one line.
        return isFromPDF() && (getFormFieldFlags() & 0x1000) != 0x1000;
    }

    public boolean isPdfChoice() {
        // A PDF field with non-empty options is drawn as a choice, with the background span, even
        // when its contents are empty.
        return isFromPDF() && !TextUtils.isEmpty(getOptions());
    }
}
