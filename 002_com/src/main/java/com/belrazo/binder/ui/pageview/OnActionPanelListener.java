/*
 * Declares the callbacks an action panel uses to pass user actions to its host. They cover page
 * buttons that pass the clicked View, annotation, stroke and colour changes, recording, camera,
 * signing and page or signature paging. A few methods return a value instead, so the panel can ask
 * the host about its state.
 */
package com.belrazo.binder.ui.pageview;

import android.view.View;

import com.belrazo.meetsdk.CameraCapture;

public interface OnActionPanelListener {
	
	void onAnnotationToolsShow(boolean show);

	void onPageCommentsClick(View view);

	void onPageCloseClick(View view);

	void onPageDoneClick(View view);

	void onClipClick(); 
	
	void onClipFileSelectorClick(); 

	void onPageRecordClick(View view);

	void onPageSelectedColorClick(View view);

	/**
	 * Receives the last palette id, as onAnnotationToolSelected also does.
	 */
	void onAnnotationStarted(int lastPaletteId);

	void onAnnotationToolSelected(int lastPaletteId);
	
	void onAnnotationStopped();

	/**
	 * Passes both the new stroke width and the previous one, so the host can compare them.
	 */
	void onStrokeSizeChanged(int width, int lastWidth);

	void onPageTodoClick(View view);

	void onPageDeleteClick(View view);

	void onColorPicked(int color);

	void onTitleBarClick(View view);

	void onPageMoreClick(View view);

	void onStopRec(View view);

	void onResumeRec();

	void onPauseRec();

	void onCancelRec();

	void undo(View view);

	void redo(View view);

	void onPageSnapClick(View view);

	void onPageSelectedToolClick(View view);

	void onStrokeSizeWindowClosed();

	void onPageAnnotationClick();
	
	void onLaserPointerClick(View view, boolean checked);

	void onStartCamera(CameraCapture.VideoCaptureSource source);

	void onStartFullScreenCamera(CameraCapture.VideoCaptureSource source);
	
	void onSwitchCamera(CameraCapture.VideoCaptureSource source);

	void onStopCamera();

	/**
	 * Passes the widget panel view and the last camera facing value together.
	 */
	void onCameraMinimized(View widgetPanel, int mLastFacing);

	void onWebPageEditStarted();
	
	/**
	 * These boolean and int methods are queries that the host answers; they do not report events.
	 */
	boolean isWebNote();

	void onMoreToolsClick(View view);
	
	void onSignButtonPressed();

	void onAssignFieldCancel();

	void onAssignFieldDone();
	
	void onBeforeSignClose();
	
	void onBeforeSignConfirm();
	
	void onSignCancel();
	
	void onSignConfirm();
	
	void onPrevPage();
	
	void onNextPage();
	
	void onPrevSign();
	
	void onNextSign();
	
	void onPageGroupOpen();
	
	boolean isPaginationEnabled();

	boolean onPreResumeRec();
	
	boolean isFloatingCameraOpened();
	
	int getFloatingCameraFacing();
	
	void onBookmark(boolean bookmarked);
	
	boolean isUrlPage();
}
