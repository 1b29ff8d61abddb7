package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.pageview.sign.SelectSignerPresenterImpl;
import com.belrazo.binder.ui.pageview.sign.SelectSignerView;
import com.belrazo.binder.ui.util.BinderCapabilityHelper;
import com.belrazo.standin.core.HostBackend;

import java.util.List;

import org.junit.Test;

/**
 * Job 9: a signature file made from a file, its signers chosen in order on the signers screen and
 * sent out; the signer declines it; the file is deleted. Sign is offered on a page as the role that
 * the organization's administrator gives the user says.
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
}
