/*
 * Checks several AppActivity commands and the mod launch path. These are clear's whitelist over
 * the internal and external data roots, and readStringFromApp going through a package's
 * syncprovider authority. Also covered are SimpleStringProvider update and delete and shareFile's
 * chooser and codes. ACTION_LAUNCH_WITH_MOD should write the trimmed path to launchGame.txt in the
 * cache dir, and only once all-files access is granted. The providers are built with Robolectric
 * so the ContentResolver reaches them, and the app-op mode drives the all-files check.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import org.cocos2dx.javascript.provider.SimpleStringProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ClearSyncShareModTest extends AppActivityTestBase {

    /**
     * Builds a one-key command such as {"cmd":"shareFile","path":...}.
     */
    private static JSONObject cmd(String cmd, String key, String value) throws Exception {
        return call(new JSONObject().put("cmd", cmd).put(key, value).toString());
    }

    @Test
    public void clearKeepsWhitelistedFilesAndDropsTheRest() throws Exception {
        // data is the app data root above files, ext the root above the external files dir; clear
        // works under both.
        File data = activity.getFilesDir().getParentFile(), ext = activity.getExternalFilesDir(null).getParentFile();
        File[] keep = {new File(data, "files/Privacy.txt"), new File(data, "files/UserData.json"),
                new File(data, "files/games/a/b.txt"), new File(data, "remote-asset/r.bin"),
                new File(data, "databases/jsb.sqlite"), new File(ext, "x/SV/s.dat")};
        File[] drop = {new File(data, "files/junk.txt"), new File(data, "tmp/sub/x.log"), new File(ext, "y/old.txt")};
        for (File[] files : new File[][]{keep, drop}) {
            for (File f : files) {
                f.getParentFile().mkdirs();
                assertTrue(f.createNewFile());
            }
        }
        // clear answers 0 at once and reports its own result later as an event whose data is the
        // string "0".
        assertEquals(0, call("{\"cmd\":\"clear\"}").getInt("code"));
        JSONObject done = awaitResult("clear");
        assertEquals(0, done.getInt("code"));
        assertEquals("0", done.get("data"));
        // Kept are Privacy.txt and UserData.json in files, everything under files/games and
        // remote-asset, databases/jsb.sqlite and an external SV folder. Emptied folders such as
        // tmp and y are removed, while both roots stay.
        for (File f : keep) assertTrue(f.getPath(), f.exists());
        for (File f : drop) assertFalse(f.getPath(), f.exists());
        assertFalse(new File(data, "tmp").exists());
        assertFalse(new File(ext, "y").exists());
        assertTrue(data.exists() && ext.exists());
    }

    @Test
    public void readStringFromAppReadsTheOtherAppsProvider() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        // Registers a provider under the package name plus ".syncprovider", the authority
        // readStringFromApp queries.
        Robolectric.buildContentProvider(SimpleStringProvider.class).create("com.other.syncprovider");
        // Deleted first so the store is empty and the read gives 4; both providers keep the value
        // in this app's files/UserData.json, so reading the app's own package returns the same
        // JSON.
        new File(activity.getFilesDir(), "UserData.json").delete();
        assertEquals(4, cmd("readStringFromApp", "targetPkg", "com.other").getInt("code"));
        ContentValues v = new ContentValues();
        v.put("val", "hello");
        activity.getContentResolver().insert(Uri.parse("content://com.other.syncprovider/"), v);
        JSONObject r = cmd("readStringFromApp", "targetPkg", "com.other");
        assertEquals(0, r.getInt("code"));
        assertEquals("hello", r.getString("data"));
        assertEquals(r.toString(), cmd("readStringFromApp", "targetPkg", "com.sgz.bxsg").toString());
    }

    @Test
    public void readStringFromAppCodesAndProviderUpdateDelete() throws Exception {
        // 241 when targetPkg is missing, 2 when the package is not installed.
        assertEquals(241, call("{\"cmd\":\"readStringFromApp\"}").getInt("code"));
        assertEquals(2, cmd("readStringFromApp", "targetPkg", "com.none").getInt("code"));
        ContentResolver cr = activity.getContentResolver();
        Uri own = Uri.parse("content://com.sgz.bxsg.syncprovider/");
        ContentValues v = new ContentValues();
        v.put("val", "a");
        cr.insert(own, v);
        v.put("val", "b");
        // Update and delete each report one row; delete removes UserData.json, after which a read
        // gives 4.
        assertEquals(1, cr.update(own, v, null, null));
        assertEquals("b", cmd("readStringFromApp", "targetPkg", "com.sgz.bxsg").getString("data"));
        assertEquals(1, cr.delete(own, null, null));
        assertFalse(new File(activity.getFilesDir(), "UserData.json").exists());
        assertEquals(4, cmd("readStringFromApp", "targetPkg", "com.sgz.bxsg").getInt("code"));
    }

    @Test
    public void shareFileOpensAChooserWithAFileProviderUri() throws Exception {
        File f = new File(activity.getFilesDir(), "s.txt");
        f.createNewFile();
        assertEquals(0, cmd("shareFile", "path", f.getPath()).getInt("code"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The FileProvider maps the files dir to the "files" segment of the URI.
        assertEquals("content://com.sgz.bxsg.fileprovider/files/s.txt", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void shareFileErrorCodes() throws Exception {
        // An empty path gives 1; a missing file gives 2, and the same path, outside the files dir,
        // gives 3 once it exists.
        assertEquals(1, cmd("shareFile", "path", "").getInt("code"));
        File outside = new File(activity.getFilesDir().getParentFile(), "o.txt");
        assertEquals(2, cmd("shareFile", "path", outside.getPath()).getInt("code"));
        outside.createNewFile();
        assertEquals(3, cmd("shareFile", "path", outside.getPath()).getInt("code"));
    }

    /**
     * Mod launch intent aimed at AppActivity, flagged as from the editor and carrying the raw
     * path.
     */
    private static Intent modIntent(String path) {
        return new Intent(AppActivity.ACTION_LAUNCH_WITH_MOD).setClass(RuntimeEnvironment.getApplication(), AppActivity.class)
                .putExtra(AppActivity.EXTRA_FROM_EDITOR, true).putExtra(AppActivity.EXTRA_MOD_PATH, path);
    }

    /** Robolectric 4.18 has no ShadowEnvironment.setExternalStorageManager: grant through the app op. */
    private static void allFilesAccess(int mode) {
        // Registers an external storage dir, then sets the MANAGE_EXTERNAL_STORAGE op for this
        // app's uid and package to mode.
        ShadowEnvironment.addExternalDir("sd");
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private String launchGame() throws Exception {
        return new String(Files.readAllBytes(new File(activity.getCacheDir(), "launchGame.txt").toPath()), "UTF-8");
    }

    @Test
    public void modLaunchWritesTheTrimmedPath() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // A fresh activity with access granted writes the path with its spaces trimmed and shows
        // one toast.
        Robolectric.buildActivity(AppActivity.class, modIntent(" /sdcard/mod1 ")).setup();
        assertEquals("/sdcard/mod1", launchGame());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void modPathWaitsForAllFilesAccessAndBlankWritesNothing() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        // Without access, a mod intent to the running activity opens the all-files access settings
        // and writes nothing yet.
        controller.newIntent(modIntent("/sdcard/mod2"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        File info = new File(activity.getCacheDir(), "launchGame.txt");
        assertFalse(info.exists());
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Once access is granted, the pending path is written on resume.
        controller.pause().resume();
        assertEquals("/sdcard/mod2", launchGame());
        info.delete();
        // A blank path leaves no file.
        controller.newIntent(modIntent("  "));
        assertFalse(info.exists());
    }
}
