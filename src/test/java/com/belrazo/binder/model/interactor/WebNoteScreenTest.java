package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.webnote.WEditorPresenterImpl;
import com.belrazo.binder.ui.webnote.WEditorView;
import com.belrazo.binder.ui.webnote.WebNoteActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The binder's add panel opens the web note editor, whose toolbar shows its 18 buttons above
 * the note; a web note saved through the editor's presenter becomes a web page file of the binder,
 * whose content an edit in the page view replaces.
 */
public class WebNoteScreenTest extends SignedInTest {

    @Test
    public void webNoteEditorOpensWithItsToolbar() {
        signUp("Ona");
        BinderInteractorImpl binder = newBinder("Notes");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment panel = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(panel, "panel").commitNow();

        // as the binder's add panel does for its web note entry
        WEditorFragment.createWebNote(host, panel, 300, null, binder.getUserBinder());
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals(WebNoteActivity.class.getName(), editor.getComponent().getClassName());
        WebNoteActivity screen = Robolectric.buildActivity(WebNoteActivity.class, editor).setup().get();
        idle();
        View note = screen.findViewById(R.id.cw_wv_editor);
        assertNotNull(note);
        assertEquals(18, toolbarButtons((View) note.getParent()));
    }

    @Test
    public void boldingAWordOfANoteMarksTheNoteChanged() throws Exception {
        signUp("Oda");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment panel = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(panel, "panel").commitNow();
        WEditorFragment.editWebNote(host, panel, 301, "Plan", "<html><body><p>Plan A</p></body></html>", null);
        WebNoteActivity screen = Robolectric.buildActivity(WebNoteActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        WEditorFragment editor = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof WEditorFragment) editor = (WEditorFragment) f;
        }

        // the editor's script hands back the note with "Plan" made bold: the note counts as changed
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.cw_wv_editor)).getJavascriptInterface("HtmlEditor");
        Method saveHtml = bridge.getClass().getMethod("saveHtml", String.class);
        saveHtml.setAccessible(true);
        saveHtml.invoke(bridge, "<html><body><p><b>Plan</b> A</p></body></html>");
        assertTrue(editor.isDirty);
    }

    /** The image buttons in the view, each showing its word art. */
    private static int toolbarButtons(View view) {
        if (view instanceof ImageButton) {
            assertNotNull(((ImageButton) view).getDrawable());
            return 1;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += toolbarButtons(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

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

        // the note edited in the page view: its new content is the page's vector
        Files.write(note.toPath(), "<html><body><h1>Minutes, edited</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        PageProfileInteractorImpl page = new PageProfileInteractorImpl();
        page.init(saved.getFirstPage(), null);
        Outcome<Void> updated = new Outcome<>();
        page.updateVector(note.getAbsolutePath(), true, updated);
        done(updated);
        String stored = new String(Files.readAllBytes(new File(saved.getFirstPage().getVectorPath()).toPath()), StandardCharsets.UTF_8);
        assertEquals("<html><body><h1>Minutes, edited</h1></body></html>", stored);
    }

    @Test
    public void webPageStoredAsAQuotedStringShowsItsHtml() throws IOException {
        File stored = new File(RuntimeEnvironment.getApplication().getCacheDir(), "quoted.html");
        Files.write(stored.toPath(), "\"<p class=\\\"lead\\\">Agenda</p>\"".getBytes(StandardCharsets.UTF_8));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebPageContainer page = new WebPageContainer(host);
        page.showWebContent(stored.getAbsolutePath(), false);
        WebView web = (WebView) page.findViewById(com.belrazo.core.R.id.webview);
        assertEquals("<p class=\"lead\">Agenda</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
