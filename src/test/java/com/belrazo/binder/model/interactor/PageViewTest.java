package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

import org.junit.Test;

/** Job 6: a file's page opened; a drawing added to it and a comment pinned at a position on it. */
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
}
