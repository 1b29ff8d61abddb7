/*
 * Turns touches on a page into placing, selecting, moving, resizing and filling in sign fields
 * (signature, initials, date, text, checkbox), keeping one selected element in mSvgElement.
 * onTouchEvent reads the sign stage from AnnotationDataMgr on every event. Stage 1 and the editing
 * stage go to handleSignTouch, which drags the element or its handles, and stage 2 goes to
 * handleStageTwoTouch, which fills fields in on tap. Both lead to applyFieldAction, which fills a
 * field from a stored signature or initials image, date selection, the text editor or a checkbox
 * toggle, then refreshes the action bar's right button. addSignField builds a new field of the
 * current mSignFieldType, and draw paints it with a scale-dependent weight.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgSignCheckboxElement;
import com.am.svg.SvgSignDateElement;
import com.am.svg.SvgSignInitialsElement;
import com.am.svg.SvgSignSignatureElement;
import com.am.svg.SvgSignTextElement;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.control.DateSelectCallback;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class SignDrawer extends DrawerBase {
    private static final String TAG = "SignDrawer";

    public static float SIGN_WIDTH = 16.6f;
    public static float SIGN_HEIGHT = 7.18f;

    public final static float DEFAULTFONTSIZE = 13f;
    public final static float SIGNATURE_TEXT_SIZE_PERCENT = 0.56f;
    public final static float SIGNATURE_DATE_BASE_SIZE = 16.f;

    /**
     * An x of -1 means no down point has been recorded yet; ACTION_MOVE does not drag until one
     * has been stored.
     */
    private PointF touchDownPoint = new PointF(-1, -1);
    private PointF selectPoint = new PointF();
    private boolean isDragging = false;
    private boolean isHandleDragging = false;
    /**
     * Set once a drag passes the 10-pixel threshold, so later moves keep dragging even after the
     * finger leaves the element's path; cleared on every ACTION_UP.
     */
    private boolean hasMoved = false;
    /**
     * Wall-clock time of the last ACTION_DOWN; ACTION_UP treats an up within 200 ms of it as a
     * quick tap.
     */
    long touchDownTime = 0;

    // Element types: 60 signature, 70 initials, 80 date, 90 text, 100 checkbox
    private TouchResult handleSignTouch(MotionEvent event) {
        // Only this flag is cleared per event; the other flags in the shared mTouchResult keep
        // their previous values unless set below.
        mTouchResult.mIsHandled = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchDownTime = System.currentTimeMillis();
            hasMoved = false;
            if (mSvgElement != null) {
                // Handles are tested before the body, so a touch on a handle that overlaps the
                // element resizes rather than moves it.
                if (mSvgElement.testPointInHandles(new PointF(event.getX(), event.getY()))) {
                    isHandleDragging = true;
                    isDragging = false;
                    mTouchResult.mIsHandled = true;
                } else if (mSvgElement.testPointInPath(event.getX(), event.getY())) {
                    mSvgElement.setCacheLargeResourceForRedraw(true);
                    isDragging = true;
                    isHandleDragging = false;
                    mTouchResult.mIsShowSelectContextMenu = true;
                    drawRequired();
                    mapPoint(touchDownPoint, event);
                    mTouchResult.mIsHandled = true;
                } else {
                    // Touch is outside the selected element, try to select another one
                    mTouchResult.mIsHandled = true;
                    // do not select another element while a text field is being edited
                    boolean selected = false;
                    // While a text field is being edited in the editing stage, a touch elsewhere
                    // never switches the selection.
                    if (!(isEditingMode() && mSvgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT)) {
                        selected = mSelectCallback.selectElementByXY(event.getX(), event.getY());
                    }
                    if (selected) {
                        mTouchResult.mIsHandled = true;
                        isDragging = true;
                        isHandleDragging = false;
                        mTouchResult.mIsShowSelectContextMenu = true;
                        mapPoint(touchDownPoint, event);
                        drawRequired();
                    } else {
                        // Nothing new was selected: dragging stays armed, but ACTION_MOVE only
                        // moves the element if the finger is inside its path or it has already
                        // moved.
                        isDragging = true;
                        // For a text field while the movable layer is visible, dragging is turned
                        // off and no context menu is shown.
                        if (mSvgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT &&
                                mDrawCallback.isMovableLayerVisible()) {
                            isDragging = false;
                            mTouchResult.mIsShowSelectContextMenu = false;
                        }
                        mapPoint(touchDownPoint, event);
                    }
                }
            } else {
                isDragging = false;
                isHandleDragging = false;
                mTouchResult.mIsShowSelectContextMenu = false;
                // selectElementByXY may set mSvgElement, which is why it is checked again right
                // after.
                mSelectCallback.selectElementByXY(event.getX(), event.getY());
                if (mSvgElement != null) {
                    mTouchResult.mIsHandled = true;
                    isDragging = true;
                    isHandleDragging = false;
                    mTouchResult.mIsShowSelectContextMenu = true;
                    mapPoint(touchDownPoint, event);
                    // In the editing stage a newly selected text field goes straight to its edit
                    // action.
                    if (isEditingMode() && mSvgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT) {
                        applyFieldAction(false);
                    }
                    drawRequired();
                } else {
                    mTouchResult.mIsHandled = false;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isDragging) {
                // Moves count only with one pointer and beyond 10 pixels on either axis. Example:
                // down at (100,100), a move to (105,108) does nothing; a move to (112,100)
                // translates by (12,0) and re-bases touchDownPoint to (112,100), so each later
                // move translates by its own step, not the total.
                if (event.getPointerCount() == 1 && touchDownPoint.x != -1 && mSvgElement != null
                        && ((Math.abs(event.getX() - touchDownPoint.x) > 10)
                                || (Math.abs(event.getY() - touchDownPoint.y) > 10))
                        && (mSvgElement.testPointInPath(event.getX(), event.getY()) || hasMoved)) {
                    hasMoved = true;
                    mSvgElement.translateWithLimit(event.getX() - touchDownPoint.x, event.getY() - touchDownPoint.y);
                    mapPoint(touchDownPoint, event);
                    mTouchResult.mIsShowSelectContextMenu = false;
                    // Keeps the on-screen text editor aligned with the moved text field.
                    if (isEditingMode() && mSvgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT) {
                        mMovableCallback.refreshEditText();
                    }
                    drawRequired();
                } else {
                    mTouchResult.mIsShowSelectContextMenu = false;
                }
            }
            // Handle drags pass the absolute touch position, not a delta, and skip points that
            // isPointValid rejects.
            if (mSvgElement != null && isHandleDragging && isPointValid(event)) {
                mSvgElement.moveHandle(event.getX(), event.getY());
                mTouchResult.mIsShowSelectContextMenu = false;
                if (isEditingMode()) {
                    mMovableCallback.refreshEditText();
                }
                drawRequired();
            }
            break;
        case MotionEvent.ACTION_UP:
            // Ending a handle drag only requests a reset and the context menu; none of the tap or
            // selection logic runs.
            if (isHandleDragging) {
                isHandleDragging = false;
                mTouchResult.misReset = true;
                mTouchResult.mIsShowSelectContextMenu = true;
            } else {
                float x = event.getX();
                float y = event.getY();
                long timeInterval = System.currentTimeMillis() - touchDownTime;

                // decide if the up point is inside the selected element or not
                if (mSvgElement == null || mSvgElement.getBounds().contains(x, y) || hasMoved) {
                    // show IME when touch is inside of field
                    if (isEditingMode() && mSvgElement != null && mSvgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT) {
                        mMovableCallback.selectPosition(event);
                        mMovableCallback.showSoftInput();
                    }
                } else {
                    // A tap outside the element, with the up within 200 ms of the down, finishes
                    // drawing; a slower press outside does not.
                    if (timeInterval <= 200) {
                        mDrawCallback.onDrawFinished();
                    }
                }

                // Only touches that never armed a drag reselect at the up point.
                if (isPointValid(event) && !isDragging) {
                    selectPoint.x = x;
                    selectPoint.y = event.getY();
                    mSelectCallback.selectElementByXY(x, event.getY());
                }

                if (mSvgElement != null) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                    mTouchResult.misReset = true;
                }
                // In the editing stage a quick tap inside a date field starts date selection
                // through applyFieldAction.
                if (mSvgElement != null && mSvgElement.getBounds().contains(x, y)) {
                    if (isEditingMode() && mSvgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE && timeInterval <= 200) {
                        applyFieldAction(false);
                    }
                }
            }
            hasMoved = false;
            break;
        default:
            break;
        }
        return mTouchResult;
    }

    private TouchResult handleStageTwoTouch(MotionEvent event) {
        // Every event is reported as handled, but only ACTION_UP acts.
        mTouchResult.mIsHandled = true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mSvgElement != null && mSvgElement.containsPoint(new PointF(event.getX(), event.getY()))) {
                // Checkbox and date fields act on every tap, so they can be toggled or re-dated;
                // other fields act only while not yet locally signed.
                if (mSvgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX
                        || mSvgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE) {
                    applyFieldAction(true);
                } else if (!mSvgElement.isLocalSigned()) {
                    applyFieldAction(true);
                }
            }else if (mSelectCallback.selectElementByXY(event.getX(), event.getY()) && mSvgElement != null) {
                applyFieldAction(true);
            } else {
                // Touching an empty area finishes drawing
                mDrawCallback.onDrawFinished();
            }
        }
        return mTouchResult;
    }

    /**
     * apply is true only when called from handleStageTwoTouch; then a filled signature, initials,
     * date or checkbox field also finishes drawing and is redrawn, while with false only its
     * content is set.
     */
    private void applyFieldAction(boolean apply) {
        switch (mSvgElement.getElementType()) {
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE:
            // With a stored signature image the field links it locally and uses the server form of
            // its file name as href; with none, signature editing opens instead and the field
            // stays unfilled.
            String resPath = mPageControl.getSignaturePath();
            if (!TextUtils.isEmpty(resPath)) {
                ((SvgSignSignatureElement) mSvgElement).setLocalLink(resPath);
                ((SvgSignSignatureElement) mSvgElement).setHref(SignUtils.getNameForServer(FilenameUtils.getName(resPath)));
                if (apply) {
                    mSvgElement.setCacheLargeResourceForRedraw(true);
                    mDrawCallback.onDrawFinished();
                    drawRequired();
                }
            } else {
                mPageControl.editSignature();
            }
            break;
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS:
            String initial_path = mPageControl.getInitialsPath();
            if (!TextUtils.isEmpty(initial_path)) {
                ((SvgSignInitialsElement) mSvgElement).setLocalLink(initial_path);
                ((SvgSignInitialsElement) mSvgElement).setHref(SignUtils.getNameForServer(FilenameUtils.getName(initial_path)));
                if (apply) {
                    mSvgElement.setCacheLargeResourceForRedraw(true);
                    mDrawCallback.onDrawFinished();
                    drawRequired();
                }
            } else {
                mPageControl.editInitials();
            }
            break;
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE:
            // Date selection answers through this callback, so the field is updated there; the
            // current contents are passed in as the starting value.
            mPageControl.selectDate(new DateSelectCallback() {
                @Override
                public void onDateSelected(String dateText) {
                    // The selection may have been cleared before the callback runs, hence the null
                    // check.
                    if (mSvgElement != null) {
                        ((SvgSignDateElement) mSvgElement).setContents(dateText);
                        ((SvgSignDateElement) mSvgElement).initPaint();
                        if (isEditingMode()) {
                            // update paint and route
                            mSvgElement.generateSvgSignElement();
                            mSvgElement.generatePath();
                            drawRequired();
                            mDrawCallback.invalidateDrawLayer();
                        }
                    }

                    if (apply) {
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                    // Repeated inside the callback so the button reflects the field after the date
                    // is set, whenever the callback runs.
                    mPageControl.showActionBarRightButton(mSelectCallback.isAllElementSigned());
                }

            }, ((SvgSignDateElement) mSvgElement).getContents());
            break;
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT:
            mDrawCallback.editSelectedElement();
            break;
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX:
            // The checked state flips here in the editing stage; the apply branch below flips it
            // on stage-two taps.
            if (isEditingMode()) {
                ((SvgSignCheckboxElement) mSvgElement).setChecked(!((SvgSignCheckboxElement) mSvgElement).isChecked());
            }

            if (apply) {
                ((SvgSignCheckboxElement) mSvgElement).setChecked(!((SvgSignCheckboxElement) mSvgElement).isChecked());
                mDrawCallback.onDrawFinished();
                drawRequired();
            }
            break;
        }
        // Runs for every field type so the right button tracks whether all elements are signed.
        mPageControl.showActionBarRightButton(mSelectCallback.isAllElementSigned());
    }


    /**
     * The editing stage is sign stage 4; stages 1 and 4 share handleSignTouch.
     */
    private boolean isEditingMode() {
        return AnnotationDataMgr.getInstance().getSignStage() == 4;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // Any other stage returns null, so callers must handle a null result.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1
                || isEditingMode()) {
            return handleSignTouch(event);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return handleStageTwoTouch(event);
        }
        return null;
    }

    /**
     * Casts to a signature element, so the selected field must be one; here the href is the bare
     * file name, not passed through SignUtils.getNameForServer.
     */
    public void setResourcePath(String path) {
        ((SvgSignSignatureElement) mSvgElement).setLocalLink(path);
        ((SvgSignSignatureElement) mSvgElement).setHref(FilenameUtils.getName(path));
        mSvgElement.setCacheLargeResourceForRedraw(true);
    }

    @Override
    public void addSignField(float x, float y, float width, float height) {
        // A field whose origin point is off the page is not created.
        if (!isPointValid(x, y)) {
            Log.i(TAG, "addSignField point is out of page");
            return;
        }

        switch (mSignFieldType) {
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE:
            mSvgElement = new SvgSignSignatureElement();
            break;
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS:
            mSvgElement = new SvgSignInitialsElement();
            break;
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE:
            mSvgElement = new SvgSignDateElement();
            break;
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT:
            mSvgElement = new SvgSignTextElement();
            break;
        case Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX:
            mSvgElement = new SvgSignCheckboxElement();
            break;
        default:
            Log.e(TAG, "addSignField: unknown fieldType: {}", mSignFieldType);
            break;
        }

        // Image-based fields take position and size here; the checkbox gets a square of side
        // height, with width/height stored as aspect_ratio. Example: width 40, height 20 gives
        // width 20 and aspect_ratio "2.0".
        if (mSvgElement instanceof SvgImageElement) {
            ((SvgImageElement) mSvgElement).setX(x);
            ((SvgImageElement) mSvgElement).setY(y);
            if (mSignFieldType == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX) {
                ((SvgImageElement) mSvgElement).setWidth(height);
                HashMap<String, String> bind = new HashMap<>();
                float ratio = width / height;
                bind.put("aspect_ratio", "" + ratio);
                ((SvgImageElement) mSvgElement).setOtherAttributes(bind);
            } else {
                ((SvgImageElement) mSvgElement).setWidth(width);
            }
            ((SvgImageElement) mSvgElement).setHeight(height);
            ((SvgImageElement) mSvgElement).adjustSizeToMakeItInScope();
        }
        // Text-area fields take the full box and a weight of three quarters of the height, for
        // example height 20 gives 15.
        if (mSvgElement instanceof SVGTextareaElement) {
            ((SVGTextareaElement) mSvgElement).setX(x);
            ((SVGTextareaElement) mSvgElement).setY(y);
            ((SVGTextareaElement) mSvgElement).setWidth(width);
            ((SVGTextareaElement) mSvgElement).setHeight(height);
            float weight = height * 3 / 4;
            ((SVGTextareaElement) mSvgElement).setWeight(weight);
            ((SVGTextareaElement) mSvgElement).adjustSizeToMakeItInScope();
            mSvgElement.setStrokeWidth(0);
        }

        if (mSvgElement.getElementType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX) {
            ((SvgSignCheckboxElement) mSvgElement).setChecked(false);
        }

        // In the editing stage a new field is filled in at once, for example with the stored
        // signature or by starting date selection.
        if (isEditingMode()) {
            applyFieldAction(false);
        }
        if (mSvgElement != null) {
            // The sign element is generated before the path, and its weight follows the same
            // three-quarter-height rule.
            mSvgElement.generateSvgSignElement();
            if (mSvgElement.getSvgSignElement() != null) {
                mSvgElement.getSvgSignElement().setWeight(height * 3 / 4);
            }
            mSvgElement.generatePath();
            drawRequired();
            mDrawCallback.invalidateDrawLayer();
        }
        // The context menu is skipped only for a text field in the editing stage.
        if (!isEditingMode() || mSvgElement.getElementType() != Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT) {
            mPageControl.showSelectContextMenu(mSvgElement.getBounds(),
                    mSvgElement.getShapeDrawStyle(),
                    false);
        }
        mPageControl.showActionBarRightButton(mSelectCallback.isAllElementSigned());
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            if (mSvgElement.getSvgSignElement() != null) {
                // The weight is reset from DEFAULTFONTSIZE and the current scale on each draw,
                // e.g. scale 2 gives 26, replacing the height-based weight set in addSignField.
                mSvgElement.getSvgSignElement().setWeight(DEFAULTFONTSIZE * mDrawCallback.getScale());
            }
            mSvgElement.drawSelected(canvas);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isSupportGestureDetect() {
        // Gesture detection stays on only while no element is selected.
        return mSvgElement != null ? false : true;
    }

    @Override
    public boolean isPointValidForElement(MotionEvent event) {
        // With a selection, only touches during a handle drag or after a body drag count as valid
        // for the element.
        return mSvgElement != null ? (isHandleDragging || hasMoved) : false;
    }
}
