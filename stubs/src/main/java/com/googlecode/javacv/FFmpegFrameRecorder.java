// Stand-in for the old JavaCV (com.googlecode.javacv, before org.bytedeco), which no registry
// serves: without the FFmpeg native libraries the recorder can't start, and says so with
// FrameRecorder.Exception; images are plain byte buffers.
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.Buffer;

public class FFmpegFrameRecorder extends FrameRecorder {
    private final String filename;
    private final int imageWidth;
    private final int imageHeight;
    private int audioChannels;
    private int videoCodec;
    private int pixelFormat;
    private double frameRate;
    private int videoBitrate;
    private String format;
    private int sampleRate;
    private long timestamp;
    private boolean started;

    public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
        this.filename = filename;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.audioChannels = audioChannels;
    }

    public void setVideoCodec(int videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setPixelFormat(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void start() throws Exception {
        throw new Exception("FFmpeg native libraries are not available to record " + filename);
    }

    public boolean record(IplImage image) throws Exception {
        throw new Exception("Recorder is not started");
    }

    public boolean record(Buffer... samples) throws Exception {
        throw new Exception("Recorder is not started");
    }

    @Override
    public void stop() throws Exception {
    }

    @Override
    public void release() throws Exception {
    }
}
