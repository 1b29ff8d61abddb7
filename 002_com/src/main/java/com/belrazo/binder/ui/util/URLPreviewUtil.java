/*
 * Finds a single web link in comment text, fetches that page in the background with Jsoup, and
 * builds a preview of title, subtitle, image and timestamp from the page's Open Graph and HTML
 * metadata. parseURL runs the fetch on an AsyncTask and reports the outcome through a
 * ParseURLListener. getURLPreviewStatus and getURLPreviewData decode the JSON string from
 * BinderComment.getURLPreview into URLPreviewData with Gson, using the @SerializedName keys. The
 * timestamp stored at parse time lets a preview with no title or subtitle count as loading for ten
 * seconds and as invalid after that.
 */
package com.belrazo.binder.ui.util;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.isdk.util.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class URLPreviewUtil {

    public static String REGEX = "\\b((?:https?:\\/\\/)([-a-z\\d]+(?:\\.[-a-z\\d]+)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?))(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/\\])";
    /**
     * Loading window in milliseconds, 10 * 1000 = 10 seconds, compared against the age of
     * URLPreviewData.timestamp.
     */
    public static final int LOADING_TIME = 10 * 1000;

    /**
     * Each fetch ends in onParseSuccess with the built preview, or in onParseError when the fetch
     * threw an IOException.
     */
    public interface ParseURLListener {
        void onParseSuccess(URLPreviewData data);
        void onParseError();
    }

    /**
     * Result codes of getURLPreviewStatus.
     */
    public interface URLPreviewStatus {
        int URL_STATUS_LOADING = 1;
        int URL_STATUS_INVALID = 2;
        int URL_STATUS_NORMAL = 3;
        int URL_STATUS_NONE = 4;
    }

    /**
     * Preview record that Gson maps to and from JSON. timestamp holds epoch milliseconds taken
     * when parseURL built it.
     */
    public static class URLPreviewData {

        @SerializedName("url")
        private String url;
        @SerializedName("title")
        private String title;
        @SerializedName("subtitle")
        private String subtitle;
        @SerializedName("image")
        private String image;
        @SerializedName("timestamp")
        private long timestamp;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * onParseError and onParseSuccess both run on the main thread via onPostExecute.
     */
    public static void parseURL(@NonNull final String url, @NonNull final ParseURLListener listener) {
        AsyncTask asyncTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {

                Document doc;
                try {
                    if (url.toLowerCase().startsWith("http://")) {
                        doc = Jsoup.connect("https://" + url.substring(7)).get();
                    } else {
                        doc = Jsoup.connect(url).get();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning the exception makes onPostExecute skip onParseSuccess, so only the
                    // error callback is delivered, on the main thread.
                    return e;
                }

                URLPreviewData data = new URLPreviewData();

                // The stored url is rewritten the same way, so it names the page that was actually
                // fetched.
                if (url.toLowerCase().startsWith("http://")) {
                    data.setUrl("https://" + url.substring(7));
                } else {
                    data.setUrl(url);
                }

                // The title falls back in order: og:title content, then the document's title
                // element, then the host name of the original url. Jsoup's attr returns "" for a
                // missing attribute, so an empty content value also moves to the next fallback.
                String title = "";
                Elements elements = doc.select("meta[property=og:title]");
                if (elements.size() > 0) {
                    title = elements.get(0).attr("content");
                }
                if (TextUtils.isEmpty(title)) {
                    title = doc.title();
                    if (TextUtils.isEmpty(title)) {
                        title = getHostName(url);
                    }
                }
                data.setTitle(title);

                // The subtitle falls back in order: og:description, then meta name=description,
                // then the https-form URL itself. A non-empty url therefore never yields an empty
                // subtitle.
                String subTitle = "";
                elements = doc.select("meta[property=og:description]");
                if (elements.size() > 0) {
                    subTitle = elements.get(0).attr("content");
                }
                if (TextUtils.isEmpty(subTitle)) {
                    elements = doc.select("meta[name=description]");
                    if (elements.size() > 0) {
                        subTitle = elements.get(0).attr("content");
                    }
                    if (TextUtils.isEmpty(subTitle)) {
                        if (url.toLowerCase().startsWith("http://")) {
                            subTitle = "https://" + url.substring(7);
                        } else {
                            subTitle = url;
                        }
                    }
                }
                data.setSubtitle(subTitle);

                // The image has no fallback and stays "" when the page has no og:image.
                String image = "";
                elements = doc.select("meta[property=og:image]");
                if (elements.size() > 0) {
                    image = elements.get(0).attr("content");
                }
                data.setImage(image);

                // getURLPreviewStatus measures the age of a preview that lacks text from this
                // value.
                data.setTimestamp(System.currentTimeMillis());

                return data;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (listener != null && o instanceof URLPreviewData) {
                    listener.onParseSuccess((URLPreviewData)o);
                } else if (listener != null && o instanceof IOException) {
                    listener.onParseError();
                }
            }
        };
        // The argument array is ignored: doInBackground reads the captured url instead.
        asyncTask.execute(new Object[]{url});

    }

    /**
     * Returns a link only when the text holds exactly one match. With zero matches it returns "".
     * With one match it returns that link. With two or three, every later match resets the result
     * to "".
     */
    public static String getUrl(String text) {
        String result = "";

        Pattern pattern = Pattern.compile(REGEX,
            Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        int count = 0;
        while (matcher.find()) {
            count++;
            if (count == 1) {
                result = matcher.group();
            } else { // If more than 1 URL, will show no URLs
                result = "";
            }
        }

        return result;
    }

    public static String getUrlForHttps(@NonNull String url) {
        String result = url;
        if (result.toLowerCase().startsWith("http://")) {
            result = "https://" + result.substring(7);
        }
        return result;
    }

    /**
     * Order of checks: no stored JSON gives NONE, and title and subtitle both empty gives LOADING
     * or INVALID by age. Otherwise the result is NORMAL. For example, a preview stamped 4000 ms
     * ago is LOADING, because 4000 < 10000, while one stamped 12000 ms ago is INVALID.
     */
    public static int getURLPreviewStatus(@NonNull BinderComment binderComment) {
        String json = binderComment.getURLPreview();
        if (TextUtils.isEmpty(json)) {
            return URLPreviewStatus.URL_STATUS_NONE;
        }

        try {
            URLPreviewData data = new Gson().fromJson(json, URLPreviewData.class);
            if (TextUtils.isEmpty(data.getTitle()) && TextUtils.isEmpty(data.getSubtitle())) {
                // No title or subtitle yet: still loading within 10 seconds, invalid afterwards
                long currentTime = System.currentTimeMillis();
                if (currentTime - data.getTimestamp() < LOADING_TIME) {
                    // means loading
                    return URLPreviewStatus.URL_STATUS_LOADING;
                } else {
                    return URLPreviewStatus.URL_STATUS_INVALID;
                }

            }

            return URLPreviewStatus.URL_STATUS_NORMAL;
        } catch (Exception e) {
            // This catches Gson syntax errors, and also the NullPointerException thrown when the
            // JSON text is "null", because fromJson then returns null.
            return URLPreviewStatus.URL_STATUS_NONE;
        }
    }

    /**
     * Returns null when no preview is stored. Unlike getURLPreviewStatus, this method does not
     * catch errors from parsing the JSON.
     */
    public static URLPreviewData getURLPreviewData(@NonNull BinderComment binderComment) {
        String json = binderComment.getURLPreview();
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return new Gson().fromJson(json, URLPreviewData.class);
    }

    /**
     * Takes the host part through java.net.URL. Any text that URL rejects, such as a link without
     * a scheme, is returned whole.
     */
    public static String getHostName(String url)
    {
        String hostName = "";
        try {
            URL parsedUrl = new URL(url);
            hostName = parsedUrl.getHost();
        } catch (MalformedURLException e) {
            hostName = url;
        }
        return hostName;
    }
}
