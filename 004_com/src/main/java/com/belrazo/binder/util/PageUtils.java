package com.belrazo.binder.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.media.MediaItems.ImageItem;
import com.belrazo.binder.media.MediaItems.VideoItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PageUtils {
    private static final String TAG = PageUtils.class.getSimpleName();

    /**
     * Copies the queue so grouping works on a fixed list. Fewer than two pages, including an empty
     * queue, creates no group. The folder is named after the current date and time in the device's
     * format.
     */
    public static void createPageGroup(Queue<Page> pages, BinderFileSource model, Page parent) {
        if (model == null) {
            Logger.error("Oops! createPageGroup(), model is null");
            return;
        }
        List<Page> childs = new ArrayList<Page>();
        childs.addAll(pages);
        if (childs != null && childs.size() > 1) {
            String folderName = DateUtils.formatDateTime(ApplicationDelegate.getContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            model.findChild(childs, folderName, parent);
        }
    }

    /**
     * Creates every image page on a background thread. Grouping runs afterwards on the main
     * thread, in GroupTask.onPostExecute. The list must not be null.
     */
    public static void createImageWithGroup(List<ImageItem> list, BinderFileSource model, Page parent) {
        if (model == null) {
            Logger.error("Oops! createImageWithGroup(), model is null");
            return;
        }
        new GroupTask(list, model, parent).execute();
    }

    public static void createImage(ImageItem item, BinderFileSource model, Page parent) {
        if (model == null) {
            Logger.error("Oops! createImage(), model is null");
            return;
        }
        // The finished page is reported either through a BoardEvent or through a listener, never
        // both. This call has no listener, so the event is posted.
        new ImageTask(item, model, parent).execute();
    }

    public interface CreatedListener {
        void onCreated(String pageKey);
    }

    /**
     * The listener receives the new page key instead of a BoardEvent. onCreated is called from
     * doInBackground, so it runs on the background thread, not the main thread.
     */
    public static void createImageWithListener(ImageItem item, BinderFileSource model, Page parent,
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
     * @param model BinderFileSource object
     * @return video id
     */
    public static String createVideo(VideoItem item, BinderFileSource model) {
        if (model == null) {
            Logger.error("Oops! createVideo(), model is null");
            return null;
        }
        // Passing null instead of a parent page is the only difference from
        // createVideoWithNextPage.
        return model.createFile(item.path, item.width, item.height, item.name, item.thumbnailPath, item.duration, null);
    }

    public static String createVideoWithNextPage(VideoItem item, BinderFileSource model, Page parent) {
        if (model == null) {
            Logger.error("Oops! createVideoWithNextPage(), model is null");
            return null;
        }
        return model.createFile(item.path, item.width, item.height, item.name, item.thumbnailPath, item.duration, parent);
    }

    public static String createWhiteboard(BinderFileSource model, Page parent) {
        if (model == null) {
            Logger.error("Oops! createWhiteboard(), model is null");
            return null;
        }
        int[] screenSize = AndroidUtils.getScreenSize();
        // Index 0 of the screen size is passed as width and index 1 as height.
        return model.getThumbnailUrl(parent, screenSize[0], screenSize[1]);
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
        int[] screenSize = AndroidUtils.getScreenSize();
        return model.createFile(parent, screenSize[0], screenSize[1], name);
    }

    /**
     * Returns null for a null page.
     */
    public static Size getPageSize(Page page) {
        Size size = null;
        if (page == null) {
            return size;
        }
        return new Size(page.getWidth(), page.getHeight());
    }

    /**
     * Only image, whiteboard and PDF pages count as visual; a null page is not.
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
        // Audio, video, note, image and PDF pages need a non-empty content URL, and web pages need
        // a source URL. Any other type counts as having content, and null never does.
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
        // Audio, video, note and web pages need a non-empty source URL, while image and PDF pages
        // are checked on their content URL instead. Other types always pass.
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
     * Creates a single image page off the main thread.
     */
    private static class ImageTask extends AsyncTask<Void, Long, Boolean> {
        private ImageItem imageItem = null;
        private BinderFileSource pageModel = null;
        private Page page = null;

        private Page createdPage = null;
        private CreatedListener listener;

        ImageTask(ImageItem item, BinderFileSource model, Page parent) {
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
                createdPage = pageModel.createFile(imageItem.path, imageItem.width, imageItem.height, imageItem.name, page);
                if (listener != null) {
                    if (createdPage != null) {
                        listener.onCreated(createdPage.getKey());
                    }
                }
                return true;
            }
            return false;
        }

        protected void onImageCreated(Boolean result) {
            if (result && createdPage != null) {
                // The event is posted only without a listener, so a caller with a listener is told
                // once, not twice.
                if(listener == null) {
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
     * Creates several image pages in the background and then groups them under one timestamped
     * folder.
     */
    private static class GroupTask extends AsyncTask<Void, Long, Boolean> {
        private List<ImageItem> images = null;
        private BinderFileSource pageModel = null;
        private Page page = null;

        private Queue<Page> pages = null;

        GroupTask(List<ImageItem> list, BinderFileSource model, Page parent) {
            super();
            images = list;
            pageModel = model;
            page = parent;
            pages = new LinkedList<Page>();
        }

        /**
         * Pages that fail to create (null) are skipped. True is still returned for any non-empty
         * list, and createPageGroup then drops the group if fewer than two pages survived.
         */
        protected Boolean createPages(Void... params) {
            if (images.size() > 0) {
                for (ImageItem item : images) {
                    Page p = pageModel.createFile(item.path, item.width, item.height, item.name, page);
                    if (p != null) {
                        pages.offer(p);
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Runs on the main thread after every image has been attempted.
         */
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
