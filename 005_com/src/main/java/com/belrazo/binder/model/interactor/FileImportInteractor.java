/*
 * Interface for adding content to a binder: init ties it to one binder, then each create or upload
 * method puts a whiteboard, URL, web note, image, PDF, video, clip, audio, location or resource
 * file into a given folder and reports the new BinderFile through its Callback. Some of these
 * methods also return the JsonResponse of the request they sent. A chat content filter listener
 * can be set, and an upload in progress can be cancelled per file.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.Map;

public interface FileImportInteractor extends Interactor {
    /**
     * Pair of ids, one feed and one file, passed to generateUploadFileFeed; both fields are public
     * and set directly by the caller.
     */
    class UploadFileFeed {
        public String mFeedId;
        public String mFileId;
    }

    /**
     * Sets the binder that the create and upload methods add files to.
     */
    void init(BinderObject binder);

    void setChatContentFilteredListener(OnChatContentFilteredListener listener);

    void createWhiteboardFile(BinderFolder folder, int width, int height, String name, boolean addComment, Callback<BinderFile> callback);

    /**
     * Returns the response of the request it sent, in addition to reporting the created file
     * through callback.
     */
    JsonResponse createUrlFile(BinderFolder folder, @NonNull String url, String name, boolean createComment, Callback<BinderFile> callback);

    void createWebNote(BinderFolder folder, @NonNull String url, String name, int offsetX, int offsetY,
                       String format, boolean addComment, ChatContent chatContent, int fileFormat,
                       Callback<BinderFile> callback);

    JsonResponse createImageFile(BinderFolder folder, @NonNull String filePath, String name,
                     long width, long height, String uploadImageType,
                     String uploadThumbnailPath, boolean addComment, ChatContent chatContent,
                     Callback<BinderFile> callback);


    void createPdfFile(BinderFolder folder, @NonNull String filePath, String name,
                       long width, long height, String fileName,
                       String filePath1, boolean addComment, Callback<BinderFile> callback);

    /**
     * Takes the file both as a Uri and as a path, plus its dimensions, duration, mime type and a
     * second path with a thumbnail aspect ratio.
     */
    JsonResponse createVideoFile(BinderFolder folder, Uri fileUri, String fileName, String filePath, long width, long height,
                                 long duration, String mimeType, String filePath2, long thumbAspectRatio,
                                 boolean mute, boolean info, ChatContent chatContent, Callback<BinderFile> callback);

    void createClipFile(BinderFolder folder, @NonNull String filePath, final String fileName,
                        long width, long height, String uploadImageType,
                        String uploadThumbnailPath, long duration, boolean addComment,
                        ChatContent chatContent, Callback<BinderFile> callback);

    void createAudioFile(BinderFolder folder, String path, String name, long width,
                                  long height, String mimeType, String thumbnailPath,
                                  long duration, boolean addComment, Callback<BinderFile> callback);

    JsonResponse createLocationFile(BinderFolder folder, String path, String imageType, long width, long height,
                                    String thumbData, Map<String, String> location, boolean addComment,
                                    ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * One overload takes the resource as a file system path, the next as a content Uri; both
     * report the created file the same way.
     */
    JsonResponse uploadResourceFile(BinderFolder folder, String path, String type, boolean addComment,
                                    ChatContent chatContent, Callback<BinderFile> callback);

    JsonResponse uploadResourceFile(BinderFolder folder, Uri uri, String type, boolean addComment,
                                    ChatContent chatContent, Callback<BinderFile> callback);

    void generateUploadFileFeed(UploadFileFeed feed);

    /**
     * Cancels the upload of the given file and reports the outcome through callback.
     */
    void cancelUploadingFile(@NonNull BinderFile file, Callback<Void> callback);

    void cleanup();

}
