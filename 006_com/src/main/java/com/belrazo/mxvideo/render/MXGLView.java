/*
 * A GLSurfaceView that draws video through native code with OpenGL ES 2.0 in when-dirty mode. The
 * GL thread draws only when the surface is created or changed, or after RequestRender while the
 * view is attached. Other threads register and clear a native renderer handle under
 * nativeFunctionLock. The inner renderer takes the same lock on the GL thread and skips native
 * calls while no handle is registered. The surface size from onSurfaceChanged is passed to every
 * native draw, and the frame rate is logged about every two seconds.
 */
package com.belrazo.mxvideo.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MXGLView extends GLSurfaceView {
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Native renderer handle passed to every native call; it only means something while
     * nativeFunctionsRegisted is true, and it is reset to 0 on deregistration.
     */
    private long mRenderHandle;
    /**
     * Value kept only for getRenderHandle and setRenderHandle; drawing never reads it.
     */
    private long deliverHandle;
    private static final String	MXVIDEO_SO 	 	= "mxvideo";
    /**
     * Starts true, so RequestRender is ignored until onAttachedToWindow has run.
     */
    private boolean mDetached = true;
    private boolean nativeFunctionsRegisted = false;
    private ReentrantLock nativeFunctionLock = new ReentrantLock();
    private static GLSurfaceView.Renderer renderer = null;
    public long getRenderHandle()
    {
        Log.d("Render Info", "getRenderHandle deliverHandle is " + deliverHandle);
        return deliverHandle;
    }

    public void setRenderHandle(long handle)
    {
        Log.d("Render Info", "setRenderHandle deliverHandle is " + handle);
        deliverHandle = handle;
    }

    public void RegisterNativeObject(long mRenderHandle)
    {
        nativeFunctionLock.lock();
        // Handle and flag change together under the lock, so the GL thread never sees the flag set
        // with a stale handle.
        this.mRenderHandle = mRenderHandle;
        this.nativeFunctionsRegisted = true;
        nativeFunctionLock.unlock();
    }

    public void DeRegisterNativeObject()
    {
        // onDrawFrame holds this lock across the native draw, so this waits for a frame in
        // progress to finish; later frames return early without touching native code.
        nativeFunctionLock.lock();
        this.nativeFunctionsRegisted = false;
        this.mRenderHandle = 0;
        nativeFunctionLock.unlock();
    }

    public void RequestRender()
    {
        // In when-dirty mode each accepted request leads to one onDrawFrame on the GL thread.
        if (!mDetached)
        	requestRender();
    }
    
    static //静态成员初始化
    {
    	// Runs once, when the class is first initialized, so the native library is loaded before
    	// any view exists.
    	try {
			System.loadLibrary(MXVIDEO_SO);
		}
		catch (Exception e)
		{
			Log.w(MXVIDEO_SO,"Failed to load native library: " + e.toString());
		}
    }
    public MXGLView(Context context) { //直接new这个对象会调用这个
        super(context);
        init(true, 16, 0);
    }
    
    public MXGLView(Context context, AttributeSet attrs) { //在布局中使用这个view会调用这个
        super(context, attrs);
        init(true, 16, 0);
    }
    
    //关于GL线程：显示surface后，surface产生一个线程 就是gl线程，它其实是一个循环，当第一次或者手动调用了requestrender会call一次onDrawframe。
    private void init(boolean translucent, int depth, int stencil) {
        // Must come before setRenderer, which GLSurfaceView enforces because the GL thread uses it
        // when creating the context.
        setEGLContextClientVersion(2);

        Log.d("Render Info", "FlatVideoView, init");
        //GLSurfaceView：
        //RENDERMODE_WHEN_DIRTY：当surface被创建的时候，或者调用requestRender的时候才会渲染
        //RENDERMODE_CONTINUOUSLY不停的渲染
        // Set the glSurfaceView debug flags
        setDebugFlags(DEBUG_CHECK_GL_ERROR);//指定调试配置，默认是0。DEBUG_CHECK_GL_ERROR检查GL错误 ,DEBUG_LOG_GL_CALLS记录GL调用
        // Set the renderer responsible for frame rendering

        if  (renderer == null)
            setRenderer(new VideoPlayerRender());//设置render
        else
            setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);//设置默认状态
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("Render Info", "FlatVideoView, SurfaceCreated");
        super.surfaceCreated(holder);
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("Render Info", "FlatVideoView, SurfaceDestroyed");
        super.surfaceDestroyed(holder);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // From here on RequestRender passes requests to the GL thread.
        mDetached = false;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        Log.d("Render Info", "FlatVideoView, onDetachedFromWindow");
        // Set before the superclass detach, so RequestRender stops queuing frames before the GL
        // thread is shut down.
        mDetached = true;
        super.onDetachedFromWindow();
    }

    private class VideoPlayerRender implements GLSurfaceView.Renderer
    {
        /**
         * Start of the current FPS window in uptime milliseconds; 0 means no window has started
         * yet.
         */
        private long mStartTime = 0;
        private int mFrames = 0;
        public VideoPlayerRender()
        {
        }

        //回调，OpenGL surface创建完的时候，或者重新创建的时候
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            Log.d("Render Info", "FlatVideoView, Callback-onSurfaceCreated");

        }
        
        //回调，OpenGL surface发生变化的时候，比如格式啊，尺寸啊，旋转啊，会调用一次
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            Log.d("Render Info", "FlatVideoView, Callback-onSurfaceChanged");

            // The size is saved even when no native handle is registered, so later draws use the
            // current surface size.
            MXGLView.this.mWidth = width;
            MXGLView.this.mHeight = height;
            nativeFunctionLock.lock();
            if (nativeFunctionsRegisted)
                MXGLRenderJNI.glRenderOnSurfaceChanged(mRenderHandle, width, height);
            nativeFunctionLock.unlock();
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            nativeFunctionLock.lock();
            if(!nativeFunctionsRegisted) {
                nativeFunctionLock.unlock();
                return;
            }
            try
            {
                MXGLRenderJNI.glRenderDrawScene(mRenderHandle, 0, mWidth, mHeight);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // Restores the default framebuffer binding after the native draw, whatever the native
            // code left bound.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            mFrames++;
            long now = SystemClock.uptimeMillis() ;
            // Example: the first frame sets mStartTime while mFrames is 1; if 121 frames are
            // counted once 2010 ms have passed, fps is 121 * 1000 / 2010, about 60.2, and counting
            // restarts.
            if (mStartTime == 0) {
                mStartTime = now;
            } else if ((now - mStartTime) > 2000) {
                double fps = ((mFrames * 1000.0) / (now - mStartTime));
                Log.d("Render Info", "FlatVideoView, RenderFps is " + fps + " and View width is " + mWidth + ", View height is " + mHeight);

                mFrames = 0;
                mStartTime = now;
            }
            nativeFunctionLock.unlock();
        }
    }
}
