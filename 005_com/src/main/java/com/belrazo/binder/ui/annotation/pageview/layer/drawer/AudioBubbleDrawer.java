/*
 * Places, selects and drags an audio or text bubble on the page. A press inside the current
 * element selects it and starts a drag that follows later moves. A release with nothing selected
 * asks the select callback for an element at that point. When no element is current, or the
 * release falls outside an unselected one, the release asks the page control to create a bubble
 * styled from the text settings. updateBubble then builds or rebuilds the element, anchoring its
 * image at the last press point recorded by onTouchEvent.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.util.Log;

public class AudioBubbleDrawer extends DrawerBase<SvgAudioBubbleElement> {
    /**
     * Last press position; updateBubble passes it to updateImagePath as the image anchor.
     */
    private PointF downPoint = new PointF();
    /**
     * x stays -1 until a press lands inside the element, which keeps ACTION_MOVE from dragging
     * with no start point.
     */
    private PointF lastPoint = new PointF(-1, -1);
    private PointF upPoint = new PointF();
    /**
     * Set by a press inside the element or by drawSelectedSvgElement, cleared by a press outside
     * it.
     */
    private boolean selected = false;

    @Override
    public void drawSelectedSvgElement(SvgElement pElement) {
        super.drawSelectedSvgElement(pElement);
        selected = true;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mapPoint(downPoint, event);
                if ((mSvgElement != null) && mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                    mSvgElement.setCacheLargeResourceForRedraw(true);
                    selected = true;
                    mTouchResult.mIsShowSelectContextMenu = true;
                    drawRequired();
                    // Recording the press here makes the first move translate by the finger's
                    // offset from this point.
                    mapPoint(lastPoint, event);
                } else {
                    selected = false;
                    mTouchResult.mIsShowSelectContextMenu = false;
                }

                break;
            }
            case MotionEvent.ACTION_UP: {

                if (mSvgElement != null && !mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                    mDrawCallback.onDrawFinished();
                }

                // With nothing selected, a valid release lets the select callback pick an element
                // under the finger.
                if (isPointValid(event) && selected == false) {
                    upPoint.x = event.getX();
                    upPoint.y = event.getY();
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());
                }


                // && binds tighter than ||, so a bubble is created when there is no current
                // element, or when the release is outside it and nothing is selected.
                if (mSvgElement == null || !mSvgElement.getBounds().contains(event.getX(), event.getY()) && selected == false) {

                    BubbleTagData bubbleTagData = new BubbleTagData(true);

                    // Without text settings, a default style is stored on the drawer and kept for
                    // later bubbles: black font, no outline, size 50.
                    if (this.mTextTagData == null) {
                        this.mTextTagData = new TextTagData();
                        this.mTextTagData.mFontColor = Color.BLACK;
                        this.mTextTagData.mOutlineColor = null;
                        this.mTextTagData.mFontSize = 50;
                    }

                    if (mTextTagData != null) {
                        bubbleTagData.mFontName = mTextTagData.mFontName;
                        bubbleTagData.mAlign = "center";
                        bubbleTagData.mIsFontBold = mTextTagData.mIsFontBold;
                        bubbleTagData.mIsFontItalic = mTextTagData.mIsFontItalic;
                        bubbleTagData.mOutlineColor = mTextTagData.mOutlineColor;
                        bubbleTagData.mStrokeWidth = mTextTagData.mStrokeWidth;
                        bubbleTagData.mFontColor = mTextTagData.mFontColor;
                        bubbleTagData.mFontSize = mTextTagData.mFontSize;
                    }

                    mPageControl.createAudioBubble(bubbleTagData);

                }
                if (mSvgElement != null) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                }

                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Dragging needs a selection, exactly one pointer and a recorded start; each step
                // moves by the delta since the last event, e.g. last (100,200) to (110,195)
                // translates by (10,-5), and hides the context menu.
                if (selected && event.getPointerCount() == 1 && lastPoint.x != -1) {
                    mSvgElement.translateWithLimit(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                    mapPoint(lastPoint, event);
                    mTouchResult.mIsShowSelectContextMenu = false;
                    drawRequired();
                }
                break;
        }

        return mTouchResult;
    }

    @Override
    public void draw(Canvas pCanvas) {
        if (mSvgElement != null) {
            mSvgElement.drawSelected(pCanvas);
        }
    }

    @Override
    public boolean isSupportGestureDetect() {
        // Gestures are offered only while an element exists, because scaleTo and rotate act on it
        // directly.
        return (mSvgElement != null);
    }

    @Override
    public boolean scaleTo(float pScale, float pDisX, float pDisY, float pMinScaleFactor) {
        mSvgElement.setScale(pScale);
        return true;
    }

    @Override
    public boolean rotate(int pDegree) {
        // The gesture degree is subtracted: rotation 30 with pDegree 10 becomes 20.
        mSvgElement.setRotation(mSvgElement.getRotation() - pDegree);
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * First use builds the element with a fresh ID, the drawer's style and a (0,0) center; for an
     * existing element, a changed resource index or flip gets a new ID and the old element is
     * erased by its unique ID, while other changes keep the ID.
     */
    public void updateBubble(BubbleTagData pBubbleTagData,
                             String pAbsolutePath,
                             int pWidth,
                             int pHeight) {
        Log.d("AudioBubbleDrawer", "updateBubble() called with: bubbleTagData = [" + pBubbleTagData + "], " +
                "backgroundFileName = [" + pAbsolutePath + "], " +
                "width = [" + pWidth + "], height = [" + pHeight + "]");

        if (mSvgElement == null) {
            mSvgElement = new SvgAudioBubbleElement();
            pBubbleTagData.genNewID();
            mSvgElement.setId(pBubbleTagData.mId);
            initSvgElement(mSvgElement);
            mSvgElement.setCenterPt(new PointF(0, 0));
        } else {
            final BubbleTagData preData = mSvgElement.getBubbleTagData();

            if (preData.mResIndex != pBubbleTagData.mResIndex ||
                    preData.mIsFlip != pBubbleTagData.mIsFlip) {
                pBubbleTagData.genNewID();

                mSelectCallback.eraseElementById(mSvgElement.getUniqueId());
                mSvgElement.setId(pBubbleTagData.mId);

            }
        }
        mSvgElement.updateImagePath(pAbsolutePath, downPoint, pWidth, pHeight);

        SvgImageElement imgElement = (SvgImageElement) mSvgElement.findElementByClass(SvgImageElement.class);
        // Text is centered on the image: an image at (10,20) sized 200x100 gives center (110,70).
        PointF page_center = new PointF(imgElement.getX() +
                imgElement.getWidth() / 2,
                imgElement.getY() + imgElement.getHeight() / 2);
        // Bubbles lay out text in the image width less 40; plain text (neither bubble nor voice)
        // passes 0,0 sizes, and a voice-only bubble gets no text update.
        if (pBubbleTagData.mIsBubble) {
            mSvgElement.updateTextString(pBubbleTagData, page_center, pWidth - 40, pHeight);
        }
        if (!pBubbleTagData.mIsBubble && !pBubbleTagData.mIsVoice) {
            mSvgElement.updateTextString(pBubbleTagData, page_center, 0, 0);
        }

        mSvgElement.updateAudioPath(pBubbleTagData.mVoicePath);
    }


}
