package com.belrazo.binder.ui.app;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.belrazo.binder.transport.Reactor;
import com.belrazo.core.audio.MediaPlayerHelper;

import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's Application for tests (robolectric.properties). Robolectric gives each test a new
 * Application while the older client's Reactor singleton lives on: when the Application ends, the
 * Reactor leaves it, so that the next test's session can take its own; so does the media player
 * helper singleton, which unregisters its headset receiver from this Application (the next test's
 * Application never registered it) and is made anew. The host's media player
 * knows no media of its own: each data source (a raw resource's sound, a file) plays as a short clip.
 * The host has the system's downloads provider and a mounted external storage, which the program
 * checks before it hands a file to the DownloadManager. Each test's Application has data folders
 * of its own, while a device's program has one: ApplicationDelegate, a singleton too, initialized
 * once, would keep the first test's app data folder, and the support library's FileProvider keeps
 * the folders it serves (their roots) for the whole run; the app data folder is set again for each
 * Application, and the FileProvider reads its roots again.
 */
public class TestMXApplication extends MXApplication {
    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        Shadows.shadowOf(getPackageManager()).installPackage(downloads);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
        ApplicationDelegate.getInstance().createAppDataFolder(this);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Reactor.getInstance().setContext(null);
        MediaPlayerHelper.getInstance(this).cleanUp();
    }
}
