/*
 * Declares the contract for recording a view, optionally with a camera view, into a video file. It
 * offers start, pause, resume, stop and cancel controls, a listener for recording events and a
 * watermark hook, and queries for state and file size.
 */
package com.belrazo.binder.ui.clip;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.cameraview.CameraView;

public interface BelrazoClipClient {

	public interface OnRecordListener {

		void onRecordStarted();
		void onRecordStopped(String videoPath, long fileSizeInKB);
		void onRecordPaused();
		void onRecordResumed();
		void onRecordError();
		Bitmap onCreateVideoWatermark(Bitmap bitmap);
	}

	void setOnRecordListener(OnRecordListener listener);
	void setRecordedView(View recordedView);
	void startRecording(String videoPath);
	void stopRecording();
	void pauseRecording();
	void resumeRecording();
	void cancelRecording();

	void setCameraView(CameraView cameraView);

	boolean isRecordingStarted();
	boolean isRecordingPaused();

	long getRecordingFileSize();
}
