// Stand-in for the old JavaCV (com.googlecode.javacv, before org.bytedeco), which no registry
// serves: without the FFmpeg native libraries the recorder can't start, and says so with
// FrameRecorder.Exception; images are plain byte buffers.
package com.googlecode.javacv;

public abstract class FrameRecorder {
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract void release() throws Exception;
}
