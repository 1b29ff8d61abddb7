package com.belrazo.binder.ui.annotation.pageview;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.InputStream;

/**
 * Operations a page view offers to drive annotation: background image, draw tools, selection, undo
 * and redo, and touch handling. Because it extends IDrawerAttributes, implementers must also
 * supply the drawer attributes.
 */
public interface IAnnotationView extends IDrawerAttributes {

	/**
	 * Set size of the Page
	 * 
	 * @param width
	 * @param height
	 */
	void setPageSize(float width, float height);

	/**
	 * update the drawing color of the layer
	 * 
	 * @param color
	 */
	void setColor(int color);

	/**
	 * Show the Background Image
	 * 
	 * @param path
	 */
	void showBackground(final String path);

	/**
	 * Show the Background Image and rotate the background image to the given angle
	 * 
	 * @param path
	 * @param angle
	 */
	void showBackground(final String path, int angle);

	/**
	 * Show the Background Image
	 * 
	 * @param inputStream
	 */
	void showBackground(final InputStream inputStream);

	/**
	 * Show the Background Image
	 * 
	 * @param bmp
	 */
	void showBackground(final Bitmap bmp);

	/**
	 * Add SVG
	 * 
	 * @param id
	 * @param categoryId
	 * @param svgFilePath
	 */
	void addSvg(String id, int categoryId, String svgFilePath);

	/**
	 * Delete SVG
	 * 
	 * @param svgId
	 */
	void deleteSvg(String svgId);

	/**
	 * Start annotation with Shape draw tool initialized
	 * 
	 * @param shapeDrawStyle
	 */
	void startAnnotationWithShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

	/**
	 * Stop all annotation
	 */
	void stopAnnotation();

	/**
	 * Set Shape draw tool
	 * 
	 * @param shapeDrawStyle
	 */
	void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

	/**
	 * Edit selected annotation element
	 */
	void editSelectedElement();

	/**
	 * Bring selected annotation element to front
	 */
	void bringSelectedElementToFront();

	/**
	 * Delete selected annotation element
	 */
	void deleteSelectedElement();

	/**
	 * Finish with the selected annotation element
	 */
	void doneSelectedElement();

	/**
	 * Set Page Control to the Annotation Layer
	 * 
	 * @param pageControl
	 */
	void setPageControl(IPageControl pageControl);

	/**
	 * Set model call back
	 * 
	 * @param callback
	 */
	void setModelCallback(ModelCallback callback);

	/**
	 * Undo
	 */
	void undo();

	/**
	 * Redo
	 */
	void redo();

	///////// STATUS CALLBACK //////////////
	/**
	 * Add image
	 * 
	 * @param azimuth
	 */
	void addImage(String azimuth);

	/**
	 * Call After Signature Saved
	 */
	void onSignatureSaved();

	/**
	 * @param bubbleTagData
	 *            Call After Bubble Saved
	 */
	void onAudioBubbleSaved(BubbleTagData bubbleTagData);

	/**
	 * Passes text tag data to the view. doneEditText below is the separate call made once the text
	 * has been saved.
	 */
	void setTextTagData(TextTagData data);

	/**
	 * Call After Text Saved
	 */
	void doneEditText();

	////// GET STATUS ///////////
	/**
	 * @return True if in Edit mode (selected one item and etc.)
	 */
	boolean isEditMode();

	/**
	 * True when the page is zoomed in. The margin that counts as zoomed is left to the
	 * implementation.
	 */
	boolean isScaled();

	/**
	 * Map BinderId and annotationObjectId
	 * 
	 * @param binderId
	 * @param modelId
	 */
	void idMap(String binderId, String modelId);

	/**
	 * Handle Touch Events
	 * 
	 * @param event
	 */
	boolean handleTouchEvent(MotionEvent event);

	/**
	 * Set Primary On or Off
	 * 
	 * @param isPrimary
	 */
	void setPrimary(boolean isPrimary);

	/**
	 * Map Event
	 * 
	 * @param point
	 * @param isPortrait
	 */
	void mapPoint(float point[], boolean isPortrait);
}
