/*
 * Sends JSON commands to AppActivity.InteractiveFunction and checks the code and data it answers.
 * For asynchronous commands it reads the jsb.onNative events back from the bridge log. The
 * commands cover key-rotation file encoding, unzip progress, file and asset reads, directory
 * listing and rename, permissions, clipboard, the settings screen, signature and file picking.
 * Unknown or malformed calls are checked for their codes. All files live in the activity's files
 * dir.
 */
package org.cocos2dx.javascript;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.cocos2dx.javascript.utils.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BridgeCallsTest extends AppActivityTestBase {

    /** Calls the bridge with the given key/value pairs; gives "code data". */
    private static String run(Object... kv) throws Exception {
        // Keys sit at even positions with their values after them; JSONObject.put with a null
        // value removes the key, which is how unzip leaves fileTotal out.
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            j.put((String) kv[i], kv[i + 1]);
        }
        return text(call(j.toString()));
    }

    private static String text(JSONObject r) throws Exception {
        // optString gives "" for absent data, so results read like "0 " or "2 ".
        return r.getInt("code") + " " + r.optString("data");
    }

    private File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    private static String uri(File f) {
        return Uri.fromFile(f).toString();
    }

    private static String jsonProcess(File in, String path, File out, int flag) throws Exception {
        // The key "ab" is applied byte by byte in turn, so byte i uses key char i % 2.
        return run("cmd", "jsonProcess", "path", path == null ? in.getPath() : path, "output", out.getPath(), "xxtea", "ab", "flag", flag);
    }

    @Test
    public void jsonProcessRotatesByTheKeyBothWays() throws Exception {
        File src = file("in.json"), enc = file("enc"), dec = file("dec");
        byte[] content = {(byte) 0x81, (byte) 0x81, 0x7f, 0, (byte) 0xff};
        Files.write(src.toPath(), content);
        // flag 1 rotates right by key char % 8: 'a' -> 1, 'b' -> 2; flag 0 rotates left
        assertEquals("0 ", jsonProcess(src, null, enc, 1));
        // Traced: 0x81 rotated right by 1 is 0xc0, 0x81 by 2 is 0x60, 0x7f by 1 is 0xbf; 0x00 and
        // 0xff stay the same under any rotation.
        assertArrayEquals(new byte[]{(byte) 0xc0, 0x60, (byte) 0xbf, 0, (byte) 0xff}, Files.readAllBytes(enc.toPath()));
        // Rotating left with the same key undoes the encoding.
        assertEquals("0 ", jsonProcess(enc, null, dec, 0));
        assertArrayEquals(content, Files.readAllBytes(dec.toPath()));
        // 2: path is a URI, 4: md5(key + content) goes first
        assertEquals("0 ", jsonProcess(src, uri(src), enc, 2 | 4));
        assertEquals("0 ", jsonProcess(enc, null, dec, 1));
        byte[] back = Files.readAllBytes(dec.toPath());
        assertEquals("4768aa2636c34eba4c446bf84be115c7", new String(back, 0, 32, UTF_8));
        assertArrayEquals(content, Arrays.copyOfRange(back, 32, back.length));
        // Codes: 2 for a missing input path, 4 when the output's parent directory does not exist,
        // and 2 again for a URI to a missing file.
        assertEquals("2 ", jsonProcess(file("none"), null, enc, 0));
        assertEquals("4 ", jsonProcess(src, null, new File(file("none"), "out"), 0));
        assertEquals("2 ", jsonProcess(src, uri(file("none")), enc, 2));
    }

    /** Unzips (fileTotal left out when null) and gives the unzip events as "type:progress" or "2:code". */
    private String unzip(byte[] zip, Integer total) throws Exception {
        ShadowLog.clear();
        File f = file("p.zip");
        Files.write(f.toPath(), zip);
        assertEquals("0 ", run("cmd", "unzip", "srcPath", uri(f), "dscDir", file("out").getPath(), "fileTotal", total));
        // Polls up to 250 × 20 ms for the end event (type 2); String.valueOf turns a missing event
        // into "null", so the loop keeps going.
        for (int i = 0; i < 250 && !String.valueOf(event("unzip")).contains("\"type\":2"); i++) {
            idle();
            Thread.sleep(20);
        }
        StringBuilder seen = new StringBuilder();
        String head = "jsb.onNative('unzip','";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            if (item.msg.startsWith(head)) {
                // Cuts the raw log line between the prefix and the closing four characters,
                // leaving the JSON payload.
                JSONObject e = new JSONObject(item.msg.substring(head.length(), item.msg.length() - 4));
                JSONObject d = e.getJSONObject("data");
                // End events carry no process field, so optInt falls back to the event's code,
                // giving entries like 2:0.
                seen.append(d.getInt("type")).append(':').append(d.optInt("process", e.getInt("code"))).append(' ');
            }
        }
        return seen.toString();
    }

    @Test
    public void unzipReportsProgressThenTheEnd() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bytes);
        for (String name : new String[]{"a.txt", "d/", "d/b.txt"}) {
            z.putNextEntry(new ZipEntry(name));
            z.write(name.endsWith("/") ? new byte[0] : name.getBytes(UTF_8));
        }
        z.close();
        // Three entries give integer percents 33, 66 and 100 (1 of 3 done is 33), with the
        // directory entry counted too.
        assertEquals("0:0 1:33 1:66 1:100 2:0 ", unzip(bytes.toByteArray(), null));
        assertEquals("d/b.txt", new String(Files.readAllBytes(new File(file("out"), "d/b.txt").toPath()), UTF_8));
        assertTrue(new File(file("out"), "a.txt").isFile());
        // Cut to 40 bytes, the archive fails right after the start event and ends with code 1,
        // with or without fileTotal.
        assertEquals("0:0 2:1 ", unzip(Arrays.copyOf(bytes.toByteArray(), 40), null));
        assertEquals("0:0 2:1 ", unzip(Arrays.copyOf(bytes.toByteArray(), 40), 3));
    }

    @Test
    public void fileCallsGiveCodesAndData() throws Exception {
        File dir = file("t"), f = new File(dir, "f.txt"), g = new File(dir, "g.txt");
        new File(dir, "d").mkdirs();
        Files.write(f.toPath(), "文本".getBytes(UTF_8));
        // The same digest comes whether the file is given as a path or, with flag 1, as a URI.
        String md5 = "0 97d07614380da93d257f9fbf81aa56fb";
        assertEquals(md5, run("cmd", "fileMd5", "filePath", f.getPath()));
        assertEquals(md5, run("cmd", "fileMd5", "filePath", uri(f), "flag", 1));
        // A missing file gives 5 by path but 3 by URI.
        assertEquals("5 ", run("cmd", "fileMd5", "filePath", g.getPath()));
        assertEquals("3 ", run("cmd", "fileMd5", "filePath", uri(g), "flag", 1));
        assertEquals("0 900150983cd24fb0d6963f7d28e17f72", run("cmd", "md5", "input", "abc"));
        String provided = FileProvider.getUriForFile(activity, "com.sgz.bxsg.fileprovider", f).toString();
        // The FileProvider URI resolves back to f and returns its UTF-8 text; a file URI to the
        // missing g gives 2.
        assertEquals("0 文本", run("cmd", "readFileByUri", "path", provided));
        assertEquals("2 ", run("cmd", "readFileByUri", "path", uri(g)));
        assertEquals("0 f.txt", run("cmd", "getFileNameByUri", "path", provided));
        // The bridge keeps the asset's \r\n, while FileUtils.readFileFromAssets ends each line
        // with \n, the last one included, and gives null for a missing asset.
        assertEquals("0 bxsg\r\n爆笑三国", run("cmd", "readAssetsFile", "fileName", "sample.txt"));
        assertEquals("2 ", run("cmd", "readAssetsFile", "fileName", "none.txt"));
        assertEquals("bxsg\n爆笑三国\n", FileUtils.readFileFromAssets(activity, "sample.txt"));
        assertNull(FileUtils.readFileFromAssets(activity, "none.txt"));
        // dirlist flag: 1 folders, 2 files, 4 full paths
        assertEquals("0 [\"d\"]", run("cmd", "dirlist", "path", dir.getPath(), "flag", 1));
        assertEquals("0 [\"f.txt\"]", run("cmd", "dirlist", "path", dir.getPath(), "flag", 2));
        // Flag 6 means files with full paths, so f's absolute path is the only entry; the folder d
        // shows only under flag 1.
        assertEquals("0 " + new JSONArray().put(f.getAbsolutePath()), run("cmd", "dirlist", "path", dir.getPath(), "flag", 6));
        assertEquals("0 ", run("cmd", "rename", "srcPath", f.getPath(), "dscPath", g.getPath()));
        assertTrue(g.isFile() && !f.exists());
        // Renaming again gives 2 as the source is gone; renaming onto the existing folder d gives
        // 3.
        assertEquals("2 ", run("cmd", "rename", "srcPath", f.getPath(), "dscPath", g.getPath()));
        assertEquals("3 ", run("cmd", "rename", "srcPath", g.getPath(), "dscPath", new File(dir, "d").getPath()));
    }

    @Test
    public void permissionsFollowTheSystemAndTheUser() throws Exception {
        String p = "android.permission.READ_PHONE_STATE";
        shadowOf(activity.getApplication()).denyPermissions(p);
        // With the permission denied and no rationale, both calls give 2; once a rationale is due,
        // showPermission gives 0.
        assertEquals("2 ", run("cmd", "checkPermission", "type", p));
        assertEquals("2 ", run("cmd", "showPermission", "type", p));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        assertEquals("0 ", run("cmd", "showPermission", "type", p));
        // The request answers 0 at once; its outcome comes later as a reqPremission event, code 1
        // for a denial.
        assertEquals("0 ", run("cmd", "reqPremission", "type", p));
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{p}, req.requestedPermissions);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("1 ", text(awaitResult("reqPremission")));
        shadowOf(activity.getApplication()).grantPermissions(p);
        assertEquals("0 ", run("cmd", "checkPermission", "type", p));
        // The same request code answered with a grant reports code 0.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("0 ", text(new JSONObject(event("reqPremission"))));
    }

    @Test
    public void systemCallsReachTheJs() throws Exception {
        // The text holds a quote and a backslash, which must survive the JS string escaping; event
        // undoes that escaping before comparing.
        assertEquals("0 ", run("cmd", "CopyText", "txt", "三国's C:\\games"));
        assertEquals("0 ", run("cmd", "getCopyText"));
        assertEquals("三国's C:\\games", awaitEvent("getCopyText"));
        ShadowLog.clear();
        // A clip holding only a URI yields an empty string.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("u", Uri.parse("content://p/f")));
        assertEquals("0 ", run("cmd", "getCopyText"));
        assertEquals("", awaitEvent("getCopyText"));
        assertEquals("0 ", run("cmd", "openSetting"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.sgz.bxsg", settings.getDataString());
        assertEquals("0 ", run("cmd", "signature"));
        // With no signatures the call gives 0 and empty data; after one is set it gives a
        // 40-hex-char digest.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.sgz.bxsg").signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        assertEquals("0 7037807198c22a7d2b0807371d763779a84fdfcf", run("cmd", "signature"));
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertEquals("0 ", run("cmd", "choiceFile", "exName", "*/*", "title", "t"));
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            // choiceFile starts a chooser whose EXTRA_INTENT is the GET_CONTENT request with the
            // given MIME type.
            Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT + " */*", get.getAction() + " " + get.getType());
            shadowOf(activity).receiveResult(pick.intent, result, new Intent().setData(Uri.parse("content://p/f")));
            idle();
            // RESULT_OK reports the picked URI with code 0; a cancel reports code 1.
            assertEquals(result == Activity.RESULT_OK ? "0 content://p/f" : "1 ", text(new JSONObject(event("choiceFile"))));
        }
    }

    @Test
    public void callsWithoutWorkAnswerByCode() throws Exception {
        // SupportExpand and LonelySharing just answer 0; an unknown cmd gives 1, input that is not
        // JSON gives 101, and JSON without cmd gives 102.
        assertEquals("0 ", run("cmd", "SupportExpand"));
        assertEquals("0 ", run("cmd", "LonelySharing"));
        assertEquals("1 ", run("cmd", "noSuchCmd"));
        assertEquals(101, call("").getInt("code"));
        assertEquals(101, call("not json").getInt("code"));
        assertEquals(102, call("{\"type\":1}").getInt("code"));
    }
}
