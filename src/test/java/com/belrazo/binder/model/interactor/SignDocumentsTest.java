package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.util.BinderCapabilityHelper;
import com.belrazo.standin.core.HostBackend;

import java.util.List;

import org.junit.Test;

/**
 * Job 9: a signature file made from a file, given a signer and sent out; the signer declines it.
 * Sign is offered on a page as the role that the organization's administrator gives the user says.
 */
public class SignDocumentsTest extends SignedInTest {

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

        PageViewInteractorImpl pager = new PageViewInteractorImpl();
        pager.init(binderObject, null);
        Outcome<List<BinderPage>> pages = new Outcome<>();
        pager.subscribePages(signature, pages);
        PageProfileInteractorImpl page = new PageProfileInteractorImpl();
        page.init(done(pages).get(0), null);
        Outcome<BinderSignee> signer = new Outcome<>();
        page.createSignee(binderObject.getMembers().get(0), signer);
        BinderSignee signee = done(signer);
        Outcome<Void> started = new Outcome<>();
        binder.finalizeSignatureFile(signature, started);
        done(started);
        assertEquals(Constants.BinderSignatureStatus.SIGNATURE_STATUS_IN_PROGRESS, signature.getSignStatus());
        assertEquals(signee.getId(), signature.mySignee().getId());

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
    }
}
