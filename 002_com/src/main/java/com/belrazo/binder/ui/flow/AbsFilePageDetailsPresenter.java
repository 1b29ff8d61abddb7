/*
 * Drives the file and page actions of a flow detail screen: sharing a page by public link,
 * building download links, emailing a shared link, deleting a file and loading page elements. Once
 * the binder loads, a file interactor is bound to it, and most actions go through that interactor
 * and report back to the view, with progress shown while a request runs. A successful page share
 * stores the page so that a later invite event can email its public link. Subclasses supply the
 * item type and how an item is shared.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flow.file.FileFlowDetailsView;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbsFilePageDetailsPresenter<T extends EntityBase>extends AbsFlowDetailsPresenter<FileFlowDetailsView, T> implements BinderFileFolderInteractor.OnBinderFileFolderCallback, PageElementsDataProvider {
    private static final String logTag = AbsFilePageDetailsPresenter.class.getSimpleName();
    protected BinderFileFolderInteractor mFileInteractor;
    /**
     * Holds the last element list delivered by a page profile subscription; cleared in cleanup.
     */
    private AtomicReference<List<BinderPageElement>> pageElementsRef = new AtomicReference<List<BinderPageElement>>();

    /**
     * Set to the page just shared when sharePage succeeds, read by onSubscribeEvent to email that
     * page's link, and reset to null once the email request completes or fails.
     */
    private List<BinderPage> pendingPublicPages = null;

    @Override
    public void onBinderLoadSuccess(boolean changed) {
        super.onBinderLoadSuccess(changed);
        // The file interactor needs mBinderObject, so it is created only here, after the binder
        // has loaded; sharePage, the page-list requestDownloadUrl, onSubscribeEvent and deleteFile
        // dereference it and so need this to have run first.
        this.subscribeFileCallback();
    }

    public void subscribeFileCallback() {
        this.mFileInteractor = new BinderFileFolderInteractorImpl();
        // Binds to the current binder with this presenter registered as the file and folder
        // callback.
        this.mFileInteractor.init(super.mBinderObject, this, null);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if(this.mFileInteractor != null) {
            this.mFileInteractor.cleanup();
            this.mFileInteractor = null;
        }

        // After cleanup, getPageElements returns null until a new subscription delivers elements.
        this.pageElementsRef.set(null);
    }

    public void sharePage(final BinderPage page) {
        if(this.mView != null) {
            this.mView.showProgress();
        }

        Object pages = null;
        Object files = null;
        // A GIF page is shared through its underlying file and any other page as the page itself;
        // the other list stays null, so the interactor gets exactly one of the two.
        if(page.isGif()) {
            files = Arrays.asList(new BinderFile[]{page.getFile()});
        } else {
            pages = Arrays.asList(new BinderPage[]{page});
        }

        this.mFileInteractor.requestPublicViewUrl((List)files, (List)pages, new OnRequestPublicViewUrlCallback() {
            public void onRequestPublicViewUrlSuccess(String webViewUrl, String thumbnailUrl, String downloadUrl) {
                if(AbsFilePageDetailsPresenter.this.mView != null) {
                    AbsFilePageDetailsPresenter.this.mView.hideProgress();
                    AbsFilePageDetailsPresenter.this.mView.onPagePublicViewUrlRequestSuccess(page, webViewUrl, thumbnailUrl, downloadUrl);
                }

                // Stored after the view is told, so that an invite event arriving later can email
                // this page's link.
                AbsFilePageDetailsPresenter.this.pendingPublicPages = Arrays.asList(new BinderPage[]{page});
            }

            public void onRequestPublicViewUrlFailed(int errorCode, String reason) {
                if (AbsFilePageDetailsPresenter.this.mView != null) {
                    AbsFilePageDetailsPresenter.this.mView.hideProgress();
                    AbsFilePageDetailsPresenter.this.mView.onPagePublicViewUrlRequestFailed(errorCode, reason);
                }
            }
        });
    }

    public abstract void share(T item);

    /**
     * The default returns false, reporting the share result as not handled here; subclasses may
     * override it.
     */
    public boolean handleShareResource(String viewUrl, String thumbnailUrl, String downloadUrl) {
        return false;
    }

    public boolean handleShareResourceFailed(int errorCode, String reason) {
        // Forwards the failure to the callback registered through MXUICustomizer and returns true
        // only when such a callback exists.
        ShareResourceCallback callback = MXUICustomizer.getShareResourceCallback();
        if(callback != null) {
            callback.shareResourceFailed(errorCode, reason);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<BinderPageElement> getPageElements(BinderPage page) {
        // A fresh page profile interactor is made on each call. The returned list is whatever
        // pageElementsRef holds when the method returns: the new elements only if the subscription
        // delivered them synchronously, otherwise the value from an earlier call or null.
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(page, null);
        interactor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
            public void onCompleted(List<BinderPageElement> elements) {
                AbsFilePageDetailsPresenter.this.pageElementsRef.set(elements);
            }

            public void onError(int errorCode, String message) {
                Log.e(AbsFilePageDetailsPresenter.logTag, "subscribeElements(), errorCode={}, message={}", Integer.valueOf(errorCode), message);
            }
        });
        return (List)this.pageElementsRef.get();
    }

    /**
     * Builds a shareable download link for a single resource through the binder interactor;
     * nothing happens when the resource or the binder interactor is null, and the file name given
     * to the view keeps its extension.
     */
    public void requestDownloadUrl(final String deepLink, BinderResource resource) {
        if(resource == null) {
            return;
        }

        final String fileName = resource.getNameWithExt();
        if(super.mBinderInteractor != null) {
            if(this.mView != null) {
                this.mView.showProgress();
            }

            super.mBinderInteractor.fetchPublicViewUrl(resource, new OnRequestPublicViewUrlCallback() {
                public void onRequestPublicViewUrlSuccess(String webViewUrl, String thumbnailUrl, String downloadUrl) {
                    Log.d(AbsFilePageDetailsPresenter.logTag, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}",  new Object[]{webViewUrl, thumbnailUrl, downloadUrl});
                    String domainUrl = ApplicationDelegate.getInstance().getDomainUrl();
                    // The link is domain + "/board/" + binder id + deepLink + the token suffix of
                    // downloadUrl; for example domain D, id B1, deepLink "/f" and a downloadUrl
                    // ending in "&t=xyz" give "D/board/B1/f&t=xyz".
                    String serviceURL = domainUrl + "/board/" + AbsFilePageDetailsPresenter.this.mBinderObject.getObjectId() + deepLink;
                    // downloadUrl must contain "&t="; the text from its last occurrence to the
                    // end, delimiter included, is kept, so "a?x=1&t=k1&t=k2" yields "&t=k2".
                    String token = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    serviceURL = serviceURL + token;
                    if(AbsFilePageDetailsPresenter.this.mView != null) {
                        AbsFilePageDetailsPresenter.this.mView.onRequestDownloadUrlSuccess(serviceURL, fileName);
                        AbsFilePageDetailsPresenter.this.mView.hideProgress();
                    }

                }

                public void onRequestPublicViewUrlFailed(int errorCode, String reason) {
                    Log.e(AbsFilePageDetailsPresenter.logTag, "fetchPublicViewUrlForShare errorCode = {}, message = {}", new Object[]{Integer.valueOf(errorCode), reason});
                    if(AbsFilePageDetailsPresenter.this.mView != null) {
                        AbsFilePageDetailsPresenter.this.mView.onRequestDownloadUrlFailed(errorCode, reason);
                        AbsFilePageDetailsPresenter.this.mView.hideProgress();
                    }

                }
            });
        }

    }

    /**
     * Builds a download link for a set of pages and names the download after the first selected
     * page; a null or empty selection is ignored.
     */
    public void requestDownloadUrl(final String deepLink, List<BinderPage> selectedPages, boolean isFile) {
        if(selectedPages == null || selectedPages.isEmpty()) {
            return;
        }

        BinderPage selectedPage = selectedPages.get(0);
        BinderFile file = selectedPage.getFile();
        String fileName = null;
        if(file != null) {
            fileName = file.getName();
        }

        // Falls back to the page sequence number when the page has no file or the file has no
        // name.
        if(TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(selectedPage.getSequence());
        }

        // Pages of type 70 get ".mp4" appended to the name.
        if(selectedPage.getType() == 70) {
            fileName = fileName + ".mp4";
        }

        // When the download is not the original file, the name is cut at its first dot and given
        // ".pdf": "report.v2.docx" becomes "report.pdf", and sequence 3 of type 70 goes from
        // "3.mp4" to "3.pdf".
        if(!isFile) {
            if(fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.indexOf("."));
            }

            fileName = fileName + ".pdf";
        }

        if(this.mView != null) {
            this.mView.showProgress();
        }

        final String finalName = fileName;
        // Requests one public link covering all selected pages, with no files; the link text is
        // assembled the same way as in the single-resource overload.
        this.mFileInteractor.requestPublicViewUrl(null, selectedPages, new OnRequestPublicViewUrlCallback() {
            public void onRequestPublicViewUrlSuccess(String webViewUrl, String thumbnailUrl, String downloadUrl) {
                Log.d(AbsFilePageDetailsPresenter.logTag, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", new Object[]{webViewUrl, thumbnailUrl, downloadUrl});
                String domainUrl = ApplicationDelegate.getInstance().getDomainUrl();
                String serviceURL = domainUrl + "/board/" + AbsFilePageDetailsPresenter.this.mBinderObject.getObjectId() + deepLink;
                String token = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                serviceURL = serviceURL + token;
                if(AbsFilePageDetailsPresenter.this.mView != null) {
                    AbsFilePageDetailsPresenter.this.mView.hideProgress();
                    AbsFilePageDetailsPresenter.this.mView.onRequestDownloadUrlSuccess(serviceURL, finalName);
                }

            }

            public void onRequestPublicViewUrlFailed(int errorCode, String reason) {
                Log.e(AbsFilePageDetailsPresenter.logTag, "requestPublicViewUrl(), code={}, message={}", Integer.valueOf(errorCode), reason);
                if(AbsFilePageDetailsPresenter.this.mView != null) {
                    AbsFilePageDetailsPresenter.this.mView.hideProgress();
                    AbsFilePageDetailsPresenter.this.mView.onRequestDownloadUrlFailed(errorCode, reason);
                }

            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Only the invite-to-share-public-link action is handled; the event source is a list of
        // ContactInfo whose emails become the recipients.
        if(event.getId() == ActionEvent.ACTION_INVITEE_MEMBER_TO_SHARE_PUBLIC_LINK) {
            int type = event.getArguments().getInt("email_public_link_type");
            List contacts = (List)event.getSource();
            event.getArguments().getString("email_public_link_url");
            List members = new ArrayList();
            if(contacts != null) {
                for (ContactInfo c : (List<ContactInfo>) contacts) {
                    members.add(c.getEmail());
                }
            }

            // Type 1 emails the page stored by the last successful sharePage, while other types,
            // or no pending page, do nothing. The pending page is cleared whether the email
            // succeeds or fails, so one share sends at most one email.
            if(type == 1 && this.pendingPublicPages != null) {
                this.mFileInteractor.emailPublicViewUrl(null, null, this.pendingPublicPages, members, null, new Interactor.Callback<Void>() {
                    public void onCompleted(Void result) {
                        Log.d(AbsFilePageDetailsPresenter.logTag, "emailPublicViewUrl onCompleted");
                        AbsFilePageDetailsPresenter.this.pendingPublicPages = null;
                    }

                    public void onError(int errorCode, String message) {
                        Log.e(AbsFilePageDetailsPresenter.logTag, "emailPublicViewUrl errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
                        AbsFilePageDetailsPresenter.this.pendingPublicPages = null;
                    }
                });
                return;
            }
        }

    }

    /**
     * Deletes one file through the file interactor; a null file is only logged, and the outcome is
     * logged without updating the view.
     */
    public void deleteFile(BinderFile file) {
        if(file == null) {
            Log.w(logTag, "< file> cannot be null!");
        } else {
            this.mFileInteractor.deleteFiles(Arrays.asList(new BinderFile[]{file}), new Interactor.Callback<Void>() {
                public void onCompleted(Void voidValue) {
                    Log.e(AbsFilePageDetailsPresenter.logTag, "deleteFile(), success!");
                }

                public void onError(int errorCode, String message) {
                    Log.e(AbsFilePageDetailsPresenter.logTag, "deleteFile(), errorCode={}, message={}", Integer.valueOf(errorCode), message);
                }
            });
        }
    }
}
