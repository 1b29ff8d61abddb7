package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.webnote.WEditorPresenterImpl;
import com.belrazo.binder.ui.webnote.WEditorView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 15: a web note saved through the web note editor's presenter becomes a web page file of the binder. */
public class WebNoteScreenTest extends SignedInTest {

    @Test
    public void savedWebNoteIsAWebPageFileOfTheBinder() throws IOException {
        signUp("Nia");
        BinderInteractorImpl binder = newBinder("Minutes");
        File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.html");
        Files.write(note.toPath(), "<html><body><h1>Minutes</h1></body></html>".getBytes(StandardCharsets.UTF_8));

        WEditorPresenterImpl presenter = new WEditorPresenterImpl();
        presenter.initialize(binder.getUserBinder());
        presenter.onViewCreate(new WEditorView() {
            @Override public void showProgress() { }
            @Override public void hideProgress() { }
            @Override public void showError(String message) { }
        });
        presenter.createWebFile(null, note.getAbsolutePath(), "Minutes of Monday", 0, 0, null);
        idle();
        presenter.cleanup();

        BinderFileFolderInteractorImpl folders = new BinderFileFolderInteractorImpl();
        folders.init(binder.getBinder(), null, null);
        Outcome<List<BinderFile>> files = new Outcome<>();
        folders.subscribeSubFiles(null, files);
        BinderFile saved = done(files).get(0);
        assertEquals("Minutes of Monday", saved.getName());
        assertEquals(Constants.BinderPageType.PAGE_TYPE_WEB, saved.getFirstPage().getType());
    }
}
