// Stand-in for the old JavaCV (com.googlecode.javacv, before org.bytedeco), which no registry
// serves: without the FFmpeg native libraries the recorder can't start, and says so with
// FrameRecorder.Exception; images are plain byte buffers.
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {
    public static final int IPL_DEPTH_8U = 8;

    public static class IplImage {
        private ByteBuffer buffer;

        private IplImage(int width, int height, int depth, int channels) {
            buffer = ByteBuffer.allocateDirect(width * height * channels * (depth / 8));
        }

        public static IplImage create(int width, int height, int depth, int channels) {
            return new IplImage(width, height, depth, channels);
        }

        public ByteBuffer getByteBuffer() {
            return buffer;
        }

        public void release() {
            buffer = null;
        }
    }
}
