/*
 * Turns one page into a local file and offers it to other apps through a chooser. onPreExecute
 * registers on the event bus; if the page's content is not local yet, it adds the page to
 * pendingPages and shows a progress dialog. Progress events for that page update the dialog and
 * remove the page once its download completes or fails. doInBackground tries to build the file,
 * and if that fails it polls every 500 ms until nothing is pending, then tries once more.
 * onPostExecute unregisters, dismisses the dialog and shares the file with a MIME type taken from
 * the page type.
 */
package com.belrazo.binder.share2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.PageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;


@SuppressWarnings({"rawtypes", "unchecked"})
public class OpenPageInTask extends AsyncTask<Boolean , Integer , File> {

	private final Context context;
	private final PageItem page;
	private final BoardBase pageManager;

	// doInBackground polls this list while the event handler removes entries on another thread,
	// hence the synchronized Vector.
	private final Vector<PageItem> pendingPages = new Vector<PageItem>();
	private ProgressDialog progressDialog;

	public OpenPageInTask(Context context, BoardBase pageManager, PageItem page) {
		this.context = context;
		this.pageManager = pageManager;
		this.page = page;
	}

	// Receives events only while registered, between onPreExecute and onPostExecute. first and
	// second hold the current and total counts.
	@Subscribe
	public void onBoardViewEvent(PairEvent event) {
		switch (event.getCode()) {
		case 140: // page download progress
			PageItem pi = (PageItem) event.getPayload();
			if (isPending(pi)) {
				Long current = (Long) event.first;
				Long count = (Long) event.second;
				onDownloadProgress(pi, current, count);
			}
			break;
		default:
			break;
		}
	}

