package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.transfer.TransferAPI;
import com.belrazo.binder.ui.transfer.TransferDownloadFileTask;
import com.belrazo.binder.ui.transfer.TransferFileEntry;
import com.belrazo.binder.ui.util.BinderFileUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A folder, a file in it; the file renamed, moved to the top, its public link asked for and
 * mailed, deleted; two files picked on the device added; a chat's file copied to another binder;
 * a scanned page stored in the binder.
 */
public class FilesTest extends SignedInTest {

    static List<BinderFile> files(BinderFileFolderInteractorImpl interactor, BinderFolder folder) {
        Outcome<List<BinderFile>> files = new Outcome<>();
        interactor.subscribeSubFiles(folder, files);
        return done(files);
    }

    @Test
    public void fileIsCreatedInAFolderRenamedMovedAndDeleted() {
        signUp("Fay");
        BinderObject binder = newBinder("Designs").getBinder();
        BinderFileFolderInteractorImpl folders = new BinderFileFolderInteractorImpl();
        folders.init(binder, null, null);
        Outcome<BinderFolder> created = new Outcome<>();
        folders.createFolder("Specs", null, created);
        BinderFolder specs = done(created);
        Outcome<List<BinderFolder>> top = new Outcome<>();
        folders.subscribeSubFolders(null, top);
        assertEquals("Specs", done(top).get(0).getName());

        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        Outcome<BinderFile> drawn = new Outcome<>();
        importer.createWhiteboardFile(specs, 0, 0, "Sketch", false, drawn);
        BinderFile sketch = done(drawn);
        assertEquals(Collections.singletonList(sketch), files(folders, specs));
        assertEquals(1, sketch.getPageCount());

        Outcome<Void> renamed = new Outcome<>();
        folders.renameFile(sketch, "Sketch v2", renamed);
        done(renamed);
        assertEquals("Sketch v2", sketch.getName());
        // the file's menu offers move and delete within the time limit, by the server's clock
        assertTrue(BinderFileUtil.isEditOrDeleteTimeValid(sketch, 60000));
        Outcome<Void> moved = new Outcome<>();
        folders.moveFiles(Collections.singletonList(sketch), null, null, null, moved);
        done(moved);
        assertTrue(files(folders, specs).isEmpty());
        assertEquals(Collections.singletonList(sketch), files(folders, null));

        // Share and Download ask for the file's public link; the download url carries its token
        final String[] link = new String[2];
        folders.requestPublicViewUrl(sketch, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                link[0] = viewUrl;
                link[1] = downloadUrl;
            }

            @Override
            public void onRequestPublicViewUrlFailed(int code, String message) {
                link[0] = code + " " + message;
            }
        });
        idle();
        assertTrue(link[0], link[1] != null && link[1].contains("&t="));
        Outcome<Void> mailed = new Outcome<>();
        folders.emailPublicViewUrl(null, Collections.singletonList(sketch), null,
                Collections.singletonList("reviewer@example.com"), "Have a look", mailed);
        done(mailed);

        Outcome<Void> deleted = new Outcome<>();
        folders.deleteFiles(Collections.singletonList(sketch), deleted);
        done(deleted);
        assertTrue(files(folders, null).isEmpty());
    }

    /** Binder → Files → + Add → Local: two files ticked on the device and imported are added to the binder's files. */
    @Test
    public void twoFilesPickedOnTheDeviceAreAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.write(new File(storage, "notes.txt").toPath(), "notes".getBytes());
        Files.write(new File(storage, "plan.txt").toPath(), "plan".getBytes());
        // the add-file settings an earlier version kept, with no entry turned off
        app.getSharedPreferences("apps", Application.MODE_PRIVATE).edit().putString("ids", "").commit();
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Ola");
        BinderObject binder = newBinder("Receipts").getBinder();
        Activity screen = binderScreen(firstBinder());
        screen.findViewById(R.id.btn_files).performClick();
        idle();
        screen.findViewById(R.id.btn_add_file).performClick();
        idle();
        View entries = screen.findViewById(R.id.add_page_container);
        RecyclerView panel = entries.findViewById(R.id.add_file_recyclerView);
        for (int i = 0; ContactsTeamsTest.withText(entries, "Local") == null; i++) {
            panel.scrollToPosition(i);
            idle();
        }
        ((View) ContactsTeamsTest.withText(entries, "Local").getParent()).performClick();
        Activity picker = Robolectric.buildActivity(MXStackActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        for (String name : new String[] {"notes.txt", "plan.txt"}) {
            View row = ContactsTeamsTest.withText(picker.getWindow().getDecorView(), name);
            ListView rows = (ListView) row.getParent();
            rows.performItemClick(row, rows.getPositionForView(row), 0);
        }
        picker.findViewById(R.id.btn_right_text).performClick();
        BinderFileFolderInteractorImpl folders = new BinderFileFolderInteractorImpl();
        folders.init(binder, null, null);
        Set<String> names = new HashSet<>();
        for (int wait = 0; wait < 50 && names.size() < 2; wait++) {
            Thread.sleep(100);
            names.clear();
            for (BinderFile file : files(folders, null)) {
                names.add(file.getName());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("notes.txt", "plan.txt")), names);

        // notes.txt picked again: the user's own copy is offered for replacing
        screen.findViewById(R.id.btn_add_file).performClick();
        idle();
        for (int i = 0; ContactsTeamsTest.withText(entries, "Local") == null; i++) {
            panel.scrollToPosition(i);
            idle();
        }
        ((View) ContactsTeamsTest.withText(entries, "Local").getParent()).performClick();
        picker = Robolectric.buildActivity(MXStackActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        View again = ContactsTeamsTest.withText(picker.getWindow().getDecorView(), "notes.txt");
        ((ListView) again.getParent()).performItemClick(again, ((ListView) again.getParent()).getPositionForView(again), 0);
        picker.findViewById(R.id.btn_right_text).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog replace = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.Replace), replace.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /** Binder, Add, Scan document, shutter, Send: the camera's page is stored in the binder as a file. */
    @Test
    public void scannedPageIsStoredInTheBinder() throws Exception {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Sol");
        BinderObject binder = newBinder("Receipts").getBinder();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = binderScreen(firstBinder());
        screen.findViewById(R.id.iv_addbutton).performClick();
        View panel = screen.getWindow().getDecorView();
        idleUntil(() -> ContactsTeamsTest.withText(panel, screen.getString(R.string.Doc_scan)) != null);
        View entry = ContactsTeamsTest.withText(panel, screen.getString(R.string.Doc_scan));
        while (!entry.isClickable()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        idle();
        Intent scanning = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity scan = Robolectric.buildActivity(DocScanActivity.class, scanning).setup().get();
        scan.findViewById(R.id.scan_doc_shutter).performClick();
        idleUntil(() -> scan.findViewById(R.id.manage_doc_page) != null); // the page is made on the scanner's thread
        scan.findViewById(R.id.btn_right_text).performClick(); // Send
        shadowOf(screen).receiveResult(scanning, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idle();
        BinderFileFolderInteractorImpl folders = new BinderFileFolderInteractorImpl();
        folders.init(binder, null, null);
        List<BinderFile> stored = files(folders, null);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getName(), stored.get(0).getName().startsWith(screen.getString(R.string.Doc_scan)));
    }

    @Test
    public void fileInTheChatIsCopiedToAnotherBinder() {
        signUp("Cid");
        BinderObject binder = newBinder("Photos").getBinder();
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        importer.createWhiteboardFile(null, 0, 0, "Map", false, new Outcome<BinderFile>());
        idle();
        BinderFeed shared = binder.getLastFeed();
        Outcome<UserBinder> made = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Album", made);
        UserBinder album = done(made);

        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(binder, null);
        Outcome<Void> copied = new Outcome<>();
        feeds.copyFeedResource(shared, album, null, "Map copy", copied);
        done(copied);
        BinderFileFolderInteractorImpl albumFiles = new BinderFileFolderInteractorImpl();
        albumFiles.init(open(album).getBinder(), null, null);
        assertEquals("Map copy", files(albumFiles, null).get(0).getName());
    }

    /** Cloud import: the download dialog cancelled, the file in flight then done, is told as cancelled only. */
    @Test
    public void cloudDownloadCancelledFromItsDialogIsNotReportedDone() {
        TransferAPI api = (TransferAPI) Proxy.newProxyInstance(TransferAPI.class.getClassLoader(), new Class<?>[]{TransferAPI.class},
                (proxy, method, args) -> "getDownloadFileModel".equals(method.getName()) ? TransferAPI.TransferAPIMode.Asynchronous : null);
        TransferFileEntry entry = new TransferFileEntry();
        entry.mFileName = "Plan.pdf";
        List<String> told = new ArrayList<>();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TransferDownloadFileTask task = new TransferDownloadFileTask(screen, api, screen.getCacheDir().getPath(),
                Collections.singletonList(entry), new TransferDownloadFileTask.OnTransferDownloadFileListener() {
                    public void onDownloadFileComplete(List<String> paths) {
                        told.add("done");
                    }

                    public void onDownloadFileFailed(String message) {
                        told.add(message);
                    }
                }, null);
        task.execute();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        task.onDownloadSingleFileCompleted(false);
        assertEquals(Collections.singletonList("Cancel"), told);
    }
}
