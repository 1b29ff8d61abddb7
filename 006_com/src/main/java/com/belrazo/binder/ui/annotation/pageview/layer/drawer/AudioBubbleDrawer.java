/*
 * Places and edits an audio or text bubble element on the page. A press on the current bubble
 * enters move mode, and single-finger moves drag it by the distance from the last point. A release
 * outside the bubble finishes it and tries to select whatever is under the point. When no bubble
 * is held, or the release misses it outside select mode, the release asks the page control to
 * create a new bubble styled from the text tag data. updateBubble then builds or refreshes the
 * element from bubble data, an image path and a size, and places the text at the image's center.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;

public class AudioBubbleDrawer extends DrawerBase<SvgAudioBubbleElement> {


    private static final String TAG = "AudioBubbleDrawer";
    /**
     * Position of the latest press, recorded on every ACTION_DOWN and passed by updateBubble to
     * updateImagePath as the anchor.
     */
    private PointF mLastClick = new PointF();

    /**
     * Last drag point; the initial -1,-1 makes moves do nothing until the first press lands on the
     * bubble.
     */
    private PointF mPoint1 = new PointF(-1, -1);
    private PointF mLastClickPoint = new PointF();

    /**
     * True while the current bubble can be dragged; cleared by a press that misses it.
     */
    private boolean mIsSelectMode = false;

    /**
     * Selecting an existing element puts the drawer straight into move mode, so the next drag
     * moves it.
     */
    @Override
    public void drawSelectedSvgElement(SvgElement svgElement) {
        super.drawSelectedSvgElement(svgElement);
        mIsSelectMode = true;
    }


    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mapPoint(mLastClick, event);
                if (mSvgElement != null && mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                    mSvgElement.setCacheLargeResourceForRedraw(true);
                    mIsSelectMode = true;
                    mTouchResult.mIsShowSelectContextMenu = true;
                    drawRequired();
                    // Seed the drag origin so the first move translates by the distance from this
                    // press.
                    mapPoint(mPoint1, event);
                }else{
                    mIsSelectMode = false;
                    mTouchResult.mIsShowSelectContextMenu = false;
                }


                break;
            case MotionEvent.ACTION_UP:

                // A release outside the current bubble reports it finished before any select or
                // create step runs.
                if (mSvgElement != null && !mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                    mDrawCallback.onDrawFinished();
                }

                if (isPointValid(event) && !mIsSelectMode) {
                    mLastClickPoint.x = event.getX();
                    mLastClickPoint.y = event.getY();
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());
                }

                // Example: with no current bubble any release creates one; with a bubble, only a
                // release outside it while not in select mode does.
                if (mSvgElement == null || (!mSvgElement.getBounds().contains(event.getX(), event.getY()) && !mIsSelectMode)) {


                    BubbleTagData data = new BubbleTagData(true);

                    // Without text styling, defaults are black size-50 text with no outline; this
                    // object is kept and reused on later releases.
                    if(mTextTagData==null){
                        mTextTagData = new TextTagData();
                        mTextTagData.mFontColor = Color.BLACK;
                        mTextTagData.mOutlineColor = null;
                        mTextTagData.mFontSize = 50;
                    }

                    if(mTextTagData!=null){
                        data.mFontName=mTextTagData.mFontName;
                        // Alignment is always centered, whatever the text tag data holds.
                        data.mAlign="center";
                        data.mIsFontBold=mTextTagData.mIsFontBold;
                        data.mIsFontItalic=mTextTagData.mIsFontItalic;
                        data.mOutlineColor=mTextTagData.mOutlineColor;
                        data.mStrokeWidth=mTextTagData.mStrokeWidth;

                        data.mFontColor=mTextTagData.mFontColor;
                        data.mFontSize=mTextTagData.mFontSize;
                    }
                    // The element is not built here; updateBubble is the method in this class that
                    // builds it.
                    mPageControl.createAudioBubble(data);

                }

                if (mSvgElement != null) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Only single-finger moves drag the bubble.
                if (mIsSelectMode && event.getPointerCount() == 1) {
                    if (mPoint1.x == -1)
                        return mTouchResult;
                    // Translate by the delta since the last point, then advance the point; e.g.
                    // last (100,100) and now (110,95) moves the bubble by (10,-5).
                    mSvgElement.translate(event.getX() - mPoint1.x, event.getY() - mPoint1.y);
                    mapPoint(mPoint1, event);
                    // Hide the context menu while dragging; a later press on the bubble or a
                    // release shows it again.
                    mTouchResult.mIsShowSelectContextMenu = false;
                    drawRequired();
                }
                break;
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        // Paints the selected form of the bubble rather than DrawerBase's plain draw.
        if (mSvgElement != null)
            mSvgElement.drawSelected(canvas);
    }

    @Override
    public boolean isSupportGestureDetect() {
        if (mSvgElement != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean scaleTo(float lastFactor, float focusX, float focusY, float currentFactor) {
        // lastFactor becomes the absolute scale; currentFactor and the focus point do not affect
        // it; a current bubble is required.
        mSvgElement.setScale(lastFactor);
        return true;
    }

    @Override
    public boolean rotate(int rotation) {
        // The incoming rotation is subtracted, e.g. a stored 30 with rotation 10 gives 20.
        mSvgElement.setRotation(mSvgElement.getRotation()-rotation);
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * Builds the bubble on the first call, otherwise updates it in place; then sets the image,
     * text and audio from data.
     */
    public void updateBubble(BubbleTagData data, String path, int width, int height) {
        Log.d(TAG, "updateBubble() called with: bubbleTagData = [" + data + "], backgroundFileName = [" + path + "], width = [" + width + "], height = [" + height + "]");
        // First call: the new element gets a fresh id from data, the drawer's stroke, fill and
        // font settings, and a center at the origin.
        if (mSvgElement == null) {
            mSvgElement = new SvgAudioBubbleElement();
            data.genNewID();
            mSvgElement.setId(data.mId);
            initSvgElement(mSvgElement);
            mSvgElement.setCenterPt(new PointF(0, 0));
        } else {
            // A change in any field other than resource index or flip keeps the current id.
            BubbleTagData oldData=mSvgElement.getBubbleTagData();
            // Shape changed: erase the old element and continue under a new id
            if((oldData.mResIndex!=data.mResIndex||oldData.mIsFlip!=data.mIsFlip)){
                data.genNewID();
                // The old unique id is read before setId, so the erase targets the element under
                // its previous id.
                mSelectCallback.eraseElementById(mSvgElement.getUniqueId());
                mSvgElement.setId(data.mId);
            }
        }

        // The image is laid out from the last press point and the given width and height.
        mSvgElement.updateImagePath(path,mLastClick, width, height);

        // The text center comes from the inner image's box; e.g. x 10, y 20, size 200x100 gives
        // (110,70). An image child must exist.
        SvgImageElement imageElement = (SvgImageElement) mSvgElement.findElementByClass(SvgImageElement.class);
        PointF centerPt = new PointF(imageElement.getX()+ imageElement.getWidth()/2.0f,imageElement.getY()+ imageElement.getHeight()/2.0f);

        if (data.mIsBubble) {
            // Bubble text gets 40 less width than the image, e.g. 300 becomes 260.
            mSvgElement.updateTextString(data, centerPt, width - 40, height);
        }

        if(!data.mIsBubble&&!data.mIsVoice){
            // Neither bubble nor voice: text is still placed, but with zero width and height.
            mSvgElement.updateTextString(data, centerPt, 0,0);
        }

        // The audio path is set every time, even for data that is not voice.
        mSvgElement.updateAudioPath(data.mVoicePath);

    }

}