	// Pages are matched with isSamePage, not by identity.
	private boolean isPending(PageItem page) {
		if (pendingPages != null && !pendingPages.isEmpty()) {
			for (PageItem bi : pendingPages) {
				if (bi != null && bi.isSamePage(page)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onPreExecute() {
		Logger.debug("OpenPageInTask", "onPreExecute()");
		EventBus.getInstance().register(this);

		boolean download = needsDownload();
		if (download) {
			pendingPages.add(page);
			showProgressDialog(100);
		}
	}

	// Image-like types need a background, and web, video and note pages need a vector URL; an
	// empty value means a download is needed. Any other type, or a missing page or type, gives
	// false.
	private boolean needsDownload() {
		if (page == null) {
			return false;
		}
		BinderTypes.PageType pageType = page.getPageType();
		if (pageType == null) {
			return false;
		}
		switch (pageType) {
			case PAGE_TYPE_WHITEBOARD:
			case PAGE_TYPE_IMAGE:
			case PAGE_TYPE_PDF:
				return TextUtils.isEmpty(page.getBackgroundOrLoad());
			case PAGE_TYPE_WEB:
			case PAGE_TYPE_VIDEO:
			case PAGE_TYPE_NOTE:
				return TextUtils.isEmpty(page.loadVectorUrl());
		}
		return false;
	}

	@Override
	protected File doInBackground(Boolean... params) {
		// With no parameter the result is null, and onPostExecute then shows the not-ready toast.
		if (params == null || params.length == 0) {
			return null;
		}
		boolean withAnnotation = params[0];

		File file = prepareLocalFile(withAnnotation);
		if (file != null) {
			Logger.debug("OpenPageInTask", "doInBackground(), local path: " + file);
			return file;
		}
		// need download
		Logger.debug("OpenPageInTask", "doInBackground(), downloading...");
		try {
			// Returns at once when no download was queued. An interrupt from cancel(true) also
			// ends the wait.
			while (!pendingPages.isEmpty()) {
					Thread.sleep(500L);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Logger.debug("OpenPageInTask", "doInBackground(), downloaded");
		// Second and last attempt after the pending download has finished or failed.
		return prepareLocalFile(withAnnotation);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values != null && values.length > 0) {
			int progress = values[0];
			if (progressDialog != null) {
				progressDialog.setProgress(progress);
			}
		}
	}

	@Override
	protected void onPostExecute(File file) {
		Logger.debug("OpenPageInTask", "onPostExecute(), local path: " + file);
		EventBus.getInstance().unregister(this);

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		sharePage(file, getMimeType(page));
	}

	// Whiteboard, image and PDF pages are rendered to a bitmap and saved as a PNG. Web, note and
	// video pages use their vector path directly. A null result tells doInBackground to wait for
	// the download.
	private File prepareLocalFile(boolean withAnnotation) {
		if (page == null) {
			Logger.warn("OpenPageInTask", "process(), no this page");
			return null;
		}
		BinderTypes.PageType pageType = page.getPageType();
		if (pageType == null) {
			Logger.warn("OpenPageInTask", "process(), no page type");
			return null;
		}
		FileOutputStream out = null;
		switch (pageType) {
			case PAGE_TYPE_WHITEBOARD:
			case PAGE_TYPE_IMAGE:
			case PAGE_TYPE_PDF: {
				Bitmap bitmap = PageUtils.renderPage(pageManager, page, withAnnotation);
				if (bitmap == null) {
					return null;
				}
				try {
					File target = createTempPageFile(ApplicationDelegate.getContext(), page, ".png");
					if (target == null) {
						return null;
					}
					out = new FileOutputStream(target);
					// PNG is lossless, so the quality value of 100 has no effect. The finally
					// block closes the stream even after the target is returned.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					return target;
				} catch (IOException e) {
					Logger.error("OpenPageInTask", "Error when save bitmap.", e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
			case PAGE_TYPE_WEB:
			case PAGE_TYPE_NOTE:
			case PAGE_TYPE_VIDEO: {
				String vector = page.loadVectorUrl();
				if (!TextUtils.isEmpty(vector)) {
					return new File(vector);
				}
			}
			break;
		}
		return null;
	}

	// A maximum of 100 matches the percentages published by onDownloadProgress.
	private void showProgressDialog(int max) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(ApplicationDelegate.getString(R.string.Downloading));
		progressDialog.setMax(max);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
	}

	// Sends the file as a file URI in EXTRA_STREAM; a missing or null file shows a toast instead
	// of the chooser.
	private void sharePage(File file, String mime) {
		if (context == null) {
			return;
		}
		if (file == null || !file.exists()) {
			AppUtils.showLongToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		Uri fileUri = Uri.fromFile(file);
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		intent.setType(mime);
		context.startActivity(Intent.createChooser(intent, ApplicationDelegate.getString(R.string.Open_in)));
	}

	// A total of 0 is ignored so the division below never runs with it. For current 512 of 2048
	// the progress is 25. Reaching the total, or a count of -1, removes the page from
	// pendingPages, which ends the background poll.
	private void onDownloadProgress(PageItem page, long current, long count) {
		if (count == 0L) return;

		if (current == count) {
			onDownloadComplete(page);
		}
		if (current == -1 || count == -1) {
			onDownloadError(page);
		}
		int progress = (int)(current * 1.0 / count * 100);
		super.publishProgress(progress);
	}

	private void onDownloadError(PageItem page) {
		removePending(page);
	}

	private void onDownloadComplete(PageItem page) {
		super.publishProgress(100);
		removePending(page);
	}

	// File.createTempFile needs a prefix of at least three characters, so shorter names are padded
	// with underscores: "ab" becomes "ab_" and "a" becomes "a__". An empty extension falls back to
	// getFileExtension.
	private File createTempPageFile(Context context, PageItem page, String extension) {
		try {
			String sourceName = org.apache.commons.io.FilenameUtils.getBaseName(BinderDisplayUtils.getPageSourceName(page));
			if (TextUtils.isEmpty(sourceName)) {
				sourceName = page.getPageKey();
			}
			if (sourceName.length() < 3) {
				sourceName = sourceName + "___".substring(sourceName.length());
			}
			String suffix = extension;
			if (TextUtils.isEmpty(suffix)) {
				suffix = getFileExtension(page);
			}
			return File.createTempFile(sourceName, suffix, context.getExternalCacheDir());
		} catch (IOException e) {
			Logger.error("OpenPageInTask", "Error when create temp file.", e);
		}
		return null;
	}

	// PDF and web pages get fixed suffixes. Other types take the extension of the first non-empty
	// value among original path, local vector and title, so "scan.jpeg" gives ".jpeg". If none is
	// set, the result is an empty string.
	private String getFileExtension(PageItem page) {
		BinderTypes.PageType pt = page.getPageType();
		switch (pt) {
			case PAGE_TYPE_PDF:
				return ".pdf";
			case PAGE_TYPE_WEB:
				return ".html";
		}
		String path = page.getOriginalPath();
		if (!TextUtils.isEmpty(path)) {
			return "." + org.apache.commons.io.FilenameUtils.getExtension(path);
		} else {
			path = page.getLocalVector();
			if (!TextUtils.isEmpty(path)) {
				return "." + org.apache.commons.io.FilenameUtils.getExtension(path);
			} else {
				path = page.getPageTitle();
				if (!TextUtils.isEmpty(path)) {
					return "." + org.apache.commons.io.FilenameUtils.getExtension(path);
				}
			}
		}
		return "";
	}

	// Removes only the first matching entry.
	private void removePending(PageItem page) {
		if (pendingPages != null) {
			Iterator<PageItem> iterator = pendingPages.iterator();
			while (iterator.hasNext()) {
				PageItem bi = iterator.next();
				if (bi != null && bi.isSamePage(page)) {
					iterator.remove();
					break;
				}
			}
		}
	}

	// Types not listed here, and a missing page or type, give null.
	private String getMimeType(PageItem page) {
		if (page == null) {
			return null;
		}
		BinderTypes.PageType pageType = page.getPageType();
		if (pageType == null) {
			return null;
		}
		switch (pageType) {
		case PAGE_TYPE_WHITEBOARD:
			return "image/*";
		case PAGE_TYPE_IMAGE:
			return "image/*";
		case PAGE_TYPE_PDF:
			return "application/pdf";
		case PAGE_TYPE_WEB:
			return "text/html";
		case PAGE_TYPE_VIDEO:
			return "video/*";
		case PAGE_TYPE_NOTE:
			return "video/*";
		case PAGE_TYPE_AUDIO:
			return "audio/*";
		case PAGE_TYPE_DESKTOPSHARE:
			return "image/*";
		case PAGE_TYPE_URL:
			return "text/plain";
		default:
			break;
		}
		return null;
	}
}
