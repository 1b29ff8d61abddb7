package com.belrazo.binder.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.belrazo.binder.model.interactor.SignedInTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** Scan document: two pages shot within one second are kept as two page files. */
public class DocScanPagesTest extends SignedInTest {

    @Test
    public void twoPagesShotInOneSecondKeepTheirOwnFiles() throws Exception {
        DocScanViewModel scan = new DocScanViewModel();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final int[] added = {0};
        DocScanViewModel.Callback counted = success -> added[0]++;
        scan.addPage(jpeg.toByteArray(), counted);
        scan.addPage(jpeg.toByteArray(), counted);
        for (long end = System.currentTimeMillis() + 10000; added[0] < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> pages = scan.getPages();
        assertEquals(pages.toString(), 2, new HashSet<>(pages).size());
        assertEquals(pages.toString(), true, new File(pages.get(0)).exists() && new File(pages.get(1)).exists());
    }
}
