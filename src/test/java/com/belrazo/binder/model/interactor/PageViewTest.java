package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.R;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolEntry;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsInteractorImpl;
import com.belrazo.binder.ui.util.BinderPageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A file's page opened; a drawing added to it and a comment pinned at a position on it; one member edits a page at a time. */
public class PageViewTest extends SignedInTest {

    @Test
    public void pageIsAnnotatedAndCommentedAtAPosition() {
        signUp("Pia");
        BinderObject binder = newBinder("Review").getBinder();
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        importer.createWhiteboardFile(null, 0, 0, "Plan", false, new Outcome<BinderFile>());
        idle();

        PageViewInteractorImpl pager = new PageViewInteractorImpl();
        pager.init(binder, null);
        Outcome<List<EntityBase>> files = new Outcome<>();
        pager.subscribePages(null, files);
        BinderPage page = ((BinderFile) done(files).get(0)).getFirstPage();

        PageProfileInteractorImpl profile = new PageProfileInteractorImpl();
        profile.init(page, null);
        profile.subscribe();
        String line = "<path d=\"M10 10 L200 120\" stroke=\"#ff0000\"/>";
        Outcome<BinderPageElement> drawn = new Outcome<>();
        profile.createElement(line, drawn);
        done(drawn);
        Outcome<BinderPositionComment> pinned = new Outcome<>();
        profile.createPositionComment(120, 340, "Move this up", null, 0, null, pinned);
        done(pinned);

        Outcome<List<BinderPageElement>> elements = new Outcome<>();
        profile.subscribeElements(elements);
        assertEquals(line, done(elements).get(0).getSvgTag());
        Outcome<List<BinderPositionComment>> comments = new Outcome<>();
        profile.subscribePositionComments(comments);
        BinderPositionComment comment = done(comments).get(0);
        assertEquals("Move this up", comment.getText());
        assertEquals(120, comment.getX());
        assertEquals(340, comment.getY());
        assertEquals(1, comment.getPagePosition());
        assertEquals(1, page.getPositionCommentCount());
        profile.cleanup();
    }

    /** A file added while the binder's files are listed, then deleted, is reported deleted to the page view. */
    @Test
    @SuppressWarnings("unchecked")
    public void fileAddedWhileListedIsReportedWhenDeleted() {
        signUp("Ida");
        BinderObject binder = newBinder("Plans").getBinder();
        List<BinderFile> deleted = new ArrayList<>();
        PageViewInteractorImpl pager = new PageViewInteractorImpl();
        pager.init(binder, (BinderFileFolderInteractor.OnBinderFilePageCallback) Proxy.newProxyInstance(
                BinderFileFolderInteractor.OnBinderFilePageCallback.class.getClassLoader(),
                new Class<?>[]{BinderFileFolderInteractor.OnBinderFilePageCallback.class}, (proxy, method, args) -> {
                    if ("onBinderFilesDeleted".equals(method.getName())) {
                        deleted.addAll((List<BinderFile>) args[0]);
                    }
                    return null;
                }));
        Outcome<List<EntityBase>> listed = new Outcome<>();
        pager.subscribePages(null, listed);
        assertTrue(done(listed).isEmpty());
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        Outcome<BinderFile> created = new Outcome<>();
        importer.createWhiteboardFile(null, 0, 0, "Plan", false, created);
        BinderFile plan = done(created);
        BinderFileFolderInteractorImpl folders = new BinderFileFolderInteractorImpl();
        folders.init(binder, null, null);
        Outcome<Void> gone = new Outcome<>();
        folders.deleteFiles(Collections.singletonList(plan), gone);
        done(gone);
        assertEquals(1, deleted.size());
        assertEquals(plan.getId(), deleted.get(0).getId());
        pager.cleanup();
    }

    @Test
    public void onlyOneMemberEditsAPageAtATime() {
        String jonEmail = signUp("Jon");
        String jonId = sdk.getUserId();
        signOut();
        String kayEmail = signUp("Kay");
        BinderInteractorImpl binder = newBinder("Notes");
        invite(binder, jonId, 200);
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder.getBinder());
        Outcome<BinderFile> created = new Outcome<>();
        importer.createWhiteboardFile(null, 0, 0, "Minutes", false, created);
        BinderPage page = done(created).getFirstPage();
        assertTrue(editor(page, true).completed);

