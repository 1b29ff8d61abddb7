/*
 * Process-wide singleton that wraps a native audio-conference provider from the mxaudio library.
 * createInst loads the library and builds the single instance, whose constructor gets a native
 * handle that every later call passes to the native methods. releaseInst destroys the provider and
 * clears the instance. Conference state is tracked in Java: joining on join, and left on leave, on
 * the left event or on an error. The public on-methods relay to the registered callback when one
 * is set.
 */
package org.webrtc.belrazo;

import android.content.Context;
import android.util.Log;

import com.belrazo.util.MXServerLogTracer;
import com.belrazo.util.OnServerLogListener;

public class MXRTCMediaModel {
	
	enum AudioConfState {
		Audio_None,
		Audio_Left,
		Audio_Joining,
		Audio_Joined
	};
	
	public static class MXRTCExcpetion extends Exception {
		private static final long serialVersionUID = 1L;

		public MXRTCExcpetion(String detailMessage) {
			super(detailMessage);
		}
	}
	
	private static final String TAG = MXRTCMediaModel.class.getSimpleName();
	/**
	 * Set only after loadLibrary returns, so a load that throws leaves it false and the next call
	 * tries again.
	 */
	private static boolean gIsLibraryLoaded = false;
	//instance
	private static MXRTCMediaModel g_inst = null;
	private MXRTCMediaModelCallback mViewCallback;
	private Context mContext;
	private MXServerLogTracer mServerLogTracer;
	/**
	 * Native provider handle; the constructor throws rather than keep a 0 handle.
	 */
	private int mNativeHandle;

	private AudioConfState mAudioConfState;
	
	/**
	 * load android dynamic lib
	 */
	public static void loadSharedLibrary() {
		if (!gIsLibraryLoaded) {
			Log.w(TAG, "System.loadLibrary");
			System.loadLibrary("mxaudio");
			gIsLibraryLoaded = true;
		}
		
		
	}
	
	/**
	 * Returns true whenever it returns at all; failure comes out as an exception from the
	 * constructor and leaves g_inst null, so a later call can try again. Repeat calls keep the
	 * first instance and ignore the new context.
	 */
	public static boolean createInst(Context context) throws MXRTCExcpetion {
		loadSharedLibrary();
		if (g_inst == null) {
			g_inst = new MXRTCMediaModel(context);
		}
		return true;
	}
	
	public static MXRTCMediaModel getInst() {
		return g_inst;
	}
	
	/**
	 * A second call finds g_inst null and only clears it again.
	 */
	public static void releaseInst() {
		if (g_inst != null) {
			g_inst.releaseMe();
		}
		
		g_inst = null;
	}
	
	/**
	 * Throws for a null context or a 0 native handle, so a constructed instance always holds a
	 * nonzero handle.
	 */
	private MXRTCMediaModel(Context context) throws MXRTCExcpetion {
		mContext = context;
		mServerLogTracer = new MXServerLogTracer();
		mAudioConfState = AudioConfState.Audio_None;
		if (mContext != null)
		{
			mNativeHandle = NCreateNativeProvider(mContext, mContext.getPackageName(), mServerLogTracer);
			if (mNativeHandle == 0)
			{
				Log.e(TAG, "MXRTCMediaModel Can't create Native AudioProivder Object");
				throw new MXRTCExcpetion("Can't create Native AudioProivder Object");
			}
				
		}
		else
		{
			throw new MXRTCExcpetion("Invalid context");
		}
	}
	
	private void releaseMe() {
		// The provider is destroyed before the handle is zeroed, because the destroy call needs
		// the handle value.
		NDestroyNativeProvider(mNativeHandle);	
		mViewCallback = null;
		mNativeHandle = 0;
	}
	
	/** 设置 流媒体log */
	public void setOnServerLogListener(OnServerLogListener listener) {
		// This tracer is the object given to the native provider at construction, so changing its
		// listener redirects server logs without recreating the provider.
		if (mServerLogTracer != null) {
			mServerLogTracer.setOnServerLogListener(listener);
		}
	}
	
	public void setCallback(MXRTCMediaModelCallback callback) {
		mViewCallback = callback;
	}

	/**
	 * 是否在进行语音会议
	 */
	public boolean hasAudioConference()
	{
		// Joining counts as being in a conference, so this is true from the moment
		// joinAudioConference is called.
		if (mAudioConfState == AudioConfState.Audio_Joining || mAudioConfState == AudioConfState.Audio_Joined)
		{
			return true;
		}
		return false;
	}

	/**
	 * 加入语音会议
	 * @param config 语音会议配置
	 * @param proxyInfo 代理信息
	 * @param block 目前不支持
	 */
	public boolean joinAudioConference(MXAudioConfConfig config, MXNetworkProxyInfo proxyInfo, String block)
	{
		// config must not be null, since its toString is called here.
		Log.w(TAG, "joinAudioConference config=" + config.toString());

		// Set before the native call and kept even if that call returns false.
		mAudioConfState = AudioConfState.Audio_Joining;

		return NJoinAudio(mNativeHandle, config, proxyInfo);
	}

