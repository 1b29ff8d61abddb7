package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.sign.AnonymousSignWelcomeFragment;
import com.belrazo.binder.ui.files.sign.SignStatusFragment;
import com.belrazo.binder.ui.pageview.sign.SelectSignerPresenterImpl;
import com.belrazo.binder.ui.pageview.sign.SelectSignerView;
import com.belrazo.binder.ui.pageview.sign.SigneeReorderFragment;
import com.belrazo.binder.ui.util.BinderCapabilityHelper;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.standin.core.HostBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A signature file made from a file, its signers chosen in order on the signers screen and
 * sent out (its flow on the signer's tracking list); the signer declines it; the file is
 * deleted. Sign is offered on a page as the role that the organization's administrator gives the
 * user says. A field placed for each of two signers: one
 * signs theirs and sends it, the other declines; Sign Activities shows one signed, the other declined.
 */
public class SignDocumentsTest extends SignedInTest {

    /** Records what the signers screen's presenter shows. */
    static class Signers implements SelectSignerView {
        List<UserObject> users;
        boolean created;
        boolean byOrder;

        @Override public void setUsers(List<UserObject> users) { this.users = users; }
        @Override public void createSignerSuccess() { created = true; }
        @Override public void createSignerError() { }
        @Override public void setOrderResult(boolean byOrder) { this.byOrder = byOrder; }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
        @Override public void showError(String message) { }
    }

    @Test
    public void signIsOfferedAsTheAdministratorSetsTheRole() throws Exception {
        // the program's SDK (and its capability managers) is up before its user signs in, as the launcher brings it up
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Ada");
        BinderInteractorImpl binder = newBinder("Contracts");
        HostBackend.setUserRole(sdk.getUserId(), "{\"file\": {\"can_create_sign\": false}}");
        idle();
        assertFalse(new BinderCapabilityHelper(binder.getBinder(), false).canSign());
        HostBackend.setUserRole(sdk.getUserId(), "{\"file\": {\"can_create_sign\": true}}");
        idle();
        assertTrue(new BinderCapabilityHelper(binder.getBinder(), false).canSign());
    }

    @Test
    public void signatureFileIsSentOutAndDeclined() {
        signUp("Sam");
        BinderInteractorImpl binder = newBinder("Lease");
        BinderObject binderObject = binder.getBinder();
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binderObject);
        Outcome<BinderFile> imported = new Outcome<>();
        importer.createWhiteboardFile(null, 0, 0, "Lease 2027", false, imported);
        Outcome<SignatureFile> created = new Outcome<>();
        binder.createSignatureFile(done(imported), false, "Lease to sign", created);
        SignatureFile signature = done(created);

        // the signers screen: its members chosen as signers of the file's first page
        SelectSignerPresenterImpl signers = new SelectSignerPresenterImpl();
        Signers screen = new Signers();
        signers.initialize(binderObject);
        signers.setSignatureFile(signature);
        signers.onViewCreate(screen);
        idle();
        signers.createSignees(screen.users);
        idle();
        assertTrue(screen.created);
        signers.setSignByOrder(true);
        idle();
        assertTrue(screen.byOrder && signature.isOrderSign());
        Outcome<Void> started = new Outcome<>();
        binder.finalizeSignatureFile(signature, started);
        done(started);
        assertEquals(Constants.BinderSignatureStatus.SIGNATURE_STATUS_IN_PROGRESS, signature.getSignStatus());
        assertEquals(sdk.getUserId(), signature.mySignee().getActor().getUserId());
        // sent out, the file's flow is on its signer's tracking list (the Highlights list), once
        Outcome<List<UserFlow>> tracked = new Outcome<>();
        new UserFlowsInteractorImpl().subscribe(tracked);
        assertEquals(1, done(tracked).size());
        assertEquals(signature.getId(), tracked.value.get(0).getFlow().getBaseObject().getId());

        Outcome<Void> declined = new Outcome<>();
        binder.declineSignatureFile(signature, "Wrong dates", declined);
        done(declined);
        BinderFileFolderInteractorImpl files = new BinderFileFolderInteractorImpl();
        files.init(binderObject, null, null);
        Outcome<List<SignatureFile>> listed = new Outcome<>();
        files.subscribeSignatureFiles(listed);
        SignatureFile shown = done(listed).get(0);
        assertEquals("Lease to sign", shown.getName());
        assertTrue(shown.isDeclined());
        assertEquals("Wrong dates", shown.mySignee().getDeclineReason());

        Outcome<Void> deleted = new Outcome<>();
        binder.deleteSignatureFile(shown, deleted);
        done(deleted);
        Outcome<List<SignatureFile>> left = new Outcome<>();
        files.subscribeSignatureFiles(left);
        assertTrue(done(left).isEmpty());
    }

    /** The dialog that orders a file's signers is open as the screen turns: the turned screen comes back without it. */
    @Test
    public void signerOrderDialogIsOpenAsTheScreenTurns() {
        signUp("Tom");
        BinderInteractorImpl binder = newBinder("Loan");
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder.getBinder());
        Outcome<BinderFile> imported = new Outcome<>();
        importer.createWhiteboardFile(null, 0, 0, "Loan 2027", false, imported);
        Outcome<SignatureFile> created = new Outcome<>();
        binder.createSignatureFile(done(imported), false, "Loan to sign", created);
        SelectSignerPresenterImpl signers = new SelectSignerPresenterImpl();
        Signers screen = new Signers();
        signers.initialize(binder.getBinder());
        signers.setSignatureFile(done(created));
        signers.onViewCreate(screen);
        idle();
        signers.createSignees(screen.users);
        idle();
        ActivityController<FragmentActivity> page = Robolectric.buildActivity(FragmentActivity.class).setup();
        SigneeReorderFragment dialog = new SigneeReorderFragment();
        dialog.setData(created.value.getOrderedSignees());
        dialog.show(page.get().getSupportFragmentManager(), "signee_reorder_dialog");
        idle();
        page.recreate();
        idle();
        assertNull(page.get().getSupportFragmentManager().findFragmentByTag("signee_reorder_dialog"));
    }

    /** A signed-in user opens a sign link and taps its chat button before the file has arrived: the screen stays. */
    @Test
    public void chatTappedOnTheSignLinkBeforeItsFileArrives() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Ida");
        Bundle args = new Bundle();
        args.putString("key_view_token", "https://example.com/esign?token=t1&sequence=1");
        UIDevice.showAdaptiveUI(app, Navigator.getActivity(8), AnonymousSignWelcomeFragment.class.getName(), args, null);
        Activity welcome = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        welcome.findViewById(R.id.btn_open_chat).performClick();
        idle();
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void oneSignerSignsTheirFieldAndAnotherDeclines() throws Exception {
        ApplicationDelegate.getInstance().initInternalSDK(); // as the launcher brings it up, for the screen at the end
        String bobEmail = signUp("Bob");
        String bobId = sdk.getUserId();
        signOut();
        signUp("Amy");
        BinderInteractorImpl binder = newBinder("Deal");
        invite(binder, bobId, 200);
        BinderObject binderObject = binder.getBinder();
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binderObject);
        Outcome<BinderFile> imported = new Outcome<>();
        importer.createWhiteboardFile(null, 0, 0, "Deal 2027", false, imported);
        Outcome<SignatureFile> created = new Outcome<>();
        binder.createSignatureFile(done(imported), false, "Deal to sign", created);
        SignatureFile signature = done(created);

        // a field placed on the first page for each member, given to that member as its signer
        PageProfileInteractorImpl page = new PageProfileInteractorImpl();
        page.init(signature.getFirstPage(), null);
        BinderPageElement amysField = null;
        for (BinderMember member : binderObject.getMembers()) {
            Outcome<BinderPageElement> placed = new Outcome<>();
            page.createSignatureElement("<rect width=\"120\" height=\"40\"/>", 0, placed);
            BinderPageElement field = done(placed);
            Outcome<Void> assigned = new Outcome<>();
            page.assignSignatureElementTo(field, member, assigned);
            done(assigned);
            amysField = member.isMyself() ? field : amysField;
        }
        // the signers put in the order they sign, the last first
        List<BinderSignee> order = signature.getOrderedSignees();
        Collections.reverse(order);
        Outcome<Void> reordered = new Outcome<>();
        binder.reorderSignees(order, signature, reordered);
        done(reordered);
        assertEquals(order.get(0).getId(), signature.getOrderedSignees().get(0).getId());
        Outcome<Void> started = new Outcome<>();
        binder.finalizeSignatureFile(signature, started);
        done(started);
        // the page view's sign steps go through the signer's own fields
        assertEquals(amysField.getId(), signature.mySignee().getElements().get(0).getId());

        // the initials Amy signs this file with, from the initials screen
        Outcome<Void> initialed = new Outcome<>();
        page.updateSigneeInitials(signature.mySignee(), "AL", 0, false, initialed);
        done(initialed);
        // her field tapped on the sign screen: filled on the device with her signature's picture, and
        // counted signed by the sign steps (the page view recounts when its sign file is updated);
        // Submit sends the page's signature file
        final List<SignatureFile> updated = new ArrayList<>();
        BinderFileFolderInteractorImpl watched = new BinderFileFolderInteractorImpl();
        watched.init(binderObject, null, new BinderFileFolderInteractor.OnSignatureFileCallback() {
            @Override public void onSignatureFilesCreated(List<SignatureFile> files) { }
            @Override public void onSignatureFilesUpdated(List<SignatureFile> files) { updated.addAll(files); }
            @Override public void onSignatureFilesDeleted(List<SignatureFile> files) { }
        });
        watched.subscribeSignatureFiles(new Outcome<List<SignatureFile>>());
        idle();
        updated.clear();
        BinderSignatureElement tapped = signature.mySignee().getElements().get(0);
        tapped.setLocalSigned(true);
        Outcome<Void> signed = new Outcome<>();
        page.signElementOffline(tapped, "<image xlink:href=\"_sign.png\"/>", "_sign.png",
                File.createTempFile("signature", ".png").getPath(), signed);
        done(signed);
        assertTrue(signature.mySignee().getElements().get(0).isSigned());
        assertTrue(updated.contains(signature));
        Outcome<Void> sent = new Outcome<>();
        binder.submitSignatureFile(signature.getFirstPage().getSignatureFile(), sent);
        done(sent);
        assertTrue(signature.mySignee().isSubmitted());
        assertEquals(Constants.BinderSignatureStatus.SIGNATURE_STATUS_IN_PROGRESS, signature.getSignStatus());

        signOut();
        signIn(bobEmail);
        BinderInteractorImpl bobs = open(firstBinder());
        BinderFileFolderInteractorImpl files = new BinderFileFolderInteractorImpl();
        files.init(bobs.getBinder(), null, null);
        Outcome<List<SignatureFile>> listed = new Outcome<>();
        files.subscribeSignatureFiles(listed);
        SignatureFile toSign = done(listed).get(0);
        PageProfileInteractorImpl bobsPage = new PageProfileInteractorImpl();
        bobsPage.init(toSign.getFirstPage(), null);
        Outcome<Void> viewed = new Outcome<>();
        bobsPage.submitSigneeViewTime(toSign.mySignee(), viewed);
        done(viewed);
        Outcome<Void> declined = new Outcome<>();
        bobs.declineSignatureFile(toSign, "Not this quarter", declined);
        done(declined);
        assertTrue(toSign.isDeclined());

        // Sign Activities (the file's menu in the page view): each signer's status
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(toSign);
        fileVO.setSignFile(true);
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(bobs.getBinder().getUserBinder());
        Bundle args = new Bundle();
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        Application app = RuntimeEnvironment.getApplication();
        UIDevice.showAdaptiveUI(app, Navigator.getActivity(8), SignStatusFragment.class, args);
        Activity activities = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ListView signers = activities.findViewById(android.R.id.list);
        Set<String> statuses = new HashSet<>();
        for (int i = 0; i < signers.getAdapter().getCount(); i++) {
            statuses.add(((TextView) signers.getAdapter().getView(i, null, signers).findViewById(R.id.tv_status)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Signed", "DECLINED")), statuses);
    }
}
