package com.belrazo.binder.ui.annotation.pageview.control;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

/**
 * The page control interface. It will be called when an annotation action happens.
 */
public interface IPageControl {

    /**
     * Shows the selection menu at rectF. isImage separates an image selection from other
     * selections.
     */
    void showSelectContextMenu(RectF rectF, ShapeDrawStyle style, boolean isImage);

    void hideSelectContextMenu();

    /**
     * Called to mirror whether undo is currently possible.
     */
    void setUndoEnabled(boolean isEnabled);

    /**
     * Called to mirror whether redo is currently possible.
     */
    void setRedoEnabled(boolean isEnabled);

    void pickImage();

    /**
     * Receives the same ShapeDrawStyle type that the annotation view uses for its draw tool.
     */
    void setShapeDrawTool(ShapeDrawStyle style);

    /**
     * @param color
     *            - the current color
     * @param strokeWidth
     *            - the current stroke width
     */
    void showStrokeSettingButton(Integer color, float strokeWidth);

	/**
	 * Create Signature from binder application
	 */
	void editSignature();

	/**
	 * Return signature path
	 */
	String getSignaturePath();

	/**
	 * Create audio bubble in the binder application
	 * 
	 * @param bubbleData
	 */
	void createAudioBubble(final BubbleTagData bubbleData);

	/**
	 * Edit audio bubble in the binder application
	 * 
	 * @param bubbleData
	 */
	void editAudioBubble(final BubbleTagData bubbleData);

	/**
	 * Show bubble play/stop/progress button
	 * 
	 * @param isPlay
	 * @param bubbleRect
	 */
	void showBubblePlayIndicator(boolean isPlay, RectF bubbleRect);

	/**
	 * Show TextTagEditor
	 * 
	 * @param text
	 * @param x
	 * @param y
	 * @param textColor
	 * @param textSize
	 * @param backgroundColor
	 * @param backgroundAlpha
	 * @param textTypeface
	 */
	void showBubbleText(final String text, final float x, final float y, final Integer textColor,
			final float textSize, final Integer backgroundColor, final float backgroundAlpha,
			final Typeface textTypeface);

	/**
	 * Show TextTag Menu for the selected shape
	 * 
	 * @param data
	 * @param backgroundX
	 * @param backgroundY
	 */
	void showTextStyleSelectView(final TextTagData data, final float backgroundX, final float backgroundY);

	/**
	 * Counterpart of showTextStyleSelectView. It takes no arguments.
	 */
	void hideTextStyleSelectView();

	/**
	 * Notify Laser Pointer has been moved
	 * 
	 * @param name
	 * @param x
	 * @param y
	 */
	void onLaserPointerMoved(String name, long x, long y);

	/**
	 * Notify Laser Pointer has been removed
	 * 
	 * @param name
	 */
	void onLaserPointerCleared(String name);
}
