package com.belrazo.binder.media;

import java.io.Serializable;

/**
 * The picked or taken media that the screens turn into pages: an image, or a video or clip with
 * its thumbnail and note.
 */
public class MediaItems {

    public static class ImageItem implements Serializable {
        public String path;
        public String name;
        public int width;
        public int height;
    }

    public static class VideoItem implements Serializable {
        public String path;
        public String name;
        public String fileName;
        public String mimeType;
        public String thumbnailPath;
        public long duration;
        public long noteLength;
        public int width;
        public int height;
    }
}
