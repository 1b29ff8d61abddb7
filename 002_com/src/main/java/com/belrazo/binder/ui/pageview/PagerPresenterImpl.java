/*
 * Presents a binder's page viewer by owning several interactors, relaying their results to an
 * attached PagerView, and driving sharing, renaming, rotating, to-do creation, web-note editing,
 * download links and the e-signature workflow. initialize must run before onViewCreate, because
 * onViewCreate initializes and loads through the binder interactor created there. The binder load
 * callbacks then set binderLoaded, which gates startMySign. Event-bus actions reach
 * onSubscribeEvent only between initialize, which registers this object, and cleanup, which
 * unregisters it. The signing state is shared by the navigation and status methods: the current
 * signature file, the user's own elements and the page each element sits on.
 */
package com.belrazo.binder.ui.pageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageViewInteractor;
import com.belrazo.binder.model.interactor.PageViewInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.radaee.pdf.Document;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.parceler.Parcels;

/**
 * Implements the presenter contract plus three interactor callback interfaces. This lets the same
 * instance be handed as listener to the page-view and file-folder interactors in initialize and to
 * the binder interactor in onViewCreate.
 */
public class PagerPresenterImpl implements PagerPresenter,
        BinderFileFolderInteractor.OnBinderFilePageCallback, PageElementsDataProvider,
        BinderFileFolderInteractor.OnSignatureFileCallback, BinderInteractor.OnBinderCallback {
    static final String TAG = PagerPresenterImpl.class.getSimpleName();
    /**
     * Set in onViewCreate and cleared in onViewDestroy. Requests can complete after the view is
     * gone, so callbacks test this field for null before touching the UI.
     */
    PagerView view;
    private PageViewInteractor pageViewInteractor;
    private BinderInteractor binderInteractor;
    private BinderFileFolderInteractor fileFolderInteractor;
    private PageProfileInteractor pageProfileInteractor;

    /**
     * Set once in initialize. It backs the anonymous-binder checks, the privilege lookup and the
     * public URLs built in the download methods.
     */
    private BinderObject binder;
    /**
     * Copied from the binder in initialize so that onViewCreate can pass it to
     * binderInteractor.load.
     */
    private String binderObjectId;
    /**
     * Set by shareFile to a signature file's converted PDF. A later bus event with link type 2
     * emails its public link, and either outcome of that email resets it to null.
     */
    private BinderResource shareResource = null;
    /**
     * Set by sharePage after a public URL is obtained. It is required by link type 1 emails and
     * reset to null when that email request finishes or in cleanup.
     */
    private List<BinderPage> sharedPages = null;
    /**
     * Never null. shareFile replaces its contents with the single file it just shared, and link
     * type 3 emails go to this list, which is not emptied after sending.
     */
    private List<BinderFile> sharedFiles = new ArrayList<>();
    /**
     * Set by startSignWithAnnotation and passed unchanged to every createSignatureFile request
     * made by the createSignFile overloads.
     */
    private boolean signWithAnnotation;

    /**
     * Holds the element list most recently delivered to a getPageElements subscription. It is
     * atomic because callbacks may store into it from another thread. cleanup resets it to null.
     */
    private AtomicReference<List<BinderPageElement>> pageElements = new AtomicReference<>();

    /**
     * The signature file being prepared or signed. initSign, reloadPages and
     * createSignFile(EntityBase) replace it, and cleanup clears it. Most signing methods return
     * early or report false while it is null.
     */
    SignatureFile signatureFile;
    /**
     * Remembered while deleteFile removes a signature file, so that onSignatureFilesDeleted does
     * not show a deleted-file error for a deletion made here. It is reset on success.
     */
    private SignatureFile deletingSignatureFile;
    /**
     * Rebuilt by startMySign with only the current signee's elements, in the order page callbacks
     * deliver them. getPrevSignElement and getNextSignElement walk this order.
     */
    private List<BinderSignatureElement> signElements;
    /**
     * Maps each of the user's own sign elements to the page it was found on. It is filled
     * alongside signElements and read by getPageByElement.
     */
    private Map<BinderSignatureElement, BinderPage> elementPageMap;
    /**
     * Scratch flags for sign stage 4 in isAllElementSigned. They are reset before the page
     * subscriptions and updated by their callbacks.
     */
    private boolean hasSignElement = false;
    private boolean allSignElementsSigned = false;
    private boolean signSubmitting = false; // avoid the submit action to conflict with LOCALLY signed on another client

    /**
     * Becomes true when the binder is loaded and up to date, from either onBinderLoadSuccess(true)
     * or onBinderUpToDate. startMySign does nothing for non-anonymous binders until then. cleanup
     * sets it back to false.
     */
    private boolean binderLoaded = false;
    /**
     * Supplied by initSign and completed by startMySign once the element subscriptions have been
     * issued.
     */
    private Interactor.Callback<Void> initCallback;

    private BinderFile lockedFile;

    /**
     * The three privilege sets are filled from the owner capability map by
     * fetchBinderMemberPrivileges, or set to fixed masks when that fetch fails.
     * getBinderMemberPrivileges picks one of them by the binder's access type.
     */
    private BinderMemberPrivileges ownerPrivileges;

    private BinderMemberPrivileges editorPrivileges;

    private BinderMemberPrivileges viewerPrivileges;

    /**
     * Filled from the "has_board_owner_delegate" capability in onBinderUpToDate. It stays false
     * until a capability map containing that key arrives.
     */
    private boolean ownerHasDelegate; // is there any delegate in the binder?
    /**
     * Tag map taken from the owner capabilities. While it is null or lacks a key, the has* feature
     * checks fall back to allowing the feature.
     */
    private Map<String, String> binderTags;
    /**
     * Both arrays are supplied by setSignColors and must be set before startMySign's callbacks
     * run, since they read signFieldColors.length. signFieldHandlerColors is read at the same
     * index, so it needs at least as many entries.
     */
    private String[] signFieldColors;
    private String[] signFieldHandlerColors;

    // page types which can be clipped
    private static final Integer[] clipPageTypes = {
            0,
            10,
            20,
            50,
            60
    };

    /**
     * Receives every ActionEvent posted on the bus while registered and dispatches on its id. Ids
     * not listed fall through with no effect.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int eventId = event.getId();
        switch (eventId) {
            case 124:
                copyFile(event);
                break;
            case 112: {
                // The source is the list of chosen contacts. A null list yields an empty recipient
                // list instead of failing, and each contact contributes its email address in
                // order.
                int type = event.getArguments().getInt("email_public_link_type");
                List<ContactInfo> emailids = (List<ContactInfo>) event.getSource();
                String url = event.getArguments().getString("email_public_link_url");
                List<String> emails = new ArrayList<String>();
                if (emailids != null) {
                    for (ContactInfo info : emailids) {
                        emails.add(info.getEmail());
                    }
                }
                // Uses a new binder interactor initialized with a null listener. It sends the
                // resource remembered by shareFile and leaves the shared binderInteractor
                // untouched.
                if (type == 2) {//email file
                    if (this.shareResource == null)
                        return;
                    BinderInteractor binderInteractor = new BinderInteractorImpl();
                    binderInteractor.init(null);
                    binderInteractor.emailPublicViewUrl(this.shareResource, emails, null,
                            new Interactor.Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                                    PagerPresenterImpl.this.shareResource = null;
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG,
                                            "emailPublicViewUrl errorCode = {}, message = {}",
                                            errorCode, message);
                                    PagerPresenterImpl.this.shareResource = null;
                                }
                            });
                } else if (type == 1) {
                    // Emails the pages remembered by sharePage through a throwaway file-folder
                    // interactor bound to the current binder. Both outcomes clear sharedPages, so
                    // a repeat event without a new share returns at once.
                    if (this.sharedPages == null)
                        return;
                    BinderFileFolderInteractor fileFolderInteractor = new BinderFileFolderInteractorImpl();
                    fileFolderInteractor.init(binder, null, null);
                    fileFolderInteractor.emailPublicViewUrl(null, null, sharedPages, emails, null,
                            new Interactor.Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                                    PagerPresenterImpl.this.sharedPages = null;
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG,
                                            "emailPublicViewUrl errorCode = {}, message = {}",
                                            errorCode, message);
                                    PagerPresenterImpl.this.sharedPages = null;
                                }
                            });
                }
                // A separate if rather than an else-if, so only the type value decides it. It
                // emails sharedFiles, which keeps its entry afterwards, so repeated events resend
                // the last shared file.
                if (type == 3) {
                    BinderFileFolderInteractor fileFolderInteractor = new BinderFileFolderInteractorImpl();
                    fileFolderInteractor.init(binder, null, null);
                    fileFolderInteractor.emailPublicViewUrl(null, sharedFiles, null, emails, null,
                            new Interactor.Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG,
                                            "emailPublicViewUrl errorCode = {}, message = {}",
                                            errorCode, message);
                                }
                            });
                }
            }
            break;
            case 141:
                sharePageFromEvent(event);
                break;
            case 1100:
                // The source is the selection from the file picker opened by selectClipFile, which
                // sets action id 1100. An empty pick is logged and dropped. Otherwise each
                // DecoratedFile's source is cast to BinderFile and the whole list is shown.
                List<DecoratedFile> files = (List<DecoratedFile>) event.getSource();
                int fileSize = files.size();
                if (fileSize == 0) {
                    Log.w(TAG, "Unexpected file number({}) selected for clip!", fileSize);
                    return;
                }
                if (view != null) {
                    List<BinderFile> binderFiles = new ArrayList<>();
                    for (DecoratedFile decoratedFile : files) {
                        binderFiles.add((BinderFile) decoratedFile.getSource());
                    }
                    view.showFile(binderFiles);
                } else {
                    Log.w(TAG, "file selected for clip, but no view exists!");
                }
                break;
            case 163:
                // Records the picked user as assignee. With no signature file yet, this creates
                // one for the current page with that user. Otherwise the user is added as a signee
                // through an interactor bound to the existing file's first page, and the view
                // refreshes its signer list on success.
                UserObject userObj = (UserObject) event.getSource();
                AnnotationDataMgr.getInstance().setAssignee(userObj);
                if (view != null) {
                    if (signatureFile == null) {
                        createSignFile(view.getCurrentPage(), false, userObj);
                    } else {
                        if (view != null)
                            view.showProgress();
                        PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
                        pageProfileInteractor.init(signatureFile.getFirstPage(), null);
                        pageProfileInteractor.createSignee(userObj, new Interactor.Callback<BinderSignee>() {
                            @Override
                            public void onCompleted(final BinderSignee response) {
                                Log.i(TAG, "createSignee - onCompleted() called with: response = {}", response);
                                if (view != null) {
                                    view.hideProgress();
                                    view.updateSigner();
                                }

                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.i(TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                if (view != null) {
                                    view.hideProgress();
                                    view.showError(message);
                                }
                            }
                        });
                    }
                }
                break;
            case 182:
                // Same flow as the user-object case, but keyed by email address. When the signee
                // is created, the assignee is replaced by the actor object that the server
                // response carries for that email.
                String email = (String) event.getSource();
                AnnotationDataMgr.getInstance().setAssigneeEmail(email);
                if (view != null) {
                    if (signatureFile == null) {
                        createSignFile(view.getCurrentPage(), false, email);
                    } else {
                        if (view != null)
                            view.showProgress();
                        PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
                        pageProfileInteractor.init(signatureFile.getFirstPage(), null);
                        pageProfileInteractor.createSignee(email, new Interactor.Callback<BinderSignee>() {
                            @Override
                            public void onCompleted(final BinderSignee response) {
                                AnnotationDataMgr.getInstance().setAssignee(
                                        response.getActor());
                                Log.i(TAG, "createSignee - onCompleted() called with: response = {}", response);
                                if (view != null) {
                                    view.hideProgress();
                                    view.updateSigner();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.i(TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                if (view != null) {
                                    view.hideProgress();
                                    view.showError(message);
                                }
                            }
                        });
                    }
                }
                break;
            case 169:
                // Jumps the pager to the page carried as the event source. The case after it only
                // hides the comments view.
                BinderPage page = (BinderPage) event.getSource();
                if (view != null)
                    view.jumpToPage(page);
                break;
            case 168:
                if (view != null)
                    view.hideCommentsView();
                break;
        }
    }

    /**
     * Copies one file into another binder. It runs only when the event has arguments and
     * "action_module" is 0. Bundle.getInt returns 0 for a missing key, so events without that key
     * are handled too.
     */
    private void copyFile(ActionEvent event) {
        Bundle bundle = event.getArguments();
        if (bundle == null) {
            return;
        }

        int moduleId = bundle.getInt("action_module");
        if (moduleId != 0) {
            return;
        }

        // Only a BinderFileVO entity is handled. A minimal BinderFile carrying just its item id
        // and object id is built as the copy source, and any other entity type is ignored.
        final Object entity = Parcels.unwrap(bundle.getParcelable("entity"));
        if (entity instanceof BinderFileVO) {
            BinderFile binderFile = new BinderFile();
            binderFile.setId(((BinderFileVO) entity).getItemId());
            binderFile.setObjectId(((BinderFileVO) entity).getObjectId());
            // The target folder is optional. Without a "BinderFolderVO" argument a null folder is
            // passed, and the copy lands wherever copyFiles places it by default.
            BinderFolderVO folderVO = Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
            BinderFolder binderFolder = null;
            if (folderVO != null) {
                binderFolder = folderVO.toBinderFolder();
            }
            // The event source is the destination binder. The interactor is bound to this
            // presenter's binder as the source, while the destination is given by binder id.
            final UserBinder binder = (UserBinder) event.getSource();
            // A feature flag decides whether the copy suppresses the feed entry. The flag is read
            // on every copy, not cached.
            boolean suppressFeed = Flaggr.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
            BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
            interactor.init(this.binder, null, null);
            interactor.copyFiles(Arrays.asList(binderFile), binder.getBinderId(), binderFolder, null, suppressFeed, false, new Interactor.Callback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> files) {
                    if (PagerPresenterImpl.this.view != null) {
                        PagerPresenterImpl.this.view.onBinderFileCopyRequestSuccess(binder);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (PagerPresenterImpl.this.view != null) {
                        PagerPresenterImpl.this.view.onBinderFileCopyRequestFailed(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * read the file content in UTF-8.
     */
    private String readFileContent(String vectorPath) {
        // Returns null only for an empty path. An I/O failure is logged and the text appended so
        // far is returned, which can be an empty string. readLine strips terminators, so a file
        // with lines "ab" and "cd" yields "abcd".
        if (StringUtils.isEmpty(vectorPath)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
            return null;
        }
        StringBuilder content = new StringBuilder();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(vectorPath), "UTF-8"));
            String line = br.readLine();
            while (line != null) {
                content.append(line);
                line = br.readLine();
            }
        } catch (IOException e) {
            Log.e(TAG, "readWebContent()", e);
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return content.toString();
    }

    private void sharePageFromEvent(ActionEvent event) {
        // Unlike the other cases, this reads the page from the event tag rather than its source,
        // then lets the view start sharing it.
        EntityBase page = (EntityBase) event.getTag();
        if (view != null)
            view.sharePage(page);
    }

    /**
     * Prepares the current user to sign signatureFile. It makes sure local signature and initials
     * images exist, then subscribes to every page's elements to colour signers and collect the
     * user's own elements. It runs only once the binder is loaded, or at once for an anonymous
     * binder, and requires signatureFile to be non-null.
     */
    private void startMySign() {
        Log.i(TAG, "startMySign: mIsBinderLoaded={}", binderLoaded);
        if (binderLoaded || binder.isAnonymousBinder()) {
            // An empty stored signature means it must be downloaded. One containing "base64" is
            // decoded and written to mysignature.png in the temp folder, the same path
            // getMySignature reports for such a signature.
            if (MyProfileInteractorImpl.getInstance().hasSignature()) {
                if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getSignature())) {
                    downloadMySignature();
                } else if (MyProfileInteractorImpl.getInstance().getSignature().contains("base64")) {
                    AndroidUtils.saveBitmapToPng(
                            AndroidUtils.base64Decode(MyProfileInteractorImpl.getInstance().getSignature()),
                            ApplicationDelegate.getTempFolder() + "/" + "mysignature.png");
                }
            }

            downloadMyInitials();

            // The collections are reused and cleared rather than appended to, so calling
            // startMySign again for another file leaves no elements from the previous one.
            if (signElements == null)
                signElements = new ArrayList<>();
            else
                signElements.clear();
            if (elementPageMap == null)
                elementPageMap = new HashMap<>();
            else
                elementPageMap.clear();

            // Each page gets its own short-lived interactor and subscription. Results arrive per
            // page, so signElements is filled in callback order.
            for (final BinderPage page : signatureFile.getPages()) {
                PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
                pageProfileInteractor.init(page, null);
                pageProfileInteractor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
                    @Override
                    public void onCompleted(final List<BinderPageElement> result) {
                        BinderSignee mySignee = signatureFile.getCurrentSignee();
                        // signers is local to one page callback, so colour indices follow first
                        // appearance within that page. For elements by A, B, A on a page, A gets
                        // colors[0] and B gets colors[1].
                        List<UserObject> signers = new ArrayList<>();
                        for (int i = 0; i < result.size(); i++) {
                            BinderPageElement element = result.get(i);
                            if (SignUtils.isSignElement(element.getType())) {
                                BinderSignatureElement signElement = element.toSignatureElement();
                                if (signElement == null) {
                                    Log.w(TAG, "startMySign: cannot convert to signature element!");
                                    continue;
                                }
                                BinderSignee signee = signElement.getSignee();
                                if (signee == null) {
                                    Log.w(TAG, "startMySign: cannot get signee from element!");
                                    continue;
                                }
                                UserObject signer = signee.getActor();
                                if (!signers.contains(signer)) {
                                    int index = signers.size();
                                    // Only the first signFieldColors.length distinct signers on a
                                    // page are coloured and recorded. Later signers are never
                                    // added to signers, so each of their elements repeats this
                                    // check.
                                    if (index < signFieldColors.length) {
                                        signer.setSignFieldColor(Color.parseColor(signFieldColors[index]));
                                        signer.setSignFieldHandlerColor(Color.parseColor(signFieldHandlerColors[index]));
                                        signer.setAnonymousUser(signee.isAnonymousSignee());
                                        signers.add(signer);
                                    }
                                }
                                // Every sign element is mapped to its signer for drawing, whether
                                // or not a colour was assigned.
                                AnnotationDataMgr.getInstance().setSignee(signElement.getId(), signer);
                                // Only elements whose signee id equals the current signee's id
                                // become navigation targets. With no current signee, nothing is
                                // collected.
                                if (mySignee != null && StringUtils.equals(signee.getId(), mySignee.getId())) {
                                    signElements.add(signElement);
                                    elementPageMap.put(signElement, page);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "subscribeElements - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
            // Completes initCallback as soon as the subscriptions are requested. It does not wait
            // for their element lists to arrive.
            if (initCallback != null)
                initCallback.onCompleted(null);
        } else {
            Log.w(TAG, "startMySign: the binder is not loaded!");
        }
    }

    /**
     * Replaces pageProfileInteractor with one bound to the given page and a listener whose
     * callbacks do nothing. It serves position-comment creation and updates, and onViewDestroy
     * cleans up the last one created.
     */
    private void initPageInteractor(BinderPage page) {
        pageProfileInteractor = new PageProfileInteractorImpl();
        pageProfileInteractor.init(page, new PageProfileInteractor.OnBinderPageCallback() {
            @Override
            public void onPageElementsCreated(List<BinderPageElement> list) {

            }

            @Override
            public void onPageElementsUpdated(List<BinderPageElement> list) {

            }

            @Override
            public void onPageElementsDeleted(List<BinderPageElement> list) {

            }

            @Override
            public void onPageUpdated() {

            }

            @Override
            public void onPageVectorUpdated() {

            }

            @Override
            public void onPageDeleted() {

            }

            @Override
            public void onPageCommentsCreated(List<BinderComment> binderComments) {

            }

            @Override
            public void onPageCommentsUpdated(List<BinderComment> binderComments) {

            }

            @Override
            public void onPageCommentsDeleted(List<BinderComment> binderComments) {

            }

            @Override
            public void onPositionCommentsCreated(List<BinderPositionComment> binderPositionComments) {

            }

            @Override
            public void onPositionCommentsUpdated(List<BinderPositionComment> binderPositionComments) {

            }

            @Override
            public void onPositionCommentsDeleted(List<BinderPositionComment> binderPositionComments) {

            }

            @Override
            public void onPageActivitiesCreated(List<BinderFeed> list) {

            }

            @Override
            public void onPageActivitiesUpdated(List<BinderFeed> list) {

            }

            @Override
            public void onPageActivitiesDeleted(List<BinderFeed> list) {

            }
        });
    }

    /**
     * Subscription for the flow whose comment count is shown. preShowCommentCount sets it, and
     * cleanup releases it.
     */
    private BinderFlowInteractor flowInteractor;

    /**
     * Cleans up any previous flow subscription before creating a new one, so only one flow updates
     * the count at a time. Created and updated activities re-read the flow's comment count, while
     * deletions leave the count unchanged.
     */
    private void initFlowInteractor(final BinderFlow flow) {
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }

        flowInteractor = new BinderFlowInteractorImpl();
        flowInteractor.init(flow, null,
                new BinderFlowInteractor.OnFlowActivityCallback() {
                    @Override
                    public void onActivitiesCreated(List<BinderFeed> list) {
                        if (view != null)
                            view.setCommentCount(flow.getCommentCount());
                    }

                    @Override
                    public void onActivitiesUpdated(List<BinderFeed> list) {
                        if (view != null)
                            view.setCommentCount(flow.getCommentCount());
                    }

                    @Override
                    public void onActivitiesDeleted(List<BinderFeed> list) {

                    }
                }, null, null);

        flowInteractor.subscribeActivities(null);
    }


    /////////////////////////////////////////////////////////////////
    ////////////////////////// PagerPresenter Interface//////////////
    /////////////////////////////////////////////////////////////////
    @Override
    public void initialize(BinderObject binder) {
        // Creates the interactors and registers on the bus. binderInteractor is created but not
        // initialized here; onViewCreate does that. The binder must be non-null because its object
        // id is read at once.
        this.binder = binder;
        pageViewInteractor = new PageViewInteractorImpl();
        pageViewInteractor.init(binder, this);

        binderInteractor = new BinderInteractorImpl();
        fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(this.binder, null, this);
        this.binderObjectId = this.binder.getObjectId();

        BusProvider.getInstance().register(this);
    }

    @Override
    public void cleanup() {
        // Releases each interactor and nulls it, so later calls that test for null become no-ops.
        // It then resets signing and sharing state and unregisters from the bus.
        // pageProfileInteractor is left to onViewDestroy.
        if (pageViewInteractor != null) {
            pageViewInteractor.cleanup();
            pageViewInteractor = null;
        }

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }

        lockedFile = null;
        signatureFile = null;
        initCallback = null;
        binderLoaded = false;

        shareResource = null;
        sharedPages = null;

        pageElements.set(null);

        BusProvider.getInstance().unregister(this);

    }

    @Override
    public void onViewCreate(PagerView view) {
        // The view must be attached before load, because load callbacks report to it. Anonymous
        // binders subscribe to signature files here. Other binders do so in onBinderLoadSuccess.
        this.view = view;
        binderInteractor.init(this);
        binderInteractor.load(this.binderObjectId, null);
        if (this.binder.isAnonymousBinder() && fileFolderInteractor != null) {
            fileFolderInteractor.subscribeSignatureFiles(null);
        }
    }

    @Override
    public void onViewDestroy() {
        // Cleans up the page interactor used for position comments and detaches the view. The
        // other interactors stay alive until cleanup.
        if (pageProfileInteractor != null) {
            pageProfileInteractor.cleanup();
            pageProfileInteractor = null;
        }
        this.view = null;
    }

    @Override
    public void onBinderLoadSuccess(boolean upToDate) {
        Log.i(TAG, "onBinderLoadSuccess: upToDate={}", upToDate);
        fetchBinderMemberPrivileges();
        if (fileFolderInteractor != null)
            fileFolderInteractor.subscribeSignatureFiles(null);
        if (binderInteractor != null) {
            binderInteractor.subscribeMembers(new Interactor.Callback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> binderMembers) {
                    if (view != null) {
                        view.reloadBinderMembers(binderMembers);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
            binderInteractor.fetchBots(new Interactor.Callback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> userObjects) {
                    if (view != null) {
                        view.reloadBots(userObjects);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }

        // When a sign file arrived through initSign before loading finished, signing starts now
        // that the binder is ready.
        if (upToDate) {
            binderLoaded = true;

            if (signatureFile != null)
                startMySign();
        }
    }

    @Override
    public void onBinderLoadFailed(int fromTimestamp, String message) {
        Log.d(TAG, "onBinderLoadFailed==" + message);
    }

    @Override
    public void onBinderLoadError(int fromTimestamp, String message) {
        Log.d(TAG, "onBinderLoadError==" + message);
    }

    @Override
    public void onBinderUpToDate() {
        if (binderInteractor != null) {
            binderInteractor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> capsList) {
                    if (capsList.containsKey("has_board_owner_delegate")) {
                        ownerHasDelegate = (boolean) capsList.get("has_board_owner_delegate");
                    }

                    if (capsList.containsKey("tags")) {
                        binderTags = (Map<String, String>) capsList.get("tags");
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }

        if (!binderLoaded) {
            binderLoaded = true;

            if (signatureFile != null)
                startMySign();
        }
    }

    @Override
    public void onBinderUpToDateFailed(int fromTimestamp, String message) {
        Log.d(TAG, "onBinderUpToDateFailed==" + message);
    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> list) {
    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> list) {
        if (view != null)
            view.updateViewsAfterRoleChange();
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> list) {
    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {
        if (view != null)
            view.closeView();
    }

    @Override
    public void onBinderMemberTyping(BinderMember binderMember, long pageId) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

    }

    /**
     * GIF pages are shared as their whole file, and any other page is shared by itself. The
     * returned URLs go to the view, and the page is remembered for a later email event even when
     * the view has gone.
     */
    @Override
    public void sharePage(final BinderPage page) {
        if (view != null)
            view.showProgress();
        List<BinderFile> files = null;
        List<BinderPage> pages = null;

        if (page.isGif()) {
            files = Arrays.asList(page.getFile());
        } else {
            pages = Arrays.asList(page);
        }
        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binder, null, null);
        interactor.requestPublicViewUrl(files, pages, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.onPagePublicViewUrlRequestSuccess(page, viewUrl, pictureUrl, downloadUrl);
                }
                sharedPages = Arrays.asList(page);
            }

            @Override
            public void onRequestPublicViewUrlFailed(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.onPagePublicViewUrlRequestFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void shareFile(final BinderFile file) {
        if (file instanceof SignatureFile) {
            shareResource = ((SignatureFile) file).getConvertedPdf();
            binderInteractor.fetchPublicViewUrl(shareResource, new OnRequestPublicViewUrlCallback() {
                @Override
                public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (view != null)
                        view.onResourcePublicViewUrlRequestSuccess(file, viewUrl, pictureUrl, downloadUrl);
                }

                @Override
                public void onRequestPublicViewUrlFailed(int code, String message) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", code, message);
                }
            });
        } else {
            if (view != null)
                view.showProgress();

            BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
            interactor.init(binderInteractor.getBinder(), null, null);
            interactor.requestPublicViewUrl(file, new OnRequestPublicViewUrlCallback() {
                @Override
                public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (view != null) {
                        view.hideProgress();
                        // sharedFiles is replaced only when a view is still attached. After a
                        // detach, a type 3 email event would still use the previously shared file.
                        sharedFiles.clear();
                        sharedFiles.add(file);
                        view.onResourcePublicViewUrlRequestSuccess(file, viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void onRequestPublicViewUrlFailed(int errorCode, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.onResourcePublicViewUrlRequestFailed(errorCode, message);
                    }
                }
            });
        }
    }

    @Override
    public void rotatePage(BinderPage page) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }
        if (!BinderPageUtil.canRotate(page)) {
            Log.w(TAG, "The page cannot be rotated!");
            return;
        }
        if (page.getElementCount() <= 0 && page.getPositionCommentCount() <= 0) {
            rotatePageConfirmed(page);
        } else {
            if (view != null)
                view.showRotatePageConfirm(page);
        }
    }

    @Override
    public void rotatePageConfirmed(BinderPage page) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(page, null);
        // Each call rotates by a fixed 90 degrees, so two confirmations turn a page by 180. The
        // outcome is only logged.
        interactor.rotate(90, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "rotate() success!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "rotate(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Renames through a throwaway interactor bound to the page. The view refreshes its title only
     * on success.
     */
    @Override
    public void renamePage(BinderPage page, String newName) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(page, null);
        interactor.rename(newName, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "rename(), success!");
                if (view != null)
                    view.refreshTitle();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "rename(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void renameFile(BinderFile file, String newName) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        // Re-appends the extension unless it is empty or ends in digits. For extension "pdf",
        // "Report" becomes "Report.pdf". For "mp3" the pattern finds "3", so the name stays
        // "Report".
        if (!StringUtils.isEmpty(file.getExtension()) && !Pattern.compile("\\d+$").matcher(file.getExtension()).find()) {
            newName = newName + "." + file.getExtension();
        }

        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binder, null, null);
        interactor.renameFile(file, newName, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "renameFile(), success!");
                if (view != null)
                    view.refreshTitle();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void deleteFile(BinderFile file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        if (file instanceof SignatureFile) {
            deletingSignatureFile = (SignatureFile) file;
            binderInteractor.deleteSignatureFile(file, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    deletingSignatureFile = null;
                    if (view != null)
                        view.closeView();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
            interactor.init(binder, null, null);
            interactor.deleteFiles(Arrays.asList(file), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.e(TAG, "deleteFile(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void createTodo(String name, List<String> assignees, final BinderFile file) {
        if (pageViewInteractor != null) {
            pageViewInteractor.createTodo(name, assignees, new Interactor.Callback<BinderTodo>() {
                @Override
                public void onCompleted(BinderTodo binderTodo) {
                    if (binderTodo != null) {
                        final TodoProfileInteractor todoProfileInteractor = new TodoProfileInteractorImpl();
                        todoProfileInteractor.init(binderTodo, null);
                        List<EntityBase> objects = new ArrayList<EntityBase>();
                        objects.add(file);
                        todoProfileInteractor.createReferences(objects, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "addTodoAttachments: success");
                                todoProfileInteractor.cleanup();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createReferences(), errorCode={}, message={}", errorCode, message);
                                todoProfileInteractor.cleanup();
                            }
                        });
                    }
                    if (view != null)
                        view.onBinderTodoRequestSuccess();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createTodo(), errorCode={}, message={}", errorCode, message);
                    if (view != null)
                        view.onBinderTodoRequestFailed(errorCode, message);
                }
            });
        }
    }

    @Override
    public void createTodo(final String name, final List<String> assignees, BinderPage page) {
        Log.i(TAG, "createTodo: title={}, page={}", name, page);
        if (page != null) {
            final BinderFile file = page.getFile();
            Log.i(TAG, "createTodo: file={}", file);
            if (file != null)
                createTodo(name, assignees, file);
        }
    }

    @Override
    public void setLocalMode(boolean enable) {
        pageViewInteractor.setLocalMode(enable, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "setLocalMode(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "setLocalMode(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void editWebNote(final BinderPage page) {
        if (page == null)
            return;

        String documentName = page.getOriginalDocumentName();
        if (documentName == null)
            return;

        if (documentName.endsWith(".eml") || documentName.endsWith(".html")) {
            return;
        }
        if (view != null)
            view.showProgress();
        page.downloadVectorPath(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long downloaded, long total) {

            }

            @Override
            public void onComplete(String requestId, String result) {
                Log.i(TAG, "downloadVectorPath(), result={}", result);
                if (view != null) {
                    view.hideProgress();
                    // The text is read only while a view exists. An empty result path gives null
                    // content to the editor.
                    String vectorBase64 = readFileContent(result);
                    view.openWebEditor(page, vectorBase64);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorMessage);
                if (view != null)
                    view.hideProgress();
            }
        });
    }

    @Override
    public void lockWebEditor(final BinderPage page, final String content, final boolean toLock) {
        if (page == null) {
            Log.w(TAG, "lockWebEditor(), <page> cannot be null!");
            return;
        }

        PageProfileInteractor pageInteractor = new PageProfileInteractorImpl();
        pageInteractor.init(page, null);
        if (toLock) {
            pageInteractor.requestPageEditor(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "requestPageEditor(), completed!");
                    if (view != null) {
                        view.onLockWebEditorSuccess(page, content);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "requestPageEditor(), errorCode={}, message={}", errorCode, message);
                    if (view != null)
                        view.onLockWebEditorFailed(errorCode, message);
                }
            });
        } else {
            pageInteractor.removePageEditor(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "removePageEditor(), completed!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "removePageEditor(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void updateWebNote(BinderPage page, String content) {
        // Rejects a null page or empty content before creating the interactor, so no request goes
        // out for a blank note.
        if (page == null || StringUtils.isEmpty(content)) {
            Log.w(TAG, "updateWebNote(), <page> or <path> cannot be null!");
            return;
        }
        PageProfileInteractorImpl pageInteractor = new PageProfileInteractorImpl();
        pageInteractor.init(page, null);
        pageInteractor.updateVector(content, true, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "updateVector(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateVector(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////
    ////////////////// BinderFileFolderInteractor.OnBinderFilePageCallback///
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onBinderFilesCreated(List<BinderFile> list) {

    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> list) {

    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> list) {

    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder binderFolder) {

    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> list) {

    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> list) {

    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> list) {

    }

    @Override
    public void onBinderPageOrderUpdated() {

    }

    /////////////////////////////////////////////////////////
    ////////////////// PageElementsDataProvider//////////////
    /////////////////////////////////////////////////////////
    @Override
    public List<BinderPageElement> getPageElements(BinderPage binderPage) {
        PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
        pageProfileInteractor.init(binderPage, null);
        pageProfileInteractor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> binderPageElements) {
                pageElements.set(binderPageElements);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return pageElements.get();
    }


    @Override
    public boolean handleShareResource(String title, String url, String description) {
        return false;
    }

    @Override
    public boolean handleShareResourceFailed(int errorCode, String message) {
        ShareResourceCallback callback = MXUICustomizer.getShareResourceCallback();
        if (callback != null) {
            callback.shareResourceFailed(errorCode, message);
            return true;
        }
        return false;
    }

    @Override
    public void requestDownloadUrl(final String prefixPath, final BinderResource resource) {
        if (resource == null)
            return;
        final String updatedFileName = resource.getNameWithExt();
        if (binderInteractor != null) {
            if (view != null)
                view.showProgress();
            binderInteractor.fetchPublicViewUrl(resource, new OnRequestPublicViewUrlCallback() {
                @Override
                public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    String publicUrl = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + binder.getObjectId() + prefixPath;
                    String param = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    publicUrl += param;
                    if (view != null) {
                        view.onRequestDownloadUrlSuccess(publicUrl, updatedFileName);
                        view.hideProgress();
                    }
                }

                @Override
                public void onRequestPublicViewUrlFailed(int errorCode, String message) {
                    // If no public URL can be fetched, the resource's own URL is offered when it
                    // has one. Only when it has none does the view get the failure.
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        String url = resource.getUrl();
                        if (TextUtils.isEmpty(url)) {
                            view.onRequestDownloadUrlFailed(errorCode, message);
                        } else {
                            view.onRequestDownloadUrlSuccess(url, updatedFileName);
                        }
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void requestDownloadUrl(final String url, final List<BinderPage> selectedPages, boolean isOriginal) {
        if (selectedPages == null || selectedPages.isEmpty()) {
            return;
        }

        BinderPage page = selectedPages.get(0);
        BinderFile file = page.getFile();
        String fileName = null;
        if (file != null) {
            fileName = file.getName();
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(page.getSequence());
        }
        if (page.getType() == 70) {
            fileName = fileName + ".mp4";
        }

        if (!isOriginal) {
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.indexOf("."));
            }
            fileName = fileName + ".pdf";
        }
        if (view != null)
            view.showProgress();
        BinderFileFolderInteractor fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(binderInteractor.getBinder(), null, null);

        final String mediaName = fileName;
        fileFolderInteractor.requestPublicViewUrl(null, selectedPages,
                new OnRequestPublicViewUrlCallback() {
                    @Override
                    public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl,
                                                              String downloadUrl) {
                        Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                        // Builds the URL in the same way as the resource overload, with the
                        // caller's url as the path suffix and the "&t=" tail of downloadUrl
                        // appended.
                        String publicUrl = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + binder.getObjectId() + url;
                        String param = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                        publicUrl += param;
                        if (view != null) {
                            view.hideProgress();
                            view.onRequestDownloadUrlSuccess(publicUrl, mediaName);
                        }
                    }

                    @Override
                    public void onRequestPublicViewUrlFailed(int errorCode, String message) {
                        Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                        if (view != null) {
                            view.hideProgress();
                            view.onRequestDownloadUrlFailed(errorCode, message);
                        }
                    }
                });
    }

    @Override
    public String getMySignature() {
        if (binder.isAnonymousBinder()) {
            return AnnotationDataMgr.getInstance().getMySignaturePath();
        }

        if (MyProfileInteractorImpl.getInstance().hasSignature()) {
            String result = MyProfileInteractorImpl.getInstance().getSignature();
            if (result.contains("base64")) {
                result = ApplicationDelegate.getTempFolder() + "/" + "mysignature.png";
            }
            AnnotationDataMgr.getInstance().setMySignaturePath(result);
            return result;
        }
        return null;
    }

    @Override
    public String getMyInitials() {
        return AnnotationDataMgr.getInstance().getMyInitialPath();
    }

    @Override
    public boolean isSignSupported(EntityBase entity) {
        if (!binder.canWrite())
            return false;
        if (BinderUtil.hasSocialUser(binder)) {
            return false;
        }
        if (entity instanceof BinderPage) {
            return BinderPageUtil.canSign((BinderPage) entity);
        } else {
            return false;
        }
    }

    @Override
    public boolean hasAnnotationOnFile(EntityBase entity) {
        if (entity instanceof BinderPage) {
            BinderFile binderFile = ((BinderPage) entity).getFile();
            for (BinderPage pg : binderFile.getPages()) {
                if (pg.hasAnnotation()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void startSignWithAnnotation(EntityBase file, boolean withAnno) {
        Log.i(TAG, "startSignWithAnnotation() called with: file = {}, withAnnotation = {}", file, withAnno);
        signWithAnnotation = withAnno;
        if (view != null)
            view.showSignOptionMenu();
    }

    @Override
    public void createSignFile(EntityBase selectedPage, boolean isAnnotation, UserObject assignee) {
        Log.i(TAG, "createSignFile() called with: file = {}, signNow = {}", selectedPage, isAnnotation);
        BinderFile file = null;
        if (selectedPage instanceof BinderFile) {
            file = (BinderFile) selectedPage;
        } else if (selectedPage instanceof BinderPage) {
            file = ((BinderPage) selectedPage).getFile();
        }

        if (view != null) {
            view.showProgress();
            binderInteractor.createSignatureFile(file, signWithAnnotation, null,
                    new CreateSignatureFileCallback(this, assignee, isAnnotation));
        }
    }

    /**
     * Same resolution as the user-object overload, but the assignee is an email address and the
     * result goes to CreateSignatureFileByEmailCallback.
     */
    public void createSignFile(EntityBase selectedPage, boolean isAnnotation, String assignee) {
        Log.i(TAG, "createSignFile() called with: file = {}, signNow = {}", selectedPage, isAnnotation);
        BinderFile file = null;
        if (selectedPage instanceof BinderFile) {
            file = (BinderFile) selectedPage;
        } else if (selectedPage instanceof BinderPage) {
            file = ((BinderPage) selectedPage).getFile();
        }

        if (view != null) {
            view.showProgress();
            binderInteractor.createSignatureFile(file, signWithAnnotation, null,
                    new CreateSignatureFileByEmailCallback(this, assignee, isAnnotation));
        }
    }

    @Override
    public void createSignFile(EntityBase entity) {
        BinderFile file = null;
        if (entity instanceof BinderFile) {
            file = (BinderFile) entity;
        } else if (entity instanceof BinderPage) {
            file = ((BinderPage) entity).getFile();
        }

        if (view != null) {
            view.showProgress();
            binderInteractor.createSignatureFile(file, signWithAnnotation, null, new Interactor.Callback<SignatureFile>() {
                @Override
                public void onCompleted(SignatureFile response) {
                    Log.i(TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
                    signatureFile = response;
                    if (view != null) {
                        view.hideProgress();
                        view.toChooseSignee(signatureFile);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.showGenericError();
                    }
                }
            });
        }
    }

    @Override
    public void deleteSignFile() {
        if (signatureFile != null) {
            binderInteractor.deleteSignatureFile(signatureFile, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "deleteSignatureFile() - onCompleted() called with: response = {}", response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public List<BinderSignee> getAssigneeList() {
        if (signatureFile != null)
            return signatureFile.getOrderedSigneesToSign();
        else
            return null;
    }

    @Override
    public boolean checkCanDoneAssignField() {

        if (signatureFile == null)
            return false;
        List<BinderSignee> assignees = signatureFile.getOrderedSignees();
        if (assignees == null || assignees.size() <= 0) {
            return false;
        }
        for (BinderSignee signee : assignees) {
            if (signee.getElementCount() <= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void doneAssignField() {
        Log.i(TAG, "doneAssignField() called");
        if (view != null)
            view.showProgress();
        if (signatureFile != null) {
            binderInteractor.finalizeSignatureFile(signatureFile, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "finalizeSignatureFile - onCompleted() called with: response = {}", response);
                    if (view != null) {
                        view.hideProgress();
                        view.navigateToViewSignFileAfterAssignField(signatureFile, true);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "finalizeSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.showError(message);
                    }
                }
            });
        }
    }

    @Override
    public void onSignConfirm(BinderFile file) {
        Log.i(TAG, "onSignConfirm() called with: file = {}", file);
        if (!isAllElementSigned(null)) {
            Log.e(TAG, "onSignConfirm: not all elements signed");
            if (view != null)
                view.showGenericError();
            return;
        }

        signSubmitting = true;
        binderInteractor.submitSignatureFile(file, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "submitSignatureFile - onCompleted() called with: response = {}", response);
                signSubmitting = false;
                if (view != null) {
                    view.doneSign();
                    view.navigateToViewSignFileAfterAssignField(signatureFile, false);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                signSubmitting = false;
                if (view != null) {
                    view.showGenericError();
                }
            }
        });
    }

    @Override
    public void reloadPages(final SignatureFile signatureFile) {
        Log.i(TAG, "reloadPages() called with: signatureFile = {}", signatureFile);
        this.signatureFile = signatureFile;

        if (view != null)
            view.showProgress();
        pageViewInteractor.subscribePages(signatureFile, new Interactor.Callback<List<BinderPage>>() {
            @Override
            public void onCompleted(final List<BinderPage> response) {
                Log.i(TAG, "subscribePages - onCompleted() called with: response = {}", response);
                if (view != null) {
                    view.hideProgress();
                    if (PagerPresenterImpl.this.signatureFile != null && PagerPresenterImpl.this.signatureFile.isDeleted()) {
                        view.showFileWasDeletedError(PagerPresenterImpl.this.signatureFile);
                    } else {
                        List<EntityBase> list = new ArrayList<>();
                        list.addAll(response);
                        view.showPagesForSign(list);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribePages - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showError(message);
                    if (PagerPresenterImpl.this.signatureFile != null && PagerPresenterImpl.this.signatureFile.isDeleted())
                        view.showFileWasDeletedError(PagerPresenterImpl.this.signatureFile);
                }
            }
        });
    }

    @Override
    public void getSigneeElements(SignatureFile signatureFile, String[] colors, String[] handlerColors) {
        if (signatureFile != null) {
            List<BinderSignee> signeeList = signatureFile.getOrderedSigneesToSign();
            if (signeeList != null && signeeList.size() > 0) {
                for (int i = 0; i < signeeList.size(); i++) {
                    int index = i % colors.length;
                    int handlerIndex = i % handlerColors.length;
                    UserObject userObject = signeeList.get(i).getActor();
                    userObject.setSignFieldColor(Color.parseColor(colors[index]));
                    userObject.setSignFieldHandlerColor(Color.parseColor(handlerColors[handlerIndex]));
                    String initials = UserNameUtil.getEnglishInitials(userObject);
                    userObject.setInitials(initials);
                    userObject.setAnonymousUser(signeeList.get(i).isAnonymousSignee());
                    List<BinderSignatureElement> assignObjectList = signeeList.get(i).getElements();
                    if (assignObjectList != null && assignObjectList.size() > 0) {
                        for (BinderSignatureElement signatureElement : assignObjectList) {
                            if (userObject != null)
                                AnnotationDataMgr.getInstance().setSignee(signatureElement.getId(), userObject);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void reorderSignees(List<BinderSignee> newList) {
        Log.i(TAG, "reorderSignees() called with: signees = {}", newList);
        binderInteractor.reorderSignees(newList, signatureFile, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "reorderSignees - onCompleted() called with: response = {}", response);
                if (view != null)
                    view.doneAssignFieldsConfirmed();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "reorderSignees - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null)
                    view.showError(message);
            }
        });
    }

    @Override
    public void downloadMySignature() {
        final EntityBase.OnDownloadListener callback = new EntityBase.OnDownloadListener() {

            @Override
            public void onComplete(String requestId, String destPath) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, destPath);
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);
            }

            @Override
            public void onProgressUpdate(String requestId, long downloaded, long total) {

            }
        };
        MyProfileInteractorImpl.getInstance().downloadUserSignature(callback);
    }


    @Override
    public void downloadMyInitials() {
        String initialsText = MyProfileInteractorImpl.getInstance().getInitialsText();
        if (TextUtils.isEmpty(initialsText) || binder.isAnonymousBinder()) {
            initialsText = AnnotationDataMgr.getInstance().getInitialsText();
        }
        if (!TextUtils.isEmpty(initialsText)) {
            int width = (int) UIDevice.getScreenSize(ApplicationDelegate.getContext()).width;
            int height = 540;
            Bitmap bgimage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bgimage);
            Paint dPaint = new Paint();

            dPaint.setAntiAlias(true);
            dPaint.setColor(Color.BLACK);
            // Starts at 500 px and shrinks by one until the text fits 20 px inside the width. On a
            // 1080-wide screen it must measure at most 1060.
            float text_size = 500;
            dPaint.setTextSize(text_size);

            // shrink the text until it fits the width
            while (dPaint.measureText(initialsText) > (width - 20)) {
                dPaint.setTextSize(--text_size);
            }
            dPaint.setTextSize(text_size);

            float x = 0;
            // Centres the glyph box vertically. Ascent is negative, so with ascent -400 and
            // descent 100 the baseline is 270 + 150 = 420.
            float y = height / 2.0f - (dPaint.ascent() + dPaint.descent()) / 2;
            canvas.drawText(initialsText, x, y, dPaint);
            // A timestamp name means each call writes a new file instead of overwriting the
            // previous initials image.
            String tempFilePath = ApplicationDelegate.getTempFolder()
                    + System.currentTimeMillis() + ".png";
            File tempFile = new File(tempFilePath);
            try {
                if (!tempFile.exists())
                    tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bgimage.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(tempFile));
                // The path is recorded only after compression begins without a missing-file error,
                // so getMyInitials never points at a file that could not be opened.
                AnnotationDataMgr.getInstance().setMyInitialPath(tempFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Recycled once the PNG is written, since the bitmap is not kept after this method.
            if (!bgimage.isRecycled()) {
                bgimage.recycle();
            }
        }
    }

    @Override
    public void initSign(SignatureFile signatureFile, Interactor.Callback<Void> callback) {
        Log.i(TAG, "initSign: signatureFile={}", signatureFile);
        this.signatureFile = signatureFile;
        this.initCallback = callback;
        startMySign();
    }

    @Override
    public BinderSignatureElement getPrevSignElement(String elementId) {
        if (signatureFile == null || signElements.size() == 0)
            return null;
        BinderSignatureElement element = null;
        if (elementId == null) {
            element = signElements.get(signElements.size() - 1);
        } else {
            ListIterator<BinderSignatureElement> iterator = signElements.listIterator();
            while (iterator.hasNext()) {
                BinderSignatureElement tmp = iterator.next();
                if (tmp.getId().equals(elementId)) {
                    break;
                }
                element = tmp;
            }
            if (element == null) {
                element = signElements.get(signElements.size() - 1);
            }
        }
        return element;
    }

    @Override
    public BinderSignatureElement getNextSignElement(String elementId) {
        if (signatureFile == null || signElements.size() == 0)
            return null;
        BinderSignatureElement element = null;
        if (elementId == null) {
            element = signElements.get(0);
        } else {
            ListIterator<BinderSignatureElement> iterator = signElements.listIterator(signElements.size());
            while (iterator.hasPrevious()) {
                BinderSignatureElement tmp = iterator.previous();
                if (tmp.getId().equals(elementId)) {
                    break;
                }
                if (!tmp.isSigned())
                    element = tmp;
            }
            // With no unsigned element after the match, it wraps to the first unsigned element
            // whose id does not end with the given id. If every element is signed, it falls back
            // to the first element.
            if (element == null) {
                for (BinderSignatureElement tmp : signElements) {
                    if (tmp.isSigned())
                        continue;
                    if (tmp.getId().endsWith(elementId))
                        continue;
                    element = tmp;
                    break;
                }
                if (element == null)
                    element = signElements.get(0);
            }
        }
        return element;
    }

    @Override
    public BinderPage getPageByElement(BinderSignatureElement element) {
        if (elementPageMap.containsKey(element))
            return elementPageMap.get(element);
        return null;
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> list) {

    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> list) {
        if (AnnotationDataMgr.getInstance().getSignStage() == 2 && signatureFile != null
                && list.contains(signatureFile) && view != null) {
            if (!signSubmitting && signatureFile.getSignStatus() != 20
                    && signatureFile.getSignStatus() != 40) {
                Log.w(TAG, "onSignatureFilesUpdated: Signed on another client.");
                signSubmitting = true;
                if (view != null)
                    view.navigateToViewSignFileAfterAssignField(signatureFile, false);
                return;
            }

            int totalSignElements = signatureFile.mySignee().getElementCount();
            int signedElements = 0;
            for (BinderSignatureElement element : signatureFile.mySignee().getElements()) {
                if (AnnotationDataMgr.getInstance().isLocalSignStatus(element.getId())) {
                    ++signedElements;
                }
            }
            view.updateUIForSign(totalSignElements <= signedElements);
        }

        // The file name is refreshed only in stages other than 1, 2 and 4.
        if (AnnotationDataMgr.getInstance().getSignStage() != 2
                && AnnotationDataMgr.getInstance().getSignStage() != 4) {
            if (signatureFile != null && view != null
                    && AnnotationDataMgr.getInstance().getSignStage() != 1)
                view.setSignFileName(signatureFile);
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> list) {
        if (signatureFile != null && (AnnotationDataMgr.getInstance().getSignStage() == 2
                || AnnotationDataMgr.getInstance().getSignStage() == 3)
                && list != null && list.contains(signatureFile) && !signatureFile.equals(deletingSignatureFile)) {
            if (view != null)
                view.showFileWasDeletedError(signatureFile);
        }
    }

    @Override
    public SignatureFile getCurrentSignFile() {
        return signatureFile;
    }

    @Override
    public void resetSignedElements() {
        Log.i(TAG, "resetSignedElements() called");
        if (signatureFile != null) {
            BinderSignee mySignee = signatureFile.getCurrentSignee();
            if (mySignee != null && mySignee.getActor().isMyself()) {
                PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
                pageProfileInteractor.init(signatureFile.getFirstPage(), null);
                for (BinderSignatureElement element : mySignee.getElements()) {
                    pageProfileInteractor.signElementOffline(element, null, null, null,
                            new Interactor.Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {

                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                                }
                            });
                }
            }
        }
    }

    @Override
    public boolean isAllElementSigned(final String selectedElemId) {
        if (signatureFile != null) {
            if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                for (BinderSignee signee : signatureFile.getOrderedSigneesToSign()) {
                    if (signee.getElements().size() > 0) {
                        return true;
                    }
                }
                return false;
            } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                // The flags are reset before the subscriptions and read after the loop. Only
                // callbacks that have already run by then can mark an element found or clear the
                // all-signed flag.
                hasSignElement = false;
                allSignElementsSigned = true;
                for (BinderPage page : signatureFile.getPages()) {
                    PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
                    pageProfileInteractor.init(page, null);
                    pageProfileInteractor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
                        @Override
                        public void onCompleted(List<BinderPageElement> val) {
                            for (BinderPageElement element : val) {
                                if (!SignUtils.isSignElement(element.getType()))
                                    continue;
                                hasSignElement = true;
                                BinderSignatureElement signElement = element.toSignatureElement();
                                // The element being signed right now is excluded, so confirming it
                                // does not depend on its own state.
                                if (!signElement.getId().equals(selectedElemId)) {
                                    if (!signElement.isSigned()) {
                                        allSignElementsSigned = false;
                                        break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                        }
                    });
                }
                if (!hasSignElement)
                    return false;
                return allSignElementsSigned;
            } else {
                BinderSignee mySignee = signatureFile.mySignee();
                List<BinderSignatureElement> elements = mySignee.getElements();
                for (BinderSignatureElement element : elements) {
                    if (!element.getId().equals(selectedElemId) && !element.isSigned() && !element.isLocalSigned())
                        return false;
                }
                return true;
            }
        } else
            return false;
    }

    @Override
    public int getSignedElementCount() {
        int elements = 0;
        if (signatureFile != null) {
            BinderSignee mySignee = signatureFile.mySignee();
            List<BinderSignatureElement> signElements = mySignee.getElements();
            for (BinderSignatureElement element : signElements) {
                if (element.isSigned())
                    ++elements;
            }
        }
        return elements;
    }

    @Override
    public void declineSign(final SignatureFile signatureFile, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, reason);

        if (view != null)
            view.showProgress();

        binderInteractor.declineSignatureFile(signatureFile, reason, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                if (view != null) {
                    view.hideProgress();
                    view.closeView();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null)
                    view.hideProgress();
                if (view != null) {
                    if (errorCode == 400 && "item object not found".equals(message)) {
                        view.showFileWasDeletedError(null);
                    } else {
                        view.showGenericError();
                    }
                }
            }
        });
    }

    @Override
    public void preNavigateToFlow(final EntityBase entityBase, final Bundle arguments, final boolean viewMode) {
        if (binderInteractor != null) {
            if (entityBase instanceof BinderPositionComment && TextUtils.isEmpty(entityBase.getId())) {
                if (view != null) {
                    BinderFlow flow = new BinderFlow();
                    view.navigateToFlow(flow, arguments, viewMode);
                }
            } else {
                binderInteractor.fetchFlow(entityBase, new Interactor.Callback<BinderFlow>() {
                    @Override
                    public void onCompleted(BinderFlow binderFlow) {
                        if (view != null && binderFlow != null)
                            view.navigateToFlow(binderFlow, arguments, viewMode);
                    }

                    @Override
                    public void onError(int errorCode, String message) {

                    }
                });
            }
        }
    }

    @Override
    public void createPositionComments(BinderPage page, int x, int y, String msg, String imageUrl, long gifTime, List<String> attachments) {
        initPageInteractor(page);
        pageProfileInteractor.createPositionComment(x, y, msg, imageUrl, gifTime, attachments, new Interactor.Callback<BinderPositionComment>() {
            @Override
            public void onCompleted(BinderPositionComment response) {
                Log.i(TAG, "onCompleted() called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void reloadMentionList() {
        if (binderInteractor != null) {
            binderInteractor.retrieveMembers(false, new Interactor.Callback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> binderMembers) {
                    if (view != null) {
                        view.reloadBinderMembers(binderMembers);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public boolean canWrite() {
        if (binderInteractor != null) {
            return binderInteractor.canWrite();
        }
        return false;
    }

    @Override
    public void checkLockedFile(BinderFile file) {
        if (view != null && lockedFile != null && lockedFile.equals(file)) {
            if (file.getServerConvertStatus() == 80) {
                view.showInvalidPassword(file);
            }
            lockedFile = null;
        }
    }

    @Override
    public void selectClipFile() {
        if (view != null) {
            Bundle bundle = new Bundle();
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder.getUserBinder());
            bundle.putInt("action_id", 1100);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            bundle.putString("binder_id", binder.getUserBinder().getBinderId());
            bundle.putBoolean("uploading_select", true);
            bundle.putIntegerArrayList("page_type_white_list", new ArrayList<>(Arrays.asList(clipPageTypes)));
            view.navigateToFileSelector(bundle);
        }
    }

    @Override
    public boolean isClipSupported(BinderPage binderPage) {
        if (binderPage == null) {
            return false;
        }
        int binderPageType = binderPage.getType();
        for (int pageType : clipPageTypes) {
            if (binderPageType == pageType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys missing from the capability map leave the previous privilege values as they were. On
     * error, fixed masks are used for all three roles. In both cases the view is told to refresh
     * its privilege display.
     */
    public void fetchBinderMemberPrivileges() {
        if (binderInteractor != null) {
            binderInteractor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> object) {
                    if (object.containsKey("board_owner_privileges")) {
                        ownerPrivileges = (BinderMemberPrivileges) object.get("board_owner_privileges");
                    }
                    if (object.containsKey("board_editor_privileges")) {
                        editorPrivileges = (BinderMemberPrivileges) object.get("board_editor_privileges");
                    }
                    if (object.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (BinderMemberPrivileges) object.get("board_viewer_privileges");
                    }

                    if (view != null) {
                        view.showBinderMemberPrivileges();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchBinderMemberPrivileges errorCode = {}, message = {}", errorCode, message);
                    // fall back to default privileges
                    ownerPrivileges = new BinderMemberPrivileges(16380L);
                    editorPrivileges = new BinderMemberPrivileges(16364L);
                    viewerPrivileges = new BinderMemberPrivileges(12288L);

                    if (view != null) {
                        view.showBinderMemberPrivileges();
                    }
                }
            });
        }
    }

    @Override
    public BinderMemberPrivileges getBinderMemberPrivileges() {
        if (binder != null) {
            return binder.getAccessType() == 300 ? ownerPrivileges : binder.getAccessType() == 200 ? editorPrivileges : viewerPrivileges;
        }
        return null;
    }

    @Override
    public void validatePassword(final BinderFile file, final String password) {
        Log.i(TAG, "validatePassword");
        if (file != null) {
            BinderResource rsc = file.getOriginalResource();
            Log.i(TAG, "validatePassword: rsc={}", rsc);
            if (rsc != null) {
                if (view != null)
                    view.showValidatingPassword(file);
                rsc.download(new EntityBase.OnDownloadListener() {
                    @Override
                    public void onComplete(String requestId, String result) {
                        Log.i(TAG, "validatePassword: file path={}", result);
                        if (view != null)
                            view.hideProgress();
                        if (!StringUtils.isEmpty(result)) {
                            Document document = new Document();
                            int code = document.Open(result, password);
                            Log.i(TAG, "validatePassword: result={}", code);
                            if (view != null) {
                                if (code == 0)
                                    view.openPdf(file, result, password);
                                else
                                    view.showInvalidPassword(file);
                            }
                        }
                    }

                    @Override
                    public void onProgressUpdate(String requestId, long downloaded, long total) {

                    }

                    @Override
                    public void onError(String requestId, int error, String errorMessage) {
                        Log.e(TAG, "validatePassword: errorCode={}, errorMessage={}", error, errorMessage);
                        if (view != null)
                            view.hideProgress();
                    }
                });
            }
        } else {
            Log.w(TAG, "validatePassword: no file object!");
        }
    }

    @Override
    public void checkBookmarkFlag(final EntityBase entity) {
        Log.i(TAG, "checkBookmarkFlag: page={}", entity);
        if (binderInteractor != null && entity != null) {
            binderInteractor.fetchFlow(entity, new Interactor.Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    Log.i(TAG, "checkBookmarkFlag: completed");
                    if (view != null)
                        view.setBookmarkActivated(flow != null && flow.isBookmarked());
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "checkBookmarkFlag: errorCode={}, message={}", code, message);
                }
            });
        }
    }

    @Override
    public void setBookmark(final EntityBase entity, final boolean activated) {
        Log.i(TAG, "setBookmark: page={}, activated={}", entity, activated);
        if (binderInteractor != null && entity != null) {
            binderInteractor.fetchFlow(entity, new Interactor.Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    Log.i(TAG, "setBookmark: completed");
                    BinderFlowInteractor flowInteractor = new BinderFlowInteractorImpl();
                    flowInteractor.init(flow, null, null, null, null);
                    flowInteractor.setBookmarked(activated, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void val) {
                            Log.i(TAG, "setBookmarked: completed");
                        }

                        @Override
                        public void onError(int code, String message) {
                            Log.e(TAG, "setBookmarked: errorCode={}, message={}", code, message);
                        }
                    });
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "setBookmark: errorCode={}, message={}", code, message);
                }
            });
        }
    }

    @Override
    public boolean isDelegateOrOwner() {
        if (binder != null) {
            if (binder.getMyselfInBinder() != null &&
                    (binder.getMyselfInBinder().isDelegate()
                            || binder.getMyselfInBinder().isOwner())) {
                return true;
            }
            if (binder.getMyselfInTeam() != null &&
                    (binder.getMyselfInTeam().isDelegate()
                            || binder.getMyselfInTeam().isOwner())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean ownerHasDelegate() {
        return ownerHasDelegate;
    }

    @Override
    public void updatePositionComment(BinderPage page, BinderPositionComment comment, float x, float y) {
        initPageInteractor(page);
        pageProfileInteractor.updateComment(comment, (int) x, (int) y, null, null, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void binderComment) {

            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    @Override
    public void preShowCommentCount(EntityBase entity) {
        if (binderInteractor != null) {
            binderInteractor.fetchFlow(entity, new Interactor.Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow binderFlow) {
                    if (view != null && binderFlow != null)
                        view.setCommentCount(binderFlow.getCommentCount());
                    initFlowInteractor(binderFlow);
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public boolean hasCopyMoveToAnotherBinder() {
        if (binderTags != null && binderTags.containsKey("Allow_CopyMove_AnotherBinder")
                && !binderTags.get("Allow_CopyMove_AnotherBinder").equals("1")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasTodo() {
        if (BinderUtil.hasSocialUser(binder)) {
            return false;
        }
        if (binderTags != null && binderTags.containsKey("Show_Todo")
                && !binderTags.get("Show_Todo").equals("1")) {
            return false;
        }
        if (isPublicConversation()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isPublicConversation() {
        return binder.getUserBinder().isOrgPublicBinder();
    }

    @Override
    public boolean hasShareOption() {
        if (BinderUtil.hasSocialUser(binder)) {
            return false;
        }
        if (binderTags != null && binderTags.containsKey("Show_Share")
                && !binderTags.get("Show_Share").equals("1")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasAddFile() {
        if (binderTags != null && binderTags.containsKey("Show_Add_File")
                && !binderTags.get("Show_Add_File").equals("1")) {
            return false;
        }
        return true;
    }

    @Override
    public void setSignColors(String[] colors, String[] handlerColors) {
        signFieldColors = colors;
        signFieldHandlerColors = handlerColors;
    }

    @Override
    public void sumbitSigneeViewTime() {
        PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
        pageProfileInteractor.init(signatureFile.getFirstPage(), null);
        pageProfileInteractor.submitSigneeViewTime(signatureFile.getCurrentSignee(),
                new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "sumbitSigneeViewTime success");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.i(TAG, "sumbitSigneeViewTime failed");
                    }
                });
    }

    @Override
    public boolean isSignFileDeclined() {
        if (signatureFile != null)
            return signatureFile.getSignStatus() == 40;
        return false;
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
