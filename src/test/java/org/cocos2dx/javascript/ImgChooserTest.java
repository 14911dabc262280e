package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class ImgChooserTest extends AppActivityTestBase {

    private int choose(Uri picked) throws Exception {
        ShadowLog.clear();
        // Code 0 here only means the request was accepted; the outcome comes later from
        // awaitResult.
        assertEquals(0, call("{\"cmd\":\"imgChooser\",\"output\":\"head.jpg\"}").getInt("code"));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Robolectric gives null when nothing was launched, so if the crop step is skipped,
        // reading crop.intent fails.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        // No one taps in the cropper, so whatever result it set while being created is what goes
        // back to the app.
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return awaitResult("imgChooser").getInt("code");
    }

    @Test
    public void pickedImageIsCroppedToASquareOfAtMost240() throws Exception {
        // The 900x600 source is wider than tall, so a 240x240 output shows it was both squared and
        // scaled down.
        Bitmap image = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0, choose(Uri.fromFile(picked)));
        byte[] jpeg = Files.readAllBytes(new File(activity.getFilesDir(), "head.jpg").toPath());
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(240, result.getWidth());
        assertEquals(240, result.getHeight());
    }

    @Test
    public void unreadableImageGivesCode1() throws Exception {
        // This file is never written, so the URI can't be read and code 1 is expected.
        assertEquals(1, choose(Uri.fromFile(new File(activity.getCacheDir(), "missing.png"))));
    }
}
