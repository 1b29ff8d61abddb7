/*
 * Draws a page's SVG annotation elements in a View and keeps them in step with a model. svgImage
 * holds the elements in page coordinates, and onDraw draws cloned copies mapped into view
 * coordinates with the scale and translation taken from the display matrix. Local edits through
 * addSvg, removeSvg and hideSvg change svgImage at once, send create, update or delete requests
 * through modelCallback, roll back on failure, and push UndoRedoManager entries unless its
 * mIsUndoRedoAction flag is set. Elements coming from the model arrive as SVG text and are matched
 * to local ones by their generated tag. Taps hit-test elements, and a proximity sensor registered
 * while attached switches audio between speaker and earpiece.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgAudioElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgSignatureElement;
import com.am.svg.parser.SvgParser;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.core.audio.MediaPlayerHelper;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

public class SvgLayer extends View
        implements ILayer.MatrixListener, ISvgLayer, Undoable, SensorEventListener {

    /**
     * Model elements in page coordinates; this list decides what onDraw draws and in what order,
     * so later entries are drawn over earlier ones.
     */
    private SvgImage svgImage = new SvgImage();
    /**
     * Display copies in view coordinates, built lazily by onDraw and used by doubleTap and
     * selectElementsByRect for hit tests. A copy stays here while its model element is hidden, so
     * those callers check isDrawable first.
     */
    private List<SvgElement> displayElements = new CopyOnWriteArrayList<>();
    /**
     * Display copies keyed by unique id, so onDraw can reuse a copy instead of cloning again on
     * every frame; it must stay in step with displayElements.
     */
    private Map<String, SvgElement> displayElementMap = new HashMap<>();
    /**
     * Last matrix from onDisplayMatrixChanged; scale and the translations below are read from it,
     * and the inverse values come from its inverse.
     */
    private Matrix displayMatrix;
    private float scale;
    private float inverseScale;
    private float translateX;
    private float translateY;
    private float inverseTranslateX;
    private float inverseTranslateY;
    private SelectCallback selectCallback;
    private IPageControl pageControl;
    /**
     * Maps the tag generated for a locally created element to its local id, so that when the model
     * sends the same tag back under another id the local entry can be swapped for it.
     */
    private Map<String, String> tagToIdMap = new HashMap<>();
    private ModelCallback modelCallback;
    private float pageWidth;
    private float pageHeight;
    private Context context;

    private SensorManager sensorManager;

    /**
     * Each constructor fetches the sensor manager; the listener itself is registered only in
     * onAttachedToWindow and removed in onDetachedFromWindow.
     */
    public SvgLayer(Context context) {
        super(context);
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SvgLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SvgLayer(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * This layer takes no action on scale, scroll or rotate gestures and reports false; it only
     * follows the resulting matrix through onDisplayMatrixChanged.
     */
    @Override
    public boolean scaleTo(float factor, float px, float py, float scale) {
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    /**
     * Walks the display copies in insertion order and hands the first drawable hit of Image or
     * AudioBubble style to selectCallback; hits of other styles are skipped and the search goes
     * on.
     */
    @Override
    public boolean doubleTap(float x, float y) {
        for (SvgElement svgElement : displayElements) {
            if (isDrawable(svgElement) && svgElement.testPointInPath(x, y)) {
                if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.Image
                        || svgElement.getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
                    selectCallback.doubleTapSelect(svgElement);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean rotate(int degree) {
        return false;
    }

    /**
     * selectElementByXY returns a copy already mapped into view coordinates, so bounds is in view
     * coordinates, which is what the play indicator and the text overlay are placed with.
     */
    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        SvgAudioBubbleElement audioBubbleElement =
                (SvgAudioBubbleElement) selectElementByXY(x, y, ShapeDrawStyle.AudioBubble);
        if (audioBubbleElement != null) {
            RectF bounds = audioBubbleElement.getBounds();
            SvgAudioElement audioElement =
                    (SvgAudioElement) audioBubbleElement.findElementByClass(SvgAudioElement.class);
            // Playback is offered only when the bubble holds an audio child whose local path is
            // set and the file exists on disk; otherwise the bubble is treated as a text bubble.
            if (audioElement != null
                    && audioElement.getLocalLink() != null
                    && new File(audioElement.getLocalLink()).exists()) {
                // The bubble holds a local audio file: toggle playback
                if (MediaPlayerHelper.getInstance(context).isPlaying()) {
                    MediaPlayerHelper.getInstance(context).cleanUp();
                    pageControl.showBubblePlayIndicator(false, bounds);
                } else {
                    try {
                        // The listener is set before playAudio so that the first position update
                        // already shows the indicator at this bubble's bounds.
                        MediaPlayerHelper.getInstance(context)
                                .setOnAudioPlayListener(
                                        new MediaPlayerHelper.OnAudioPlayListener() {
                                            @Override
                                            public void onPlayPositionChanged(
                                                    float duration, float position) {
                                                pageControl.showBubblePlayIndicator(true, bounds);
                                            }

                                            @Override
                                            public void onPlayCompleted() {
                                                pageControl.showBubblePlayIndicator(false, bounds);
                                            }

                                            @Override
                                            public void showNormal() {}
                                        });
                        MediaPlayerHelper.getInstance(context)
                                .playAudio(audioElement.getLocalLink());
                    } catch (IllegalStateException e) {
                        Log.e("SvgLayer", "onSingleTapConfirmed", e);
                    }
                }
                // The tap is consumed only on the audio path; the text path and a miss both fall
                // through and return false.
                return true;
            } else {
                // single line text bubble
                SVGTextareaElement textareaElement =
                        (SVGTextareaElement)
                                audioBubbleElement.findElementByClass(SVGTextareaElement.class);
                if (textareaElement != null) {
                    BubbleTagData bubbleTagData = audioBubbleElement.getBubbleTagData();
                    // The text is shown only when the tag data marks the bubble as neither a
                    // bubble nor a voice note.
                    if (!bubbleTagData.mIsBubble && !bubbleTagData.mIsVoice) {
                        pageControl.showBubbleText(
                                textareaElement.getContents(),
                                bounds.centerX(),
                                bounds.centerY(),
                                textareaElement.getFillColor(),
                                textareaElement.getWeight(),
                                textareaElement.getStrokeColor(),
                                textareaElement.getStrokeWidth(),
                                bubbleTagData.getTypeface());
                    }
                }
            }
        }

        return false;
    }

    /**
     * Large resources stay cached for the length of a pinch so redraws during it can reuse them;
     * onScaleEnd turns caching off again.
     */
    @Override
    public void onScaleBegin() {
        svgImage.setCacheLargeResourceForRedraw(true);
    }

    @Override
    public void onScaleEnd() {
        svgImage.setCacheLargeResourceForRedraw(false);
    }

    @Override
    public void setPageSize(float pageW, float pageH) {
        pageWidth = pageW;
        pageHeight = pageH;
    }

    // Utility method to extract the 9 float values from a Matrix
    private float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (SvgElement element : svgImage.getElements()) {
            if (element.canDraw()) {
                if (!displayElementMap.containsKey(element.getUniqueId())) {
                    SvgElement displayElement = element.cloneElement();
                    // Scaling is applied before translating, in the same order as displayMatrix,
                    // whose translation is added after scaling; unapplyMatrix undoes it with the
                    // inverse values.
                    displayElement.scale(scale);
                    displayElement.translate(translateX, translateY, false);
                    displayElement.draw(canvas);
                    displayElementMap.put(element.getUniqueId(), displayElement);
                    displayElements.add(displayElement);
                } else {
                    SvgElement displayElement = displayElementMap.get(element.getUniqueId());
                    displayElement.copyWithElement(element);
                    displayElement.scale(scale);
                    displayElement.translate(translateX, translateY, false);
                    displayElement.draw(canvas);
                }
            }
        }
    }

    @Override
    public void addSvg(SvgElement svgElement) {
        Log.d(
                "SvgLayer",
                "addSvg() called with: svgElement = ["
                        + svgElement
                        + "], tag = "
                        + svgElement.tagGenerate());
        addSvg(svgElement, null);
    }

    /**
     * With callback, the caller learns the model's answer; the same rollback runs whether or not a
     * callback is given.
     */
    public void addSvg(SvgElement svgElement, Interactor.Callback<Void> callback) {
        Log.i(
                "SvgLayer",
                "addSvg() called with: svgElement = {}, callback = {}",
                svgElement,
                callback);
        // Sign elements record their local signed state with AnnotationDataMgr before the model
        // request is sent.
        if (SignUtils.isSignElement(svgElement.getElementType())) {
            AnnotationDataMgr.getInstance()
                    .setLocalSignStatus(svgElement.getUniqueId(), svgElement.isLocalSigned());
        }
        // A locally signed initials or signature element must be an SvgImageElement here, since it
        // is cast to one to fix its size.
        if (svgElement.isLocalSigned()
                && (svgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS
                        || svgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE)) {
            ((SvgImageElement) svgElement).finalTheSize();
        }
        // indexOf relies on the element's equals, so an element equal to one already held takes
        // the update path instead of creating a new one.
        int pos = svgImage.getElements().indexOf(svgElement);
        if (pos != -1) { // replace an element that is already present
            // The clone is taken before the slot is overwritten, so it is the element's state
            // before this edit and can be restored on error.
            final SvgElement oldSvgElement =
                    svgImage.getElements().get(pos).cloneElement(); // keep a copy of the old element

            Interactor.Callback<Void> updateCallback =
                    new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            if (callback != null) callback.onCompleted(null);
                            updateSignButton();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (callback != null) {
                                callback.onError(errorCode, errorMessage);
                            }
                            // An invalid-request error is passed to the callback but the local
                            // change is kept; any other error puts the old clone back in the same
                            // slot, shows it and redraws.
                            if (errorCode == SdkErrors.SDK_ERROR_INVALID_REQUEST) {
                                return;
                            }
                            svgImage.getElements().set(pos, oldSvgElement);
                            hideSvg(oldSvgElement.getUniqueId(), false);
                            invalidate();
                            updateSignButton();
                        }
                    };

            svgImage.getElements().set(pos, svgElement);
            // The element is shown again, so an update also clears a hidden state.
            hideSvg(svgElement.getUniqueId(), false);

            if (svgElement.hasResource()) { // send the element's resources along with the update
                ArrayList<String> resourceList = new ArrayList<>();
                ArrayList<String> typeList = new ArrayList<>();
                svgElement.getResources(resourceList, typeList);
                modelCallback.updateElement(
                        svgElement.getUniqueId(),
                        svgElement.tagGenerate(),
                        svgElement.getElementType(),
                        resourceList,
                        typeList,
                        updateCallback);
            } else {
                modelCallback.updateElement(
                        svgElement.getUniqueId(),
                        svgElement.tagGenerate(),
                        svgElement.getElementType(),
                        null,
                        null,
                        updateCallback);
            }
            invalidate();
        } else { // new svg elements
            svgImage.addElement(svgElement);
            // The tag is remembered so that addSvg(String, int, String) can recognise this element
            // when the model sends it back under its own id.
            final String svgTag = svgElement.tagGenerate();
            tagToIdMap.put(svgTag, svgElement.getUniqueId());

            // Collect data and send to undo manager
            if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                UndoRedoManager.getInstance()
                        .pushUndo(
                                new UndoableAction(
                                        this,
                                        0,
                                        svgElement.cloneElement(),
                                        svgElement.cloneElement()));
            }

            Interactor.Callback<Void> createCallback =
                    new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            if (callback != null) callback.onCompleted(null);
                            updateSignButton();
                        }

                        // On a failed create the element stays in svgImage but is hidden and the
                        // display is redrawn.
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (callback != null) {
                                callback.onError(errorCode, errorMessage);
                            }
                            hideSvg(svgElement.getUniqueId(), true);
                            invalidate();
                            updateSignButton();
                        }
                    };

            if (svgElement.hasResource()) {
                ArrayList<String> resourceList = new ArrayList<>();
                ArrayList<String> typeList = new ArrayList<>();
                svgElement.getResources(resourceList, typeList);
                modelCallback.createElement(
                        svgElement.getUniqueId(),
                        svgTag,
                        svgElement.getElementType(),
                        resourceList,
                        typeList,
                        createCallback);
            } else {
                modelCallback.createElement(
                        svgElement.getUniqueId(),
                        svgTag,
                        svgElement.getElementType(),
                        null,
                        null,
                        createCallback);
            }
            invalidate();
        }
    }

    @Override
    public void addSvg(List<SvgElement> svgElements) {
        Log.d("SvgLayer", "addSvg() called with: svgElements = [" + svgElements + "]");

        List<String> elementToShow = new ArrayList<>();
        List<SvgElement> elementToUpdate = new ArrayList<>();
        for (SvgElement element : svgElements) {
            int pos = svgImage.getElements().indexOf(element);
            if (pos != -1) {
                svgImage.getElements().set(pos, element);
                elementToShow.add(element.getUniqueId());
                elementToUpdate.add(element);
            }
        }

        // Push the updated elements to the model side
        for (SvgElement element : elementToUpdate) {
            if (element.hasResource()) { // send the element's resources along with the update
                ArrayList<String> resourceList = new ArrayList<>();
                ArrayList<String> typeList = new ArrayList<>();
                element.getResources(resourceList, typeList);
                modelCallback.updateElement(
                        element.getUniqueId(),
                        element.tagGenerate(),
                        element.getElementType(),
                        resourceList,
                        typeList,
                        null);
            } else {
                modelCallback.updateElement(
                        element.getUniqueId(),
                        element.tagGenerate(),
                        element.getElementType(),
                        null,
                        null,
                        null);
            }
        }
        hideSvg(elementToShow, false);
    }

    @Override
    public boolean addSvg(String uniqueId, int elementType, String svg) {
        Log.d(
                "SvgLayer",
                "addSvg() called with: uniqueId = ["
                        + uniqueId
                        + "], elementType = ["
                        + elementType
                        + "], svgTag = ["
                        + svg
                        + "]");
        boolean bFindLocalSvg = false;

        if (tagToIdMap.containsKey(svg)) {
            String oldId = tagToIdMap.get(svg);
            Log.d("SvgLayer", "Detect svg uniqueId changed from " + oldId + " to " + uniqueId);
            idMap(oldId, uniqueId);
            UndoRedoManager.getInstance().idMap(oldId, uniqueId);
            tagToIdMap.remove(svg);
            bFindLocalSvg = true;
        }

        try {
            // Every element parsed from svg is added with the same uniqueId, so one model element
            // normally maps to one parsed element.
            SvgImage image = SvgParser.parse(svg);
            for (SvgElement element : image.getElements()) {

                // Change SvgGroupElement to SvgAudioBubbleElement
                if (element instanceof SvgGroupElement
                        && !TextUtils.isEmpty(element.getId())
                        && (element.getId().startsWith("audioBubble")
                                || element.getId().startsWith("audioTag")
                                || element.getId().startsWith("textTag"))) {
                    element = ((SvgGroupElement) element).toAudioBubble();
                }

                // Change SvgImageElement to SvgSignatureElement
                if (elementType == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGNATURE) {
                    element = ((SvgImageElement) element).toSignature();
                }

                // Change SvgPathElement to an arrow element
                if (elementType == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_ARROW) {
                    element = ((SvgPathElement) element).toArrow();
                }

                // Change SvgImageElement to SignSignature Image Element
                if (elementType == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE) {
                    element = ((SvgImageElement) element).toSignSignature();
                }

                // Change SvgImageElement to SignInitials Image Element
                if (elementType == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS) {
                    element = ((SvgImageElement) element).toSignInitials();
                }

                // Change SvgImageElement to SignCheckbox Image Element
                if (elementType == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX) {
                    element = ((SvgImageElement) element).toSignCheckbox();
                }

                // Change SVGTextareaElement to sign date element
                if (elementType == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE) {
                    element = ((SVGTextareaElement) element).toSignDate();
                }

                // Change SVGTextareaElement to sign text element
                if (elementType == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT) {
                    element = ((SVGTextareaElement) element).toSignText();
                }

                element.setUniqueId(uniqueId);

                svgImage.addElement(element);
                // The model callback is set before loadResources so the element can fetch its
                // resources through it; the redraw on completion shows them once loaded, and load
                // errors are dropped.
                element.setModelCallback(modelCallback);
                element.loadResources(
                        new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                invalidate();
                            }

                            @Override
                            public void onError(int errorCode, String message) {}
                        });
            }
        } catch (XmlPullParserException e) {
            Log.e("SvgLayer", "addSvg", e);
        } catch (IOException e) {
            Log.e("SvgLayer", "addSvg", e);
        }

        return bFindLocalSvg;
    }

    /**
     * With overwrite, an element already held under uniqueId is dropped locally first, so the
     * parsed one replaces it.
     */
    @Override
    public boolean addSvg(String uniqueId, int elementType, String svg, boolean overwrite) {
        if (overwrite) {
            removeSvg(uniqueId, true);
        }
        return addSvg(uniqueId, elementType, svg);
    }

    /**
     * Treats the removal as local, so the model is asked to delete the element and an undo entry
     * may be pushed.
     */
    @Override
    public void removeSvg(String uniqueId) {
        Log.d("SvgLayer", "removeSvg() called with: id = [" + uniqueId + "]");
        removeSvg(uniqueId, false);
    }

    /**
     * True when the model element behind a display copy can currently be drawn.
     */
    private boolean isDrawable(SvgElement displayElement) {
        SvgElement element = findElementById(svgImage.getElements(), displayElement.getUniqueId());
        return element != null && element.canDraw();
    }

    /**
     * Empty or null ids never match; otherwise the first element with an equal id wins.
     */
    private SvgElement findElementById(List<SvgElement> elements, String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) return null;

        for (SvgElement element : elements) {
            if (uniqueId.equals(element.getUniqueId())) return element;
        }
        return null;
    }


    /**
     * Clears only local state: nothing is sent to the model and no undo entry is recorded.
     */
    public void removeAllSvgs() {
        if (svgImage != null) {
            svgImage.getElements().clear();
        }
        displayElements.clear();
        displayElementMap.clear();

        invalidate();
    }

    @Override
    public void removeSvg(String uniqueId, boolean isFromModel) {
        Log.d(
                "SvgLayer",
                "removeSvg() called with: id = ["
                        + uniqueId
                        + "], isFromModel = ["
                        + isFromModel
                        + "]");
        if (svgImage != null) {
            final SvgElement ele = findElementById(svgImage.getElements(), uniqueId);
            // The position is captured before removal so that a failed delete can put the element
            // back where it was.
            final int pos;
            if (ele != null) {
                pos = svgImage.getElements().indexOf(ele);
                svgImage.getElements().remove(ele);
                if (!isFromModel) {
                    modelCallback.deleteElement(
                            uniqueId,
                            ele.getElementType(),
                            new Interactor.Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    updateSignButton();
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    updateSignButton();
                                    // The restore goes through hideSvg to show the element, which
                                    // can push an undo entry of its own unless the undo flag is
                                    // set.
                                    if (pos != -1 && errorCode != SdkErrors.SDK_ERROR_NOT_FOUND) { // put the element back unless the error is 404
                                        try {
                                            svgImage.getElements().add(pos, ele);
                                            hideSvg(ele.getUniqueId(), false);
                                            invalidate();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            });
                }
                if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                    if (!isFromModel) {
                        // Code 1 stores the removed element itself, not a clone; undo answers it
                        // by adding a clone and redo by removing by id.
                        UndoRedoManager.getInstance()
                                .pushUndo(
                                        new UndoableAction(
                                                this,
                                                1,
                                                ele,
                                                ele));
                    }
                }
            }
        }

        SvgElement ele = findElementById(displayElements, uniqueId);
        if (ele != null) {
            displayElements.remove(ele);
        }
        // The cached display copy is always dropped, even when the id was not found in svgImage,
        // so later hit tests cannot find a stale copy.
        displayElementMap.remove(uniqueId);

        invalidate();
    }

    @Override
    public void removeSvg(List<String> elementIds) {
        List<SvgElement> removedElements = new ArrayList<>(elementIds.size());
        for (SvgElement element : svgImage.getElements()) {
            if (elementIds.contains(element.getUniqueId())) {
                removedElements.add(element);
            }
        }
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;

        for (String id : elementIds) {
            removeSvg(id);
        }
        UndoRedoManager.getInstance().mIsUndoRedoAction = false;

        // Collect data and send to undo manager
        UndoRedoManager.getInstance()
                .pushUndo(
                        new UndoableAction(
                                this,
                                1,
                                removedElements,
                                removedElements));
    }

    @Override
    public void hideSvg(String uniqueId, boolean hide) {
        Log.d(
                "SvgLayer",
                "hideSvg() called with: id = [" + uniqueId + "], hidden = [" + hide + "]");

        for (SvgElement svgElement : svgImage.getElements()) {
            if (svgElement.getUniqueId().equals(uniqueId)) {
                svgElement.setHidden(hide);

                if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                    int operation;
                    if (hide) {
                        operation = 3;
                    } else {
                        operation = 4;
                    }
                    UndoRedoManager.getInstance()
                            .pushUndo(new UndoableAction(this, operation, svgElement, svgElement));
                }
                break;
            }
        }

        invalidate();
    }

    @Override
    public void hideSvg(List<String> elementIds, boolean hide) {
        Log.d(
                "SvgLayer",
                "hideSvg() called with: ids = [" + elementIds + "], hidden = [" + hide + "]");

        List<SvgElement> hiddenElements = new ArrayList<>(elementIds.size());
        for (SvgElement element : svgImage.getElements()) {
            if (elementIds.contains(element.getUniqueId())) {
                hiddenElements.add(element);
                element.setHidden(hide);
            }
        }

        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            int operation;
            if (hide) {
                operation = 3;
            } else {
                operation = 4;
            }
            UndoRedoManager.getInstance()
                    .pushUndo(
                            new UndoableAction(this, operation, hiddenElements, hiddenElements));
        }
        invalidate();
    }

    @Override
    public void hideSvgElements(List<SvgElement> elements, boolean hide) {
        for (SvgElement element : elements) {
            element.setHidden(hide);
        }
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            int operation;
            if (hide) {
                operation = 3;
            } else {
                operation = 4;
            }
            UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, operation, elements, elements));
        }
        invalidate();
    }

    @Override
    public SvgElement selectElementByXY(float x, float y, ShapeDrawStyle type) {

        for (int i = svgImage.getElements().size() - 1; i >= 0; i--) {
            SvgElement svgElement = svgImage.getElements().get(i).cloneElement();
            svgElement.scale(scale);
            svgElement.translate(translateX, translateY, false);

            svgElement.generatePath();
            if (svgElement.testPointInPath(x, y)) {
                // The element must pass four checks: AudioBubble mode needs the same style; Sign
                // mode needs a sign element; in sign stage 2 a sign element is refused unless its
                // signee equals the current signee; and the mode must be Select, Eraser, the
                // element's own style, or sign stage 1. For example, in Select mode a path element
                // passes all four.
                if ((type != ShapeDrawStyle.AudioBubble
                                || type == svgElement.getShapeDrawStyle())
                        && (type != ShapeDrawStyle.Sign
                                || SignUtils.isSignElement(svgElement.getElementType()))
                        && !(type == ShapeDrawStyle.Sign
                                && SignUtils.isSignElement(svgElement.getElementType())
                                && AnnotationDataMgr.getInstance().getSignStage() == 2
                                && (AnnotationDataMgr.getInstance().getCurrentSignee() == null
                                        || !AnnotationDataMgr.getInstance()
                                                .getSignee(svgElement.getUniqueId())
                                                .equals(
                                                        AnnotationDataMgr.getInstance()
                                                                .getCurrentSignee())))
                        && (type == ShapeDrawStyle.Select
                                || type == ShapeDrawStyle.Eraser
                                || type == svgElement.getShapeDrawStyle()
                                || AnnotationDataMgr.getInstance().getSignStage() == 1))
                    return svgElement;
            }
        }

        return null;
    }

    @Override
    public List<SvgElement> selectElementsByRect(RectF rectF, ShapeDrawStyle drawStyle) {
        // Returns null rather than an empty list for any mode but Select.
        if (drawStyle != ShapeDrawStyle.Select) return null;
        List<SvgElement> svgElements = new ArrayList<>();
        for (SvgElement element : displayElements) {
            if (!isDrawable(element)) continue;
            element.generatePath();
            // RectF.intersect also changes the rect it is called on to the overlap when they meet,
            // so the bounds are not read again after this test.
            if (element.getBounds().intersect(rectF)) {
                svgElements.add(element.cloneElement());
            }
        }
        return svgElements;
    }

    @Override
    public void unapplyMatrix(SvgElement svgElement) {
        Log.d("SvgLayer", "unapplyMatrix() called with: svgElement = [" + svgElement + "]");
        svgElement.scale(inverseScale);
        svgElement.translate(inverseTranslateX, inverseTranslateY, false);
    }

    @Override
    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    @Override
    public void bringToFront(String id) {
        SvgElement svgElement = null;

        for (SvgElement ele : svgImage.getElements()) {
            if (ele.getUniqueId().equals(id)) {
                svgElement = ele;
                break;
            }
        }

        if (svgElement != null) {
            removeSvg(id);
            addSvg(svgElement);
        }

        pageControl.hideSelectContextMenu();
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void setModelCallback(ModelCallback callback) {
        this.modelCallback = callback;
    }

    @Override
    public void idMap(String tempId, String newId) {
        removeSvg(tempId, true);
    }

    @Override
    public void onSignatureSaved(String signatureName) {
        for (SvgElement svgElement : svgImage.getElements()) {
            if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.Signature) {
                SvgSignatureElement signatureElement = (SvgSignatureElement) svgElement;
                if (FilenameUtils.getName(signatureName).equals(signatureElement.getHref())) {
                    signatureElement.setCacheLargeResourceForRedraw(false);
                    signatureElement.setLocalLink(signatureName);
                }
            }
        }
        invalidate();
    }

    @Override
    public SvgElement getElementById(String uid) {
        for (SvgElement svgElement : svgImage.getElements()) {
            if (uid.equals(svgElement.getUniqueId())) {
                SvgElement copy = svgElement.cloneElement();
                copy.generatePath();
                Log.i("brad", "getElementById: original svg tag = " + copy.tagGenerate());
                Log.i(
                        "brad",
                        "getElementById: scale = {}, tx = {}, ty = {}",
                        scale,
                        translateX,
                        translateY);
                copy.scale(scale);
                copy.translate(translateX, translateY, false);
                return copy;
            }
        }
        return null;
    }

    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        Log.d("SvgLayer", "onDisplayMatrixChanged() called with: displayMatrix = [" + matrix + "]");
        displayMatrix = matrix;
        float[] values = getMatrixValues(displayMatrix);

        // Only the x scale is read, so elements are scaled by one factor on both axes.
        scale = values[Matrix.MSCALE_X];
        AnnotationDataMgr.getInstance().setScale(scale);
        translateX = values[Matrix.MTRANS_X];
        translateY = values[Matrix.MTRANS_Y];

        // Calculate the inverse matrix values to convert back to original coordinates
        Matrix invertMatrix = new Matrix();
        if (displayMatrix != null) {
            displayMatrix.invert(invertMatrix);
            float[] inverseValues = getMatrixValues(invertMatrix);

            inverseScale = inverseValues[Matrix.MSCALE_X];
            inverseTranslateX = inverseValues[Matrix.MTRANS_X];
            inverseTranslateY = inverseValues[Matrix.MTRANS_Y];
        }
        invalidate();
    }

    /**
     * Overwrites the element that equals svgElement in its slot; if none is found nothing happens
     * and no redraw is requested.
     */
    private void replaceElement(SvgElement svgElement) {
        int pos = svgImage.getElements().indexOf(svgElement);
        if (pos != -1) {
            svgImage.getElements().set(pos, svgElement);
            invalidate();
        }
    }

    @Override
    public void undo(int undoType, SvgElement undoElement) {
        switch (undoType) {
            case 0:
                removeSvg(undoElement.getUniqueId());
                break;
            case 1:
                addSvg(undoElement.cloneElement());
                break;
            case 2:
                replaceElement(undoElement);
                break;
            case 3:
                hideSvg(undoElement.getUniqueId(), false);
                break;
            case 4:
                hideSvg(undoElement.getUniqueId(), true);
                break;
        }
    }

    /**
     * List entries support remove, hide and show. Codes 0 and 2 are logged and ignored.
     */
    @Override
    public void undo(int undoType, List<SvgElement> undoElements) {
        switch (undoType) {
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / UPDATE");
                break;
            case 1:
                for (SvgElement element : undoElements) {
                    addSvg(element.cloneElement());
                }
                break;
            case 3:
                hideSvgElements(undoElements, false);
                break;
            case 4:
                hideSvgElements(undoElements, true);
                break;
        }
    }

    @Override
    public void redo(int redoType, SvgElement redoElement) {
        switch (redoType) {
            case 0:
                addSvg(redoElement.cloneElement());
                break;
            case 1:
                removeSvg(redoElement.getUniqueId());
                break;
            case 2:
                replaceElement(redoElement);
                break;
            case 3:
                hideSvg(redoElement.getUniqueId(), true);
                break;
            case 4:
                hideSvg(redoElement.getUniqueId(), false);
                break;
        }
    }

    @Override
    public void redo(int redoType, List<SvgElement> redoElements) {
        switch (redoType) {
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / UPDATE");
                break;
            case 1:
                for (SvgElement element : redoElements) {
                    removeSvg(element.getUniqueId());
                }
                break;
            case 3:
                hideSvgElements(redoElements, true);
                break;
            case 4:
                hideSvgElements(redoElements, false);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MediaPlayerHelper.getInstance(context).cleanUp();
        sensorManager.unregisterListener(this);
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public boolean isAllElementSigned() {
        if (svgImage.getElements() == null || svgImage.getElements().size() == 0) return false;
        boolean hasSignElements = false;
        for (SvgElement element : svgImage.getElements()) {
            if (SignUtils.isSignElement(element.getElementType())) {
                hasSignElements = true;
                break;
            }
        }
        if (!hasSignElements) return false;
        for (SvgElement element : svgImage.getElements()) {
            if (SignUtils.isSignElement(element.getElementType())) {
                if (AnnotationDataMgr.getInstance().getSignStage() == 1) return true;
                if (!element.isLocalSigned()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void loadResourceForElement(String uid, final Interactor.Callback<String> callback) {
        SvgElement finalElement = null;
        for (SvgElement svgElement : svgImage.getElements()) {
            if (uid.equals(svgElement.getUniqueId())) {
                finalElement = svgElement;
            }
        }
        if (finalElement != null) {
            SvgElement finalElement1 = finalElement;
            finalElement1.setModelCallback(modelCallback);
            finalElement1.loadResources(
                    new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            invalidate();
                            if (callback != null) {
                                if (finalElement1 instanceof SvgImageElement) {
                                    callback.onCompleted(
                                            ((SvgImageElement) finalElement1).getLocalLink());
                                } else {
                                    callback.onCompleted(null);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(
                                    "SvgLayer",
                                    "onError() called with: errorCode = {}, message = {}",
                                    errorCode,
                                    message);
                            if (callback != null) {
                                callback.onError(errorCode, message);
                            }
                        }
                    });
        }
    }

    /**
     * The action bar button is only updated in sign stages 1, 2 and 4, and its state comes from
     * selectCallback rather than from this layer's own check.
     */
    private void updateSignButton() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 1
                || AnnotationDataMgr.getInstance().getSignStage() == 2
                || AnnotationDataMgr.getInstance().getSignStage() == 4) {
            pageControl.showActionBarRightButton(selectCallback.isAllElementSigned());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered with the UI delay rate and removed in onDetachedFromWindow.
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        MediaPlayerHelper mediaPlayerHelper = MediaPlayerHelper.getInstance(context);

        // Routing is left alone while a headset is plugged in or a meeting is in progress.
        if (mediaPlayerHelper.isHeadSetIn()) return;

        if (pageControl != null && pageControl.isMeetInProgress()) return;

        float distance = event.values[0];
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:
                // A reading of exactly 0 moves playing audio to the earpiece, with nothing changed
                // when no audio is playing; any other reading moves it back to the speaker.
                if (distance == 0.0) {
                    if (MediaPlayerHelper.getInstance(context).isPlaying()) {
                        mediaPlayerHelper.chaneToEarpiece();
                    }
                } else {
                    mediaPlayerHelper.changeToSpeaker();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
