package galrelia.android.webview.gm.version;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.activities.PreviewActivity;
import galrelia.android.webview.gm.version.data.AccountManager;
import galrelia.android.webview.gm.version.data.AdManager;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.SavedManager;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.RemoteConfig;

/**
 * Robolectric keeps static fields between tests: each test starts from fresh app singletons and
 * launches MainActivity as the launcher does.
 */
public final class AppTestSupport {

    public static void resetSingletons() throws Exception {
        setStatic(SavedManager.class, "mgr", null);
        setStatic(MediaDownloadManager.class, "mgr", null);
        setStatic(AccountManager.class, "manager", null);
        setStatic(AdManager.class, "mgr", null);
        setStatic(RemoteConfig.class, "rc", null);
        setStatic(PreviewActivity.class, "adPassBackFirst", false);
        setStatic(PreviewActivity.class, "adPassShareFirst", false);
        AdManager.INTERSTITIAL_LAST_TS = 0;
        AppUtils.mainActivity = null;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static ActivityController<MainActivity> launchMain() {
        // Robolectric creates no manifest provider by itself; the system creates this one when the
        // app's process starts, and it starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ins.saver.videodownload.androidx-startup");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets background work (OkHttp calls, AsyncTask downloads) finish, running the main looper
     * between waits, until the condition holds or ten seconds pass.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        idle();
    }

    /**
     * A phone's media store whose rows belong to another app, as after a reinstall: it finds a row
     * for any file, refuses to delete it, and takes no new entry.
     */
    public static class ForeignMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            cursor.addRow(new Object[]{1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new SecurityException(uri + " is owned by another app");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
