package com.belrazo.binder.ui.task;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.interactor.SignedInTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** A shared contact card whose photo is a link, not embedded data, still opens. */
public class ContactFileLoadTaskTest extends SignedInTest {

    @Test
    public void aCardWithALinkedPhotoIsRead() throws Exception {
        File card = File.createTempFile("ann", ".vcf");
        card.deleteOnExit();
        Files.write(card.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\n"
                + "PHOTO;VALUE=uri:https://example.com/ann.jpg\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("Ann Lee", new ContactFileLoadTask(false, null).doInBackground(card.getPath())
                .getFormattedName().getValue());
    }
}