	public void leaveAudioConference()
	{
		Log.w(TAG, "leaveAudioConference");

		NLeaveAudio(mNativeHandle);
		// Marked left only after the native leave call returns.
		mAudioConfState = AudioConfState.Audio_Left;
	}

	/**
	 * 静音自身
	 */
	public void muteAudio()
	{
		Log.w(TAG, "muteAudio");

		NMuteAudio(mNativeHandle);
	}

	/**
	 * 解除静音自身
	 */
	public void unmuteAudio()
	{
		Log.w(TAG, "unmuteAudio");

		NUnmuteAudio(mNativeHandle);
	}

	/**
	 * 是否静音状态
	 */
	public boolean isMuted()
	{
		return NIsMuted(mNativeHandle);
	}

	/**
	 * 本身在正常连接后语音会议后的音频id。
	 * @return 音频SSRC ID
	 */
	public long getSSRC()
	{
		return NGetSSRC(mNativeHandle);
	}

	public int setEcStatus(int status)
	{
		// Returns the native result unchanged.
		return NSetEcStatus(mNativeHandle, status);

	}

	public int setAecmMode(int ecMode, boolean enableCNG)
	{
		return NSetAecmMode(mNativeHandle, ecMode, enableCNG);

	}

	private native int NCreateNativeProvider(Context app, String packageName, MXServerLogTracer serverLogTracer);

	private native void NDestroyNativeProvider(int handle);

	private native boolean NJoinAudio(int handle, MXAudioConfConfig convConfig, MXNetworkProxyInfo proxyInfo);

	private native void NLeaveAudio(int handle);

	private native void NMuteAudio(int handle);

	private native void NUnmuteAudio(int handle);

	private native int NSetEcStatus(int handle, int status);
	private native int NSetAecmMode(int handle, int ecMode, boolean enableCNG);

	private native boolean NIsMuted(int handle);

	private native long NGetSSRC(int handle);
	
	//*****************Listenters
	
	/**
	 * 当前参与会议的人员能量状态（上传与下载）。
	 * @param uplinkEnergy 本地上传音频流能量显示。
	 * @param downlinkEnergys 远端下载音频流能量显示。
	 * @param opCode 操作码
	 */
	public void onACNetworkIndication(int uplinkEnergy, int downlinkEnergys, int opCode) {
		if (mViewCallback != null) {
			mViewCallback.onACNetworkIndication(uplinkEnergy, downlinkEnergys, opCode);
		}
	}
	
	/* 当有任何人说话时候激活（包括自己）列表。
	 * @param ssrcs 说话者的SSRC ID
	 */
	public void onACStreamActivedSpeakers(long[] ssrcs) {
		Log.d(TAG, "onACStreamActivedSpeakers ");
		if (mViewCallback != null) {
			mViewCallback.onACStreamActivedSpeakers(ssrcs);
		}
	}
	
	/**
	 * 语音会议已经连接成功，可以通讯
	 */
	public void onACStreamStatusJoined() {
		Log.d(TAG, "onACStreamStatusJoined ");
		
		if (mViewCallback != null) {
			mViewCallback.onACStreamStatusJoined();
		}
	}
	
	/**
	 * 语音会议开始连接
	 */
	public void onACStreamStatusJoining() {
		Log.d(TAG, "onACStreamStatusJoining ");
		
		if (mViewCallback != null) {
			mViewCallback.onACStreamStatusJoining();
		}
	}
	
	/**
	 * 离开语音会议 
	 */
	public void onACStreamStatusLeft() {
		Log.d(TAG, "onACStreamStatusLeft ");
		// The state is updated before notifying, so hasAudioConference is already false inside the
		// callback, and the update also happens when no callback is set.
		mAudioConfState = AudioConfState.Audio_Left;
		
		if (mViewCallback != null) {
			mViewCallback.onACStreamStatusLeft();
		}
	}
	
	/**
	 * 语音会议连接错误（加入会议，离开会议 ，发送音频失败等）
	 * @param mediaError 语音会议失败类型
	 * @param reason 失败原因
	 */
	public void onACStreamStatusError(int mediaError, int reason) {
		Log.d(TAG, "onACStreamStatusError ");
		// Any error is treated as having left the conference.
		mAudioConfState = AudioConfState.Audio_Left;
		
		if (mViewCallback != null) {
			mViewCallback.onACStreamStatusError(mediaError, reason);
		}
	}

	/**
	 * 返回最新的语音设备音量信息，可以根据音量数值显示音频图标。
	 * @param rxLevel 当前语音输出音量
	 * @param gradientLevel 最大语音输出音量
	 */
	public void onACDeviceVolumeLevel(long rxLevel, long gradientLevel) {
		Log.d(TAG, "onACDeviceVolumeLevel ");

		if (mViewCallback != null) {
			mViewCallback.onACDeviceVolumeLevel(rxLevel, gradientLevel);
		}
	}


	public void onACRostersNetwork(MXRosterNetwork[] rosterArray) {
		if (mViewCallback != null) {
			mViewCallback.onACRostersNetwork(rosterArray);
		}
	}
}
