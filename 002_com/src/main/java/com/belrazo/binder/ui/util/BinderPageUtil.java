/*
 * Static helpers that decide, from a page's numeric type code and a few of its fields, which
 * actions a page supports, pick display names, and produce images of a page. renderPage builds a
 * bitmap, either plain white or decoded from the page's background file. It then has drawPage
 * paint each element's SVG onto it through drawElement, and finally applies the page rotation.
 * showOriginalResource shows a white placeholder sized by createWhiteboardHolder, downloads the
 * original image, and loads it with Glide only if the view's tag still holds the same key. Several
 * checks build on one another: the list form of canSaveToAlbum loops over the single-page form,
 * and onCopyAddress and canCopyAddress both rely on getGeoLocationAddress.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.am.svg.SvgElement;
import com.am.svg.parser.SvgParser;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PageThumbKey;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import org.xmlpull.v1.XmlPullParserException;

public class BinderPageUtil {
    private static final String LOG_TAG = "BinderPageUtil";

    /**
     * Holds the fallback label that getSortFileType returns when the page is null or its type has
     * no mapping.
     */
    public interface InnerFileType {
        String UNKNOWN = "UNKNOWN";
    }

    private BinderPageUtil() {
    }

    /**
     * Builds a white rectangle whose intrinsic size follows the page's aspect ratio but stays
     * within the thumbnail maximum in AppDefs; a null page gives null.
     */
    public static Drawable createWhiteboardHolder(BinderPage page) {
        if (page == null) return null;
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        Rect padding = new Rect();
        drawable.setPadding(padding);
        int width = (int) page.getWidth();
        int height = (int) page.getHeight();
        // A non-positive page width or height is replaced by the matching maximum before any
        // scaling, so the later checks always see positive sizes.
        if (width <= 0) {
            width = AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[0];
        }
        if (height <= 0) {
            height = AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[1];
        }
        if (height > 0 && width > 0) {
            // Pages smaller than the maximum in both dimensions keep their own size.
            if (height < AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[1]
                    && width < AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[0]) {
                drawable.setIntrinsicWidth(width);
                drawable.setIntrinsicHeight(height);
            } else if ((height / width) > (AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[1] / AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[0])) {
                // Height is pinned to the maximum, and width is scaled by maxHeight/height; the
                // multiplication comes first so integer division loses less precision.
                drawable.setIntrinsicWidth(width
                        * AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[1] / height);
                drawable.setIntrinsicHeight(AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[1]);
            } else {
                // Width is pinned to the maximum, and height is scaled by maxWidth/width in the
                // same way.
                drawable.setIntrinsicWidth(AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[0]);
                drawable.setIntrinsicHeight(height
                        * AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[0] / width);
            }
        }
        drawable.getPaint().setColor(Color.WHITE);
        return drawable;
    }

    /**
     * Returns null only when either size is zero; other values, including negative ones, are used
     * as given.
     */
    public static Drawable createWhiteboardHolder(int width, int height) {
        if (width == 0 || height == 0) return null;
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        drawable.getPaint().setColor(Color.WHITE);
        return drawable;
    }

    /**
     * Annotation is refused for types 70, 40, 60, 30, 80 and 90, and for type 20 pages whose
     * source document name ends in .eml or .html. Every other type, including ones not listed
     * anywhere here, is allowed.
     */
    public static boolean isAnnotationAvailable(BinderPage page) {
        if (page == null) return false;
        boolean isNotSupport = false;
        int type = page.getType();
        if (type == 70
                || type == 40
                || type == 60
                || type == 30
                || type == 80
                || type == 90) {
            isNotSupport = true;
        }
        String docName = page.getOriginalDocumentName();
        // The document name is only consulted for type 20, and a null name leaves the page
        // allowed.
        if (type == 20 && docName != null && (docName.endsWith(".eml") || docName.endsWith(".html"))) {
            isNotSupport = true;
        }
        return !isNotSupport;
    }

    /**
     * Works like isAnnotationAvailable, except that type 20 is refused outright without looking at
     * the document name.
     */
    public static boolean isLaserAvailable(BinderPage page) {
        if (page == null) return false;
        boolean isNotSupport = false;
        int type = page.getType();
        if (type == 70
                || type == 40 || type == 60
                || type == 20
                || type == 30
                || type == 80
                || type == 90) {
            isNotSupport = true;
        }
        return !isNotSupport;
    }

    /**
     * Only type 60 supports cropping.
     */
    public static boolean isCropAvailable(BinderPage page) {
        if (page == null) return false;
        return page.getType() == 60;
    }

    /**
     * True only when the list is non-empty and every page passes the single-page check; the loop
     * stops at the first page that fails.
     */
    public static boolean canSaveToAlbum(List<BinderPage> pages) {
        if (null == pages || 0 == pages.size()) {
            return false;
        }
        for (BinderPage page : pages) {
            if (!canSaveToAlbum(page)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the address from the page's geo_location tag, which holds JSON. Returns null for pages
     * not of type 90, for missing tags, for an empty tag, or for JSON that JSONUtil cannot parse,
     * and logs each of these cases.
     */
    public static String getGeoLocationAddress(BinderPage page) {
        if (page == null) return null;
        if (page.getType() != 90) {
            return null;
        }
        Map<String, String> properties = page.getPageTags();
        if (properties == null) {
            Log.e(LOG_TAG, "page.getPageTags() null ");
            return null;
        }
        String geoLocationStr = properties.get("geo_location");
        if (TextUtils.isEmpty(geoLocationStr)) {
            Log.e(LOG_TAG, "getLocation() geoLocation null ");
            return null;
        }

        Map<String, Object> geoLocation = JSONUtil.parse(geoLocationStr);
        if (null == geoLocation) {
            Log.e(LOG_TAG, "getLocation() map null ");
            return null;
        }
        // Null if the parsed JSON has no address key.
        return (String) geoLocation.get("address");
    }

    /**
     * Maps the page type to a localized generic name. Types with no branch here, such as 40, 80, 1
     * or 999, give an empty string.
     */
    public static String getDefaultFileName(BinderPage page) {
        if (page == null) return "";
        String fileName = "";
        int pageType = page.getType();
        if (pageType == 60) {
            fileName = ApplicationDelegate.getString(R.string.Web_Page);
        } else if (pageType == 0) {
            fileName = ApplicationDelegate.getString(R.string.Whiteboard);
        } else if (pageType == 20) {
            fileName = ApplicationDelegate.getString(R.string.Note);
        } else if (pageType == 10) {
            fileName = ApplicationDelegate.getString(R.string.Image_File);
        } else if (pageType == 30) {
            fileName = ApplicationDelegate.getString(R.string.Video_File);
        } else if (pageType == 50) {
            fileName = ApplicationDelegate.getString(R.string.PDF_File);
        } else if (pageType == 70) {
            fileName = ApplicationDelegate.getString(R.string.Clip_File);
        } else if (pageType == 90) {
            fileName = ApplicationDelegate.getString(R.string.Location);
        }
        return fileName;
    }

    /**
     * Does nothing when the page has no geo address; otherwise it copies the address to the
     * clipboard and confirms with a long toast.
     */
    public static void onCopyAddress(BinderPage page) {
        if (page == null) return;
        String address = getGeoLocationAddress(page);
        if (null == address) return;
        ClipboardUtil.copyToClipboard(ApplicationDelegate.getContext(), address);
        UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    /**
     * Type 0 is signable even without a thumbnail. Any other page needs a thumbnail, must not be
     * one of the listed types, and must not be a GIF.
     */
    public static boolean canSign(@NonNull BinderPage page) {
        int pageType = page.getType();
        if (pageType == 0) {
            return true;
        }
        if (!page.hasThumbnail()) return false;
        if (pageType == 60 || pageType == 20 || pageType == 70 || pageType == 30 || pageType == 40 || pageType == 90 || pageType == 999 || pageType == 1 || pageType == 80) {
            return false;
        }
        if (page.isGif())
            return false;
        return true;
    }

    public static boolean canCopyAddress(BinderPage page) {
        return !TextUtils.isEmpty(getGeoLocationAddress(page));
    }

    /**
     * page.getFile() must be non-null, since it is dereferenced directly; the result is true when
     * that file holds more than one page.
     */
    public static boolean canRearrange(@NonNull BinderPage page) {
        return page.getFile().getPageCount() > 1;
    }

    public static boolean canViewOriginalImage(@NonNull BinderPage page) {
        return page.hasOriginalImage();
    }

    /**
     * Rotation is refused for the listed types and for any GIF page. Unlike isLaserAvailable, this
     * list also includes type 0.
     */
    public static boolean canRotate(BinderPage page) {
        if (page == null) return false;
        boolean notSupport = false;
        int type = page.getType();
        if (type == 70
                || type == 0 || type == 40
                || type == 60
                || type == 20
                || type == 30
                || type == 80
                || type == 90) {
            notSupport = true;
        }
        if (page.isGif()) {
            notSupport = true;
        }
        return !notSupport;
    }

    /**
     * Only types 10, 30, 70, 20, 50 and 0 can be saved; any other type, or a null page, gives
     * false.
     */
    public static boolean canSaveToAlbum(BinderPage page) {
        if (page == null) return false;
        int type = page.getType();
        if (type == 10
                || type == 30
                || type == 70
                || type == 20
                || type == 50
                || type == 0) {
            return true;
        }
        return false;
    }

    public static boolean hasElements(BinderPage page) {
        return page != null && page.getElementCount() > 0;
    }

    /**
     * A page takes its file's name if it has a file, and its own name otherwise; an empty result
     * falls back to the type-based default. A file with an empty name uses the default of its
     * first page. Any other entity type, or null, gives null.
     */
    public static String getPageName(EntityBase item){
        String name  = null;
        if (item == null) {
            return name;
        }
        if (item instanceof BinderPage) {
            BinderPage page = (BinderPage) item;
            BinderFile file = page.getFile();
            name = file != null ? file.getName() : page.getName();
            if (TextUtils.isEmpty(name)) {
                name  = BinderPageUtil.getDefaultFileName(page);
            }
        } else if (item instanceof BinderFile){
            BinderFile file = (BinderFile) item;
            name  = file.getName();
            if (TextUtils.isEmpty(name)){
                BinderPage page = file.getFirstPage();
                name  = BinderPageUtil.getDefaultFileName(page);
            }
        }
        return name;
    }

    /**
     * Returns a bitmap of the page, with its elements drawn when enableDraw is set, rotated by the
     * page rotation. Returns null on null arguments, on a page that is not ready, or on any
     * failure while creating or drawing.
     */
    public static Bitmap renderPage(PageElementsDataProvider pageElementsDataProvider, BinderPage page, boolean enableDraw) {
        if (null == page || null == pageElementsDataProvider) {
            return null;
        }
        Bitmap bitmap = null;
        // Type 0 starts from a white ARGB_8888 bitmap of the page size instead of a decoded file.
        if (page.getType() == 0) {
            try {
                bitmap = Bitmap.createBitmap((int) page.getWidth(), (int) page.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                drawPage(bitmap, pageElementsDataProvider, page, enableDraw);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Error when draw image.{}", e);
                bitmap = null;
            }
        } else {
            String backgroundPath = page.getBackgroundPath();
            // Other types need a non-empty background path and must pass isReady; otherwise no
            // bitmap is produced.
            if (TextUtils.isEmpty(backgroundPath) || !isReady(page)) return null;
            try {
                // The file is decoded with the page's width and height as targets, and elements
                // are then drawn over it.
                bitmap = ImageResizer.decodeFile(backgroundPath, (int) page.getWidth(), (int) page.getHeight(), true);
                drawPage(bitmap, pageElementsDataProvider, page, enableDraw);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Error when draw image.{}", e);
                bitmap = null;
            }
        }
        // Rotation is reduced modulo 360, so 450 becomes 90, and a result of 0 skips the rotate
        // step. Negative values keep their sign, so -90 stays -90.
        long rotation = page.getRotation() % 360l;
        if (bitmap != null && rotation != 0) {
            bitmap = AndroidUtils.rotateImage((int) rotation, bitmap);
        }
        return bitmap;
    }

    /**
     * Paints elements only for the types isDrawable accepts (0, 10, 50) and only when enableDraw
     * is true; otherwise the bitmap is left as it is. Elements are drawn in the provider's order,
     * so later ones cover earlier ones.
     */
    private static void drawPage(Bitmap bitmap, PageElementsDataProvider pageElementsDataProvider, BinderPage page, boolean enableDraw) {
        if (null == bitmap) return;
        if (page == null || pageElementsDataProvider == null) return;
        Canvas canvas = new Canvas(bitmap);
        if (isDrawable(page) && enableDraw) {
            List<BinderPageElement> elementList = pageElementsDataProvider.getPageElements(page);
            if (null != elementList) {
                for (BinderPageElement element : elementList) {
                    drawElement(canvas, element);
                }
            }
        }
    }

    /**
     * Parses the element's SVG tag and draws each resulting SvgElement onto the canvas. A parse or
     * IO error is printed and stops only this element, because each drawElement call has its own
     * try.
     */
    private static void drawElement(Canvas canvas, final BinderPageElement pageElement) {
        if (pageElement == null) return;
        try {
            List<SvgElement> drawableList = (List<SvgElement>) (List) SvgParser.parse(pageElement.getSvgTag()).getElements();
            SvgElement drawElement = null;
            for (int i = 0; i < drawableList.size(); i++) {
                drawElement = drawableList.get(i);
                // For rendering, the callback only needs to look up resources: create, update and
                // delete do nothing, and deletion is always permitted.
                drawElement.setModelCallback(new ModelCallback() {
                    @Override
                    public void createElement(String serializedSvg, String type, int layer, List<String> bindTo, List<String> resources, Interactor.Callback<Void> callback) {

                    }

                    @Override
                    public void updateElement(String id, String serializedSvg, int layer, List<String> bindTo, List<String> resources, Interactor.Callback<Void> callback) {

                    }

                    @Override
                    public void deleteElement(String id, int layer, Interactor.Callback<Void> callback) {

                    }

                    @Override
                    public void getResourcePath(String elementID, String resourceID, final Interactor.Callback<String> callback) {
                        // Resource paths are fetched through the page element; results are passed
                        // on to the SVG element's callback, and errors are also logged.
                        pageElement.fetchResourcePath(resourceID, new Interactor.Callback<String>() {
                            @Override
                            public void onCompleted(String path) {
                                callback.onCompleted(path);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(LOG_TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, message);
                                callback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public boolean canDeleteElement(String id) {
                        return true;
                    }
                });
                // The element gets the page element's id before its resources are loaded.
                drawElement.setUniqueId(pageElement.getId());
                // draw follows immediately after this request; completion and errors are not acted
                // on here.
                drawElement.loadResources(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void data) {

                    }

                    @Override
                    public void onError(int errorCode, String message) {

                    }
                });
                drawElement.draw(canvas);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Types 10 and 50 need a background path, and types 20, 30, 40 and 70 need a vector path;
     * every other type counts as ready.
     */
    public static boolean isReady(BinderPage page) {
        if (page == null) return false;
        boolean result = true;
        int type = page.getType();
        switch (type) {
            case 10:
            case 50:
                result = !StringUtils.isEmpty(page.getBackgroundPath());
                break;

            case 20:
            case 30:
            case 40:
            case 70:
                String vectorPath = page.getVectorPath();
                result = vectorPath != null && !vectorPath.isEmpty();
                break;
        }
        return result;
    }

    /**
     * @return page is drawable
     */
    public static boolean isDrawable(BinderPage page) {
        if (page == null) return false;
        int type = page.getType();
        return type == 0 || type == 10 || type == 50;
    }

    /**
     * True when the list is non-empty and all pages share one type. The first page's type is the
     * reference, and the loop stops at the first mismatch.
     */
    public static boolean canOpenIn(List<BinderPage> pages) {
        if (pages == null || pages.size() == 0) return false;
        boolean same = true;
        int type = -1;
        for (BinderPage page : pages) {
            if (type == -1) {
                type = page.getType();
            } else {
                if (type != page.getType()) {
                    same = false;
                    break;
                }
            }
        }
        return same;
    }

    /**
     * True as soon as any page has at least one element; null arguments or an empty list give
     * false.
     */
    public static boolean hasAnnotations(PageElementsDataProvider pageElementsDataProvider, List<BinderPage> pages) {
        if (null == pageElementsDataProvider || null == pages) {
            return false;
        }
        for (int i = 0; i < pages.size(); i++) {
            if (hasAnnotations(pageElementsDataProvider, pages.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any element the provider returns for the page counts as an annotation.
     */
    public static boolean hasAnnotations(PageElementsDataProvider pageElementsDataProvider, BinderPage page) {
        if (null == pageElementsDataProvider || null == page) {
            return false;
        }
        List<BinderPageElement> elementList = pageElementsDataProvider.getPageElements(page);
        if(elementList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses the address from the bitmap's geo_location JSON tag when it is present and non-empty;
     * otherwise it returns the localized Location string wrapped in square brackets.
     */
    public static String getGeoLocationFileDefaultName(ImageProcessor.BitmapInfo bitmapInfo, Context context) {
        String address = null;
        String geoLocationStr = bitmapInfo.tags.get("geo_location");
        if (geoLocationStr != null) {
            Map<String, Object> geoLocation = JSONUtil.parse(geoLocationStr);
            if (geoLocation != null) {
                address = (String) geoLocation.get("address");
            }
        }
        if (TextUtils.isEmpty(address)) {
            address = "[" + context.getString(R.string.Location) + "]";
        }
        return address;
    }

    /**
     * A page without a file counts as the first page; otherwise it is compared with its file's
     * first page using isSameBinderPage.
     */
    public static boolean isFirstPage(BinderPage page) {
        BinderFile file = page.getFile();
        if (file != null) {
            return isSameBinderPage(page, file.getFirstPage());
        } else {
            return true;
        }
    }

    /**
     * The same object always matches. Otherwise both ids must be non-empty and equal, so two
     * distinct pages with empty ids never match.
     */
    public static boolean isSameBinderPage(BinderPage page, BinderPage to) {
        if (null == to || null == page) {
            return false;
        }
        if (page == to) {
            return true;
        }
        if ((StringUtils.isEmpty(page.getId()) || StringUtils.isEmpty(to.getId()))) {
            return false;
        }
        return page.getId().equals(to.getId());
    }

    /**
     * Uses the page-sized white rectangle from createWhiteboardHolder as the placeholder.
     */
    public static void showOriginalResource(BinderPage page, ImageView imageView) {
        Drawable placeholder = BinderPageUtil.createWhiteboardHolder(page);
        showOriginalResource(page, imageView, placeholder);
    }

    public static void showOriginalResource(final BinderPage page, final ImageView imageView, final Drawable placeholder) {
        if (page == null || imageView == null) return;
        // The key joins object id, page id and thumbnail sequence, so a new thumbnail sequence
        // forces a reload.
        final String key = String.format("%s/%s/%s", page.getObjectId(), page.getId(), page.getThumbnailSequence());
        String currentKey = (String) imageView.getTag(R.id.glide_image_view_tag);
        // If the view already carries this same key, nothing is done, so a view bound again to the
        // same page does not reload; any empty key always triggers a load.
        if (TextUtils.isEmpty(currentKey) || TextUtils.isEmpty(key) || !TextUtils.equals(currentKey, key)) {
            imageView.setTag(R.id.glide_image_view_tag, key);
            imageView.setImageDrawable(placeholder);
            page.downloadOriginalImage(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String url, String path) {
                    // The tag is checked again on completion because the view may have been bound
                    // to another page during the download; a result whose key no longer matches is
                    // dropped.
                    if (imageView != null && TextUtils.equals(key, (String) imageView.getTag(R.id.glide_image_view_tag))) {
                        RequestBuilder<GifDrawable> requestBuilder = Glide.with(ApplicationDelegate.getContext()).asGif().load(path);
                        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
                        // The PageThumbKey signature ties Glide's cached result to this page, and
                        // the placeholder stays visible until the GIF loads and cross-fades in.
                        requestBuilder.apply(RequestOptions.signatureOf(PageThumbKey.obtain(page))
                                        .centerInside()
                                        .placeholder(placeholder)
                                        .centerInside()).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
                    }
                }

                // Download errors and progress are ignored, so on failure the placeholder stays in
                // the view.
                @Override
                public void onError(String url, int errorCode, String message) {

                }

                @Override
                public void onProgressUpdate(String url, long current, long max) {

                }
            });
        }
    }

    /**
     * Maps the type to a fixed label; a null page or a type with no branch gives UNKNOWN.
     */
    public static String getSortFileType(BinderPage page) {
        String fileType = InnerFileType.UNKNOWN;
        if (null != page) {
            int pageType = page.getType();
            if (pageType == 60) {
                fileType = "URL";
            } else if (pageType == 0) {
                fileType = "WHITEBOARD";
            } else if (pageType == 20) {
                fileType = "WEB";
            } else if (pageType == 10) {
                fileType = "IMAGE";
            } else if (pageType == 30) {
                fileType = "VIDEO";
            } else if (pageType == 50) {
                fileType = "PDF";
            } else if (pageType == 70) {
                fileType = "NOTE";
            } else if (pageType == 90) {
                fileType = "GEO";
            } else if (pageType == 40) {
                fileType = "AUDIO";
            }
        }
        return fileType;
    }

}
