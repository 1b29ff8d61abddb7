/*
 * Turns local media into board files and answers questions about page types for callers that hold
 * a BoardBase model. The create methods check the model, then pass paths and sizes to BoardBase's
 * create and upload calls. They run either directly on the caller's thread or, for ImageItems, in
 * an AsyncTask. A finished single image goes to a CreatedListener or is posted as a BoardEvent,
 * and a finished image list may get a dated folder. The has and is predicates switch on the page
 * type to decide which URL or local file must be present. renderPage turns a page into a Bitmap,
 * starting from a white canvas or the background image, then draws the page's SVG annotations and
 * applies its rotation.
 */
package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.board.BinderListenerAdapter;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.image.ImageResizer;
import com.belrazo.binder.media.MediaItems.ImageItem;
import com.belrazo.binder.media.MediaItems.VideoItem;
import com.belrazo.binder.media.MediaProcessTask.MediaInfo;
import com.belrazo.binder.media.MediaProcessTask.PhotoInfo;

import com.am.svg.SvgElement;
import com.am.svg.parser.SvgParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PageUtils {
    private static final String TAG = PageUtils.class.getSimpleName();

    /**
     * Only the number of files is used here. When there are two or more, a folder named with the
     * current date and time is created under parent.
     */
    public static void createPageGroup(Queue<PageGroupItem> pages, BoardBase model, BoardNode parent) {
        if (model == null) {
            Logger.error("Oops! createPageGroup(), model is null");
            return;
        }
        List<PageGroupItem> childs = new ArrayList<PageGroupItem>();
        childs.addAll(pages);
        if (childs != null && childs.size() > 1) {
            String folderName = DateUtils.formatDateTime(ApplicationDelegate.getContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            model.createFolder(folderName, parent);
        }
    }

    /**
     * GroupTask creates each image as its own file in parent on a background thread, then calls
     * createPageGroup on the main thread with the files that were made.
     */
    public static void createImageWithGroup(List<ImageItem> list, BoardBase model, BoardNode parent) {
        if (model == null) {
            Logger.error("Oops! createImageWithGroup(), model is null");
            return;
        }
        new GroupTask(list, model, parent).execute();
    }

    /**
     * Runs in the background. With no listener set, a successful creation is posted on the event
     * bus as a BoardEvent carrying the new PageGroupItem.
     */
    public static void createImage(ImageItem item, BoardBase model, BoardNode parent) {
        if (model == null) {
            Logger.error("Oops! createImage(), model is null");
            return;
        }
        new ImageTask(item, model, parent).execute();
    }

    public interface CreatedListener {
        void onCreated(String pageKey);
    }

    /**
     * The listener's onCreated receives the new file's group key, and it is called from the task's
     * background thread, not the main thread. No bus event is posted when a listener is set.
     */
    public static void createImageWithListener(ImageItem item, BoardBase model, BoardNode parent,
            CreatedListener listener) {
        if (model == null) {
            Logger.error("Oops! createImageWithListener(), model is null");
            return;
        }
        ImageTask task = new ImageTask(item, model, parent);
        task.setListener(listener);
        task.execute();
    }

    /**
     * Create video and return video id
     * @param item video item to be created
     * @param model BoardBase object
     * @return video id
     */
    public static String createVideo(VideoItem item, BoardBase model) {
        // Unlike createImage, this runs on the caller's thread and passes null as the parent. It
        // returns the key of the file createFileWithSizeLong made, or null if none was made.
        if (model == null) {
            Logger.error("Oops! createVideo(), model is null");
            return null;
        }
        PageGroupItem file = model.createFileWithSizeLong(item.path, item.name, item.width, item.height, null, null);
        return file != null ? file.getPageGroupKey() : null;
    }

    public static String createVideoWithNextPage(VideoItem item, BoardBase model, BoardNode parent) {
        // Same as createVideo, but the file is placed under parent.
        if (model == null) {
            Logger.error("Oops! createVideoWithNextPage(), model is null");
            return null;
        }
        PageGroupItem file = model.createFileWithSizeLong(item.path, item.name, item.width, item.height, null, parent);
        return file != null ? file.getPageGroupKey() : null;
    }

    public static String createWhiteboard(BoardBase model, BoardNode parent) {
        // Delegates to the three-argument overload with no name and returns only the new file's
        // group key.
        if (model == null) {
            Logger.error("Oops! createWhiteboard(), model is null");
            return null;
        }
        PageGroupItem file = createWhiteboard(model, parent, null);
        return file != null ? file.getPageGroupKey() : null;
    }

    /**
     * The same for a board (AbsConversationFragment): a whiteboard file of the screen size, named
     * name, in the given folder (null for the top level).
     */
    public static PageGroupItem createWhiteboard(BoardBase model, BoardNode parent, String name) {
        if (model == null) {
            Logger.error("Oops! createWhiteboard(), model is null");
            return null;
        }
        // The new whiteboard takes the device screen size, with index 0 as the width and index 1
        // as the height.
        int[] screenSize = AndroidUtils.getScreenSize();
        return model.createFile(parent, screenSize[0], screenSize[1], name);
    }

    /**
     * A board file of a picked or taken video (PageViewFragment, AbsConversationFragment): the
     * local file is uploaded into a new file in the given folder (null for the top level).
     */
    public static PageGroupItem createVideo2(MediaInfo info, BoardBase model, BoardNode parent) {
        if (model == null) {
            Logger.error("Oops! createVideo2(), model is null");
            return null;
        }
        return model.createFileWithSize(info.filePath, null, info.width, info.height, null, parent);
    }

    /**
     * The same for a photo: the scaled copy, or the original file when originalSize is set.
     */
    public static PageGroupItem createImage2(PhotoInfo info, BoardBase model, BoardNode parent) {
        if (model == null) {
            Logger.error("Oops! createImage2(), model is null");
            return null;
        }
        String path = info.originalSize ? info.filePath : info.scaledPath;
        return model.createFileWithSize(path, null, info.width, info.height, null, parent);
    }

    /**
     * All photos become one image group file: the file is made from the first photo and the
     * other photos are uploaded into it.
     */
    public static PageGroupItem createImageGroup(List<PhotoInfo> infos, BoardBase model, BoardNode parent) {
        if (model == null) {
            Logger.error("Oops! createImageGroup(), model is null");
            return null;
        }
        // infos must hold at least one photo, since get(0) throws on an empty list. If the first
        // file cannot be created, none of the other photos are uploaded.
        PageGroupItem file = createImage2(infos.get(0), model, parent);
        if (file != null) {
            for (int i = 1; i < infos.size(); i++) {
                PhotoInfo info = infos.get(i);
                // Each further photo is uploaded into the first file by its group id, not its key.
                // The path is chosen the same way createImage2 chooses it.
                model.uploadFile(info.originalSize ? info.filePath : info.scaledPath, null, file.getPageGroupId(), null);
            }
        }
        return file;
    }

    /**
     * Image and video pages are media that can be saved to the album (PageViewFragment's menu).
     */
    public static boolean isMediaPage(PageItem page) {
        if (page == null || page.getPageType() == null) {
            return false;
        }
        return page.getPageType() == PageType.PAGE_TYPE_IMAGE || page.getPageType() == PageType.PAGE_TYPE_VIDEO;
    }

    public static Size getPageSize(Page page) {
        Size size = null;
        if (page == null) {
            return size;
        }
        return new Size(page.getWidth(), page.getHeight());
    }

    /**
     * Image, whiteboard and PDF pages count as visual; a null page and every other type do not.
     */
    public static boolean isVisualPage(Page page) {
        boolean isVisual = false;
        if (page == null) {
            return isVisual;
        }
        switch (page.getType()) {
        case PAGE_TYPE_IMAGE:
        case PAGE_TYPE_WHITEBOARD:
        case PAGE_TYPE_PDF:
            isVisual = true;
            break;
        default:
            isVisual = false;
        }
        return isVisual;
    }

    /**
     * Some pages may have no content: audio/video/note.
     * Client should avoid entering the content view.
     */
    public static boolean hasPageContent(Page page) {
        boolean result = false;
        if (page == null) {
            return result;
        }
        // Audio, video, note, image and PDF pages need a content URL, and web pages need a source
        // URL. Any other type is taken to have content.
        switch (page.getType()) {
        case PAGE_TYPE_AUDIO:
        case PAGE_TYPE_VIDEO:
        case PAGE_TYPE_NOTE:
            result = !TextUtils.isEmpty(page.getContentUrl());
            break;
        case PAGE_TYPE_IMAGE:
        case PAGE_TYPE_PDF:
            result = !TextUtils.isEmpty(page.getContentUrl());
            break;
        case PAGE_TYPE_WEB:
            // Check URL
            result = !TextUtils.isEmpty(page.getSourceUrl());
            break;
        default:
            result = true;
        }
        return result;
    }


    /**
     * Some pages may have no file source url: audio/video/note.
     * Client should avoid entering the content view.
     */
    public static boolean hasPageSource(Page page) {
        boolean result = false;
        if (page == null) {
            return result;
        }
        // Unlike the first four types, image and PDF pages are judged by their content URL here,
        // not their source URL.
        switch (page.getType()) {
        case PAGE_TYPE_AUDIO:
        case PAGE_TYPE_VIDEO:
        case PAGE_TYPE_NOTE:
        case PAGE_TYPE_WEB:
            // Check source URL
            String url = page.getSourceUrl();
            if (url != null && !url.isEmpty()) {
                result = true;
            }
            break;
        case PAGE_TYPE_IMAGE:
        case PAGE_TYPE_PDF:
            result = !StringUtils.isEmpty(page.getContentUrl());
            break;
        default:
            result = true;
        }
        return result;
    }

    /**
     * The size of a board page: width from getSize, height from getTimestamp (as share2/ShareMenu
     * sizes a whiteboard). Returns null for a null page.
     */
    public static Size getPageSize(PageItem page) {
        Size size = null;
        if (page == null) {
            return size;
        }
        return new Size((int) page.getSize(), (int) page.getTimestamp());
    }

    /**
     * A board page's source, as hasPageSource: audio, video, note and web pages need their
     * vector resource listed, image and PDF pages a background image. Other types always pass.
     */
    public static boolean hasTextContent(PageItem page) {
        boolean result = false;
        if (page == null || page.getPageType() == null) {
            return result;
        }
        switch (page.getPageType()) {
        case PAGE_TYPE_AUDIO:
        case PAGE_TYPE_VIDEO:
        case PAGE_TYPE_NOTE:
        case PAGE_TYPE_WEB:
            result = page.hasVector();
            break;
        case PAGE_TYPE_IMAGE:
        case PAGE_TYPE_PDF:
            result = !TextUtils.isEmpty(page.getBackgroundOrLoad());
            break;
        default:
            result = true;
        }
        return result;
    }

    /**
     * Whether a board page's file is already local: the vector for audio, video, note and web
     * pages, the background image for image and PDF pages. Other types need no file.
     */
    public static boolean hasSourceFile(PageItem page) {
        boolean result = false;
        if (page == null || page.getPageType() == null) {
            return result;
        }
        switch (page.getPageType()) {
        case PAGE_TYPE_AUDIO:
        case PAGE_TYPE_VIDEO:
        case PAGE_TYPE_NOTE:
        case PAGE_TYPE_WEB:
            result = !TextUtils.isEmpty(page.getLocalVector());
            break;
        case PAGE_TYPE_IMAGE:
        case PAGE_TYPE_PDF:
            result = !TextUtils.isEmpty(page.getBackgroundOrLoad());
            break;
        default:
            result = true;
        }
        return result;
    }

    /**
     * Only image, whiteboard and PDF pages carry an annotation layer (as isVisualPage); a null
     * page does not.
     */
    public static boolean hasAnnotationLayer(PageItem page) {
        if (page == null || page.getPageType() == null) {
            return false;
        }
        switch (page.getPageType()) {
        case PAGE_TYPE_IMAGE:
        case PAGE_TYPE_WHITEBOARD:
        case PAGE_TYPE_PDF:
            return true;
        default:
            return false;
        }
    }

    /**
     * Renders a page off screen: the renderer makes a temporary page view, which is drawn into a
     * Bitmap and removed before returning. It returns null for a null renderer or page, when no
     * view can be made, when a non-whiteboard page has no background or fails hasTextContent, or
     * when drawing throws.
     */
    public static Bitmap renderPage(final BoardBase renderer, PageItem page, boolean withAnnotation) {
        if (null == renderer || null == page) {
            return null;
        }

        final BinderStore2 view = renderer.createPageView(page, null);
        if (null == view) {
            return null;
        }

        // If the view calls refresh(), it is removed from the renderer; it is removed again at the
        // end of this method in any case.
        view.setState(new BinderListenerAdapter() {
            @Override
            public void refresh() {
                renderer.removePageView(view);
            }
        });

        PageType type = page.getPageType();
        Bitmap bitmap = null;
        if (type == PageType.PAGE_TYPE_WHITEBOARD) {
            try {
                // A whiteboard has no background image, so it starts as a white ARGB_8888 bitmap.
                // Its width comes from getSize and its height from getTimestamp, as in
                // getPageSize(PageItem). A 1000 by 800 page needs 1000 * 800 * 4 = 3,200,000
                // bytes. Catching Throwable also covers OutOfMemoryError, which then yields null.
                bitmap = Bitmap.createBitmap((int) page.getSize(),
                        (int) page.getTimestamp(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                drawAnnotations(bitmap, page, view, withAnnotation);
            } catch (Throwable t) {
                Logger.error(TAG, "Error when draw image.", t);
                bitmap = null;
            }
        } else {
            // Other page types are drawn on top of their background image, which must be present
            // and must pass hasTextContent.
            String imagePath = view.getBackgroundOrLoad();
            if (!TextUtils.isEmpty(imagePath) && hasTextContent(page)) {
                try {
                    bitmap = ImageResizer.decodeSampledBitmapFromFile2(imagePath,
                            (int) page.getSize(),
                            (int) page.getTimestamp(),
                            true);
                    drawAnnotations(bitmap, page, view, withAnnotation);
                } catch (Throwable t) {
                    Logger.error(TAG, "Error when draw image.", t);
                    bitmap = null;
                }
            }
        }
        // The rotation is reduced modulo 360, so 450 turns the bitmap by 90 and 360 leaves it
        // alone. The bitmap rotateImage returns is the one used from here on.
        long rotate = view.getRotation() % 360;
        if (null != bitmap && 0 != rotate) {
            bitmap = com.belrazo.binder.ui.util.AndroidUtils.rotateImage((int) rotate, bitmap);
        }

        renderer.removePageView(view);
        return bitmap;
    }

    /**
     * Draws onto the given bitmap in place. Nothing is drawn unless withAnnotation is set and the
     * view's page type carries an annotation layer.
     */
    private static void drawAnnotations(Bitmap canvasBmp, PageItem page, BinderStore2 view, boolean withAnnotation) {
        if (null == canvasBmp) {
            return;
        }
        if (null == page || null == view) {
            return;
        }

        Canvas canvas = new Canvas(canvasBmp);
        if (hasAnnotationLayer(view) && withAnnotation) {
            List<PageElement> elements = view.getElements();
            if (elements != null) {
                for (PageElement element : elements) {
                    drawAnnotation(canvas, element);
                }
            }
        }
    }

    /**
     * Each element keeps SVG markup as its title, which is parsed here, and every resulting shape
     * is drawn with the element attached. On a parse or I/O error the stack trace is printed and
     * this element is skipped, while elements drawn earlier remain.
     */
    private static void drawAnnotation(Canvas canvas, PageElement element) {
        if (null == element) {
            return;
        }

        try {
            String svgText = element.getElementTitle();
            for (SvgElement svgElement : SvgParser.parse(svgText).getElements()) {
                svgElement.setPageElement(element);
                svgElement.draw(canvas);
            }
        } catch (XmlPullParserException pe) {
            pe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Fields are set in the constructor and in doInBackground and read in onPostExecute. AsyncTask
     * runs these steps in that order.
     */
    private static class ImageTask extends AsyncTask<Void, Long, Boolean> {
        private ImageItem imageItem = null;
        private BoardBase pageModel = null;
        private BoardNode page = null;

        private PageGroupItem createdPage = null;
        private CreatedListener listener;

        ImageTask(ImageItem item, BoardBase model, BoardNode parent) {
            super();
            imageItem = item;
            pageModel = model;
            page = parent;
        }

        public void setListener(CreatedListener listener) {
            this.listener = listener;
        }

        /**
         * Returns true whenever an item was given, even if createFile returned null. That is why
         * onImageCreated checks createdPage as well.
         */
        protected Boolean createImagePage(Void... params) {
            if (imageItem != null) {
                createdPage = pageModel.createFileWithSizeLong(imageItem.path, imageItem.name, imageItem.width, imageItem.height, null, page);
                if (listener != null) {
                    if (createdPage != null) {
                        listener.onCreated(createdPage.getPageGroupKey());
                    }
                }
                return true;
            }
            return false;
        }

        protected void onImageCreated(Boolean result) {
            if (result && createdPage != null) {
                if(listener == null) {
                    // This event is posted only when no listener was set, so each created file is
                    // announced through at most one path.
                    BoardEvent event = new BoardEvent(170);
                    event.setValue(createdPage);
                    EventBusHolder.getBus().post(event);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return createImagePage(params);
        }

        @Override
        protected void onPostExecute(Boolean result){
            onImageCreated(result);
        }
    }

    /**
     * Creates one file per image in the background and collects the ones that succeeded in a
     * queue. It then hands them to createPageGroup on the main thread.
     */
    private static class GroupTask extends AsyncTask<Void, Long, Boolean> {
        private List<ImageItem> images = null;
        private BoardBase pageModel = null;
        private BoardNode page = null;

        private Queue<PageGroupItem> pages = null;

        GroupTask(List<ImageItem> list, BoardBase model, BoardNode parent) {
            super();
            images = list;
            pageModel = model;
            page = parent;
            pages = new LinkedList<PageGroupItem>();
        }

        protected Boolean createPages(Void... params) {
            // An empty list returns false, so no folder is made. A non-empty list returns true
            // even if some creates failed, and only the successful files reach createPageGroup.
            // For example, three images with one failure leave two files, which is still enough
            // for a folder.
            if (images.size() > 0) {
                for (ImageItem item : images) {
                    PageGroupItem p = pageModel.createFileWithSizeLong(item.path, item.name, item.width, item.height, null, page);
                    if (p != null) {
                        pages.offer(p);
                    }
                }
                return true;
            }
            return false;
        }

        protected void onPagesCreated(Boolean result) {
            if (result) {
                createPageGroup(pages, pageModel, page);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return createPages(params);
        }

        @Override
        protected void onPostExecute(Boolean result){
            onPagesCreated(result);
        }
    }
}
