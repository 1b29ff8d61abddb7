/*
 * Declares how files are added to a binder: init takes the target binder, and each create method
 * builds one kind of file (whiteboard, URL, web page, image, PDF, video, clip, audio or location)
 * in a given folder. Each create method hands the resulting BinderFile to its callback.
 * uploadResourceFile adds a file from a resource path, and generateUploadFileFeed works with the
 * small UploadFileFeed holder of file and feed ids.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;

import java.util.Map;

public interface FileImportInteractor extends Interactor {
    void init(BinderObject binder);

    void createWhiteboardFile(BinderFolder folder, int bgResId, int bgColor, String filename,
                              Interactor.Callback<BinderFile> callback);

    void createUrlFile(BinderFolder folder, @NonNull String url, String filename, Interactor
            .Callback<BinderFile> callback);

    /**
     * Web files carry a width, a height and a hash alongside the URL, which plain URL files do
     * not.
     */
    void createWebFile(BinderFolder folder, @NonNull String url, String filename, int width,
                       int height, String hash, Interactor.Callback<BinderFile> callback);

    void createImageFile(BinderFolder folder, @NonNull String filename,
                         String description, long width, long height, String mimeType,
                         String localpath, Interactor.Callback<BinderFile> callback);

    void createPdfFile(BinderFolder folder, @NonNull String filename,
                       String description, long width, long height, String mimeType,
                       String localpath, Interactor.Callback<BinderFile> callback);

    void createVideoFile(BinderFolder folder, @NonNull String filename,
                         String description, long width, long height, String mimeType,
                         String localpath, long length, Interactor.Callback<BinderFile> callback);

    void createClipFile(BinderFolder folder, @NonNull String filename,
                        String description, long width, long height, String mimeType,
                        String localpath, long length, Interactor.Callback<BinderFile> callback);

    void createAudioFile(BinderFolder folder, String filename,
                         String description, long width, long height, String mimeType,
                         String localpath, long length, Interactor.Callback<BinderFile> callback);

    /**
     * Unlike the media methods, this one takes lat and lon as longs, along with a place name and a
     * string map of extra metadata, instead of a local path.
     */
    void createLocationFile(BinderFolder folder, String filename,
                         String description, long lat, long lon, String placeName, Map<String, String> metaData,
                         Interactor.Callback<BinderFile> callback);

    void uploadResourceFile(BinderFolder folder, String resourcePath, String filename,
            Interactor.Callback<BinderFile> callback);

    /**
     * A plain mutable pair of ids with no behavior; generateUploadFileFeed takes it as its only
     * argument.
     */
    public static class UploadFileFeed {
        public String mFileId;
        public String mFeedId;
    }

    void generateUploadFileFeed(UploadFileFeed ufs);
}
