// Stand-in for the uCrop library's UCrop (com.yalantis.ucrop), which no reachable registry serves: it
// packs the crop request into an intent for UCropActivity, which does the crop.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";
    static final String EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality";

    private final Intent mCropIntent = new Intent();

    private UCrop(Uri source, Uri destination) {
        mCropIntent.putExtra(EXTRA_INPUT_URI, source);
        mCropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        Log.i("UCrop", "of " + source + " -> " + destination);
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        mCropIntent.putExtra(EXTRA_ASPECT_RATIO_X, x);
        mCropIntent.putExtra(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        mCropIntent.putExtra(EXTRA_MAX_SIZE_X, width);
        mCropIntent.putExtra(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    /**
     * Only the compression quality gets into the intent here, while uCrop's own withOptions copies
     * every option the Options bundle holds, the toolbar and status bar colours among them.
     */
    public UCrop withOptions(Options options) {
        mCropIntent.putExtra(EXTRA_COMPRESSION_QUALITY, options.mCompressionQuality);
        return this;
    }

    public void start(Activity activity) {
        Log.i("UCrop", "start " + mCropIntent.getExtras());
        activity.startActivityForResult(mCropIntent.setClass(activity, UCropActivity.class), REQUEST_CROP);
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static class Options {
        private int mCompressionQuality = 90;

        public void setCompressionQuality(int compressQuality) {
            mCompressionQuality = compressQuality;
        }

        // UCropActivity has no screen, so the colours are only logged.
        public void setToolbarColor(int color) {
            Log.i("UCrop", "toolbar colour " + Integer.toHexString(color));
        }

        public void setStatusBarColor(int color) {
            Log.i("UCrop", "status bar colour " + Integer.toHexString(color));
        }
    }
}