        signOut();
        signIn(jonEmail);
        assertEquals(409, editor(page, true).errorCode);
        signOut();
        signIn(kayEmail);
        assertTrue(editor(page, false).completed);
        signOut();
        signIn(jonEmail);
        assertTrue(editor(page, true).completed);
    }

    /** The page's editor lock asked for (or let go of) by the user logged in, as the page view's editor does. */
    static Outcome<Void> editor(BinderPage page, boolean lock) {
        PageProfileInteractorImpl profile = new PageProfileInteractorImpl();
        profile.init(page, null);
        Outcome<Void> outcome = new Outcome<>();
        if (lock) {
            profile.requestPageEditor(outcome);
        } else {
            profile.removePageEditor(outcome);
        }
        idle();
        profile.cleanup();
        return outcome;
    }

    /** A whiteboard opened from the binder's files shows in the page view; a line drawn with the pen is stored on Done. */
    @Test
    public void lineDrawnWithThePenIsStoredOnDone() throws Exception {
        BinderObject binder = whiteboard("Pat");
        Activity pages = penOnWhiteboard();
        stroke(pages, 200, 400, 20);
        pages.findViewById(R.id.page_annotation_done).performClick();
        idle();

        List<BinderPageElement> stored = storedElements(binder);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getSvgTag().startsWith("<path"));
    }

    /** A line undone and then another drawn: redo has nothing left to bring back. */
    @Test
    public void newLineAfterAnUndoLeavesNothingToRedo() throws Exception {
        BinderObject binder = whiteboard("Ned");
        Activity pages = penOnWhiteboard();
        stroke(pages, 60, 120, 20);
        stroke(pages, 60, 220, 20);
        pages.findViewById(R.id.page_detail_undo).performClick();
        idle();
        stroke(pages, 60, 320, 20);
        assertFalse(pages.findViewById(R.id.page_detail_redo).isEnabled());
        pages.findViewById(R.id.page_detail_redo).performClick();
        pages.findViewById(R.id.page_annotation_done).performClick();
        idle();

        assertEquals(2, storedElements(binder).size()); // the first and the third line
    }

    /** A user signed up with a binder that holds one whiteboard. */
    private BinderObject whiteboard(String firstName) {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp(firstName);
        BinderObject binder = newBinder("Sketches").getBinder();
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        importer.createWhiteboardFile(null, 0, 0, "Plan", false, new Outcome<BinderFile>());
        idle();
        return binder;
    }

    /** The whiteboard opened from the binder's files in the page view, annotating with the pen. */
    private static Activity penOnWhiteboard() throws Exception {
        Activity screen = binderScreen(firstBinder());
        screen.findViewById(R.id.btn_files).performClick();
        idle();
        RecyclerView files = (RecyclerView) screen.findViewById(R.id.recyclerView);
        Intent pageView = null;
        for (int i = 0; i < files.getChildCount() && pageView == null; i++) {
            files.getChildAt(i).performClick();
            idle();
            pageView = shadowOf(screen).getNextStartedActivity();
        }
        Activity pages = Robolectric.buildActivity(Class.forName(pageView.getComponent().getClassName())
                .asSubclass(Activity.class), pageView).setup().get();
        idle();
        pages.findViewById(R.id.page_annotation).performClick();
        pages.findViewById(R.id.annotation_draw).performClick();
        idle();
        return pages;
    }

    /** A finger's line from (x, y), ten moves of (step, 3/4 step). */
    private static void stroke(Activity pages, int x, int y, int step) {
        View window = pages.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, x + k * step, y + k * step * 3 / 4, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x + 10 * step, y + 10 * step * 3 / 4, 0));
        idle();
    }

    /** The elements stored on the binder's first page. */
    private static List<BinderPageElement> storedElements(BinderObject binder) {
        PageViewInteractorImpl pager = new PageViewInteractorImpl();
        pager.init(binder, null);
        Outcome<List<EntityBase>> opened = new Outcome<>();
        pager.subscribePages((com.belrazo.binder.model.entity.BinderFolder) null, opened);
        PageProfileInteractorImpl profile = new PageProfileInteractorImpl();
        profile.init(((BinderFile) done(opened).get(0)).getFirstPage(), null);
        profile.subscribe();
        Outcome<List<BinderPageElement>> elements = new Outcome<>();
        profile.subscribeElements(elements);
        List<BinderPageElement> stored = done(elements);
        profile.cleanup();
        return stored;
    }

    /** A photo turned a quarter is drawn turned, as it shows: 40 wide, 60 high. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void quarterTurnedPhotoIsDrawnTurned() throws Exception {
        signUp("Rae");
        BinderObject binder = newBinder("Turns").getBinder();
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        Outcome<BinderFile> created = new Outcome<>();
        importer.createImageFile(null, photo.getAbsolutePath(), "Photo", 60, 40, null, null, false, null, created);
        BinderPage page = done(created).getFirstPage();
        BinderFileFolderInteractorImpl folders = new BinderFileFolderInteractorImpl();
        folders.init(binder, null, null);
        folders.rotatePage(page, 90);
        idle();
        Bitmap drawn = BinderPageUtil.renderPage(p -> Collections.emptyList(), page, true);
        assertEquals(40, drawn.getWidth());
        assertEquals(60, drawn.getHeight());
    }

    /** A tool switched off in the annotation tools list stays off, and listed, the next time. */
    @Test
    public void toolSwitchedOffStaysOffTheNextTime() {
        ToolsInteractorImpl tools = new ToolsInteractorImpl();
        tools.initialize(RuntimeEnvironment.getApplication());
        List<ToolEntry> list = tools.load();
        list.get(1).setActive(false);
        tools.save(list);
        tools = new ToolsInteractorImpl();
        tools.initialize(RuntimeEnvironment.getApplication());
        List<ToolEntry> again = tools.load();
        assertEquals(list.size(), again.size());
        assertTrue(again.get(0).isActive());
        assertFalse(again.get(1).isActive());
    }
}
