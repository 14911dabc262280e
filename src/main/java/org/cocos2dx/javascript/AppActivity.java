/*
 * Hosts the Cocos2d-x game activity and links it to JavaScript. Script calls arrive in
 * InteractiveFunction as a JSON string with a "cmd" field, and each call returns a JSON string
 * with "code" and optional "data" straight away. Slower work reports later through
 * dispatchKeyEvent or dispatchKeyStrEvent, which run jsb.onNative on the GL thread; this covers
 * unzipping, login, ads, network time, pickers and activity results. Worker threads and SDK
 * callbacks post Messages to the main-looper _handler, whose cases turn them into those events, so
 * _instance must be set for them to reach script. An external intent can carry a mod path that is
 * written to a cache file, waiting for storage access when needed.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.GsonUtils;
import com.sgz.bxsg.R;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletSdk;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.javascript.utils.CrossAppSyncHelper;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Request codes for startActivityForResult and requestPermissions, mixed with msg.what values
     * for _handler. Each value differs from the others, so a single switch can tell results and
     * messages apart. Changing one value means changing every sender and receiver that uses it.
     */
    private static final int REQUEST_PERMISSIONS = 61697;
    public static final int TAPTAP_LOGIN_CALLBACK = 62216;
    public static final int COMPLIANCE_RESULT = 62217;
    private static final int UNZIP = 61699;
    private static final int SYSTEM_TIME = 61700;
    private static final int PICK_IMAGE_REQUEST = 61702;
    private static final int REQUEST_CODE_FILE_SELECT = 61698;
    private static final int DISP_MSG = 62489;
    public static final int SHOW_REWARD_VIDEO = 62470;
    public static final int SHOW_REWARD_VIDEO_RESULT = 62471;
    public static final int SHOW_INTER_RESULT = 62472;
    public static final int INIT_AD_SDK = 62482;
    private static final int INIT_AD_SDK_RESULT =  62488;
    
    // Mod 注入相关常量
    public static final String ACTION_LAUNCH_WITH_MOD = "com.slgediter.action.LAUNCH_WITH_MOD";
    /**
     * Intent extra read by handleExternalModIntent; its trimmed, non-blank value becomes the text
     * of the launch file.
     */
    public static final String EXTRA_MOD_PATH = "modPath";
    public static final String EXTRA_FROM_EDITOR = "fromSlgEditer";
    /**
     * File name created under getCacheDir() by writeModInfo and overwritten on every write.
     */
    private static final String MOD_INFO_FILE = "launchGame.txt";
    /**
     * Used as the startActivityForResult code for the all-files settings page and as the
     * requestPermissions code. Only the permission-result path handles it; returns from the
     * settings page are picked up in onResume instead.
     */
    private static final int REQUEST_MANAGE_STORAGE = 61703;
    /**
     * Static, so a path waiting for storage access outlives this activity instance. It is set when
     * access is missing, and cleared after writeModInfo or when no settings page can be opened.
     */
    private static String sPendingModPath = null;
    
    /**
     * Relative output name taken from the imgChooser command. It is kept until the gallery result
     * arrives and is then used as the crop destination inside getFilesDir().
     */
    private String m_output;
    private static final int REQUEST_AD_PERMISSIONS = 8229;

    /**
     * Guards TapTapSdk.init in the login command so it runs at most once per activity instance.
     */
    private boolean _tapSdkIsInit = false;
    /**
     * Makes addCompliance register its callback only once per activity instance; a new instance
     * registers again.
     */
    private boolean _isCompliance = false;

    /**
     * Main-looper handler that turns messages from worker threads and SDK callbacks into script
     * events. It is created in onCreate before super.onCreate().
     */
    private Handler _handler;

    /**
     * The live activity: set first in onCreate and cleared in onDestroy. dispatchKeyEvent and
     * dispatchKeyStrEvent return without effect while it is null, and other static helpers reach
     * _handler through it.
     */
    private static AppActivity _instance = null;

    /**
     * Static ad-SDK flag for the whole process. It is set on a successful init or when
     * SplashActivity reports the SDK already started, so later initCSJADSDk calls answer at once.
     */
    private static boolean sInit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else, so the handler, the mod-intent code and static helpers called
        // during startup can reach this instance.
        _instance = this;
        
        // 【关键】在super.onCreate()之前立即处理外部Intent
        Intent intent = getIntent();
        // The launch intent is handled before the engine starts, so a mod path is recorded, or a
        // storage request started, as early as possible.
        handleExternalModIntent(intent);

        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
               // Every case runs on the main thread. Most cases forward msg.arg1 as the event code
               // and msg.obj as its data.
               switch (msg.what) {
                   case DISP_MSG:
                        // Expects a HashMap with optional "key", "code" (an Integer) and "data"
                        // entries. A missing entry falls back to an empty event name, code 0 or no
                        // data.
                        HashMap<String, Object> data = (HashMap) msg.obj;
                        int status = data.containsKey("code") ? ((Integer)data.get("code")) : 0;
                        Object d = data.containsKey("data") ? data.get("data") : null;
                        String event = data.containsKey("key") ? (String)data.get("key") : "";

                        dispatchKeyEvent(event, status, d);
                        break;
                   // arg1 is the stage set by unzipInNewThread. Stage 0 (start) and stage 1
                   // (progress) both send code 0 with {type, process}, where process is the
                   // percent held in arg2. Stage 2 (end) sends arg2 as the code, 0 for success and
                   // 1 for failure, with only {type}.
                   case UNZIP:
                        HashMap<String, Object> unzipData = new HashMap<>();
                        unzipData.put("type", msg.arg1);
                        switch (msg.arg1) {
                            case 0:
                            case 1:
                                unzipData.put("process", msg.arg2);
                                dispatchKeyEvent("unzip", 0, unzipData);
                                break;
                            case 2:
                                dispatchKeyEvent("unzip", msg.arg2, unzipData);
                            default:
                                break;
                        }
                        break;
                    // arg1 is 0 with the Date header text in obj, or 2 after a network error.
                    case SYSTEM_TIME:
                        dispatchKeyEvent("systemTime", msg.arg1, msg.obj);
                        break;
                    case TAPTAP_LOGIN_CALLBACK:
                        dispatchKeyEvent("login", msg.arg1, msg.obj);
                        break;
                    // Only the userId string is copied into the launch intent. The ad screen's
                    // outcome returns through onActivityResult under SHOW_REWARD_VIDEO_RESULT.
                    case SHOW_REWARD_VIDEO: {
                        // 启动激励视频广告页面
                        final android.content.Intent adIntent = new android.content.Intent(AppActivity.this, MediationRewardActivity.class);
                        if (msg.obj instanceof HashMap) {
                            HashMap<String, String> adData = (HashMap<String, String>) msg.obj;
                            if (adData.containsKey("userId")) {
                                adIntent.putExtra("userId", adData.get("userId"));
                            }
                        }
                        startActivityForResult(adIntent, SHOW_REWARD_VIDEO_RESULT);
                        break; }
                   case SHOW_INTER_RESULT:
                        dispatchKeyEvent("showInterstitial", msg.arg1, msg.obj);
                        break;
                   // Lets script start the ad SDK init on the main thread; the outcome comes back
                   // as INIT_AD_SDK_RESULT.
                   case INIT_AD_SDK:
                        initCSJADSDk();
                        break;
                    case INIT_AD_SDK_RESULT:
                        dispatchKeyEvent("initAdSdk", msg.arg1, msg.obj);
                        break;
                    // arg1 holds the number mapped in addCompliance; the event carries no data.
                    case COMPLIANCE_RESULT:
                        dispatchKeyEvent("compliance", msg.arg1, null);
                        break;
                   default:
                       break;
                }
            }
        };
        
        super.onCreate(savedInstanceState);
        
        // Ad SDK init is posted to run after onCreate returns, and any Throwable it raises is
        // dropped. A failure here leaves sInit false, so script can retry with the initAdSdk
        // command.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
						initCSJADSDk();
					} catch (Throwable t) {
					}
                }
            });
        
        
    }

    /**
     * Starts the ad SDK once per process and always answers with INIT_AD_SDK_RESULT: arg1 is 0 on
     * success or when the SDK is already started, and 1 on failure. The handler turns that into
     * the "initAdSdk" event. Results are posted through getInstance(), so an activity must be
     * alive when the callbacks fire.
     */
    public void initCSJADSDk() {
        if (sInit || SplashActivity.isSdkInited()) {
            // 已经初始化
            sInit = true;
            Message msg = new Message();
            msg.what = INIT_AD_SDK_RESULT;
            msg.arg1 = 0;
            AppActivity.getInstance().sendMessage(msg);
            return;
        }
        // Asks the SDK to request any runtime permissions it needs before init.
        DirichletAdManager.get().requestPermissionIfNecessary(_instance);
        // The custom controller tells the SDK it may use location and phone-state data.
        DirichletAdConfig config = new DirichletAdConfig.Builder()
            .withMediaId(0L)//media_id
            .withMediaName("爆笑三国")//media_name
            .withMediaKey("YOUR_MEDIA_KEY")//media_key
            .enableDebug(false)//是否开启调试模式
            .withCustomController(new DirichletAdCustomController() {
                @Override
                public boolean isCanUseLocation() {
                    return true;
                }

                @Override
                public boolean isCanUsePhoneState() {
                    return true;
                }
            })
            .build();

        // Passes App.instance() to the SDK rather than this activity as the context.
        DirichletSdk.init(App.instance(), config, new DirichletSdk.InitListener() {
                @Override
                public void onInitSuccess() {
                    sInit = true;
                    Message msg = new Message();
                    msg.what = INIT_AD_SDK_RESULT;
                    msg.arg1 = 0;
                    AppActivity.getInstance().sendMessage(msg);
                }

                @Override
                public void onInitFail(int code, String msg) {
                    // The failure code and message are dropped; script only sees arg1 set to 1.
                    Message mg = new Message();
                    mg.what = INIT_AD_SDK_RESULT;
                    mg.arg1 = 1;
                    AppActivity.getInstance().sendMessage(mg);
                }
            });
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The EGL config arguments are red, green, blue, alpha, depth and stencil: a 16-bit RGB565
        // surface without alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Left empty and does not call super, so the back key neither finishes the activity nor gets
     * the default handling.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see the newest intent rather than the launch
        // one.
        setIntent(intent);
        handleExternalModIntent(intent);
    }

    /**
     * Registers the compliance callback at most once per activity. Each result is mapped to a
     * small code and posted as COMPLIANCE_RESULT, which the handler sends to script as the
     * "compliance" event.
     */
    private void addCompliance() {
        if (_isCompliance) return;
        _isCompliance = true;
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
                @Override
                public void onComplianceResult(int option, Map<String, ?> extra) {
                    Message msg = new Message();
                    msg.what = COMPLIANCE_RESULT;
                    // Any option not listed keeps the value 9. For example, option 1030 becomes 4
                    // and option 9002 becomes 7; no option maps to 2.
                    int c = 9;
                    switch (option) {
                        case 500:
                            c = 0;
                            break;
                        case 1000:
                            c = 1;
                            break;
                        case 1001:
                            c = 3;
                            break;
                        case 1030:
                            c = 4;
                            break;
                        case 1050:
                            c = 5;
                            break;
                        case 1200:
                            c = 6;
                            break;
                        case 9002:
                            c = 7;
                            break;
                        case 1100:
                            c = 8;
                            break;
                    }

                    msg.arg1 = c;
                    // Posted through _instance rather than this callback's own activity, so a live
                    // activity is needed when the result arrives.
                    _instance._handler.sendMessage(msg);
                }
            });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes dispatchKeyEvent and dispatchKeyStrEvent drop events once
        // the activity is gone.
        _instance = null;
        if (isTaskRoot()) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // 处理等待权限的模组路径
        if (sPendingModPath != null && hasManageStoragePermission()) {
            // Covers the return from the all-files settings page. onActivityResult has no case for
            // REQUEST_MANAGE_STORAGE, so the waiting path is written here once access has been
            // granted.
            writeModInfo(sPendingModPath);
            sPendingModPath = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //显示权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Code 0 only when the first result is granted. An empty array, as after a
                // cancelled dialog, counts as refused and gives 1.
                dispatchKeyEvent("reqPremission", grantResults != null && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 0 : 1, null);
                break;
            // On success the waiting path is written and cleared; on refusal it stays pending for
            // onResume to check later.
            case REQUEST_MANAGE_STORAGE:
                // 处理文件管理权限回调
                if (hasManageStoragePermission()) {
                    if (sPendingModPath != null) {
                        writeModInfo(sPendingModPath);
                        sPendingModPath = null;
                    }
                }
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// retCode and chosenUri start as success with no data, and each case overrides them.
    	int retCode = 0;
    	String chosenUri = null;
        switch(requestCode){
            // Crop result. Success sends "imgChooser" with code 0 and no data; the cropped file is
            // already at the destination given in startSystemCrop. UCrop.RESULT_ERROR sends code
            // 1, and a cancel sends no event at all.
            case com.yalantis.ucrop.UCrop.REQUEST_CROP:
                // 从系统图库选图及裁剪的返回值
                if (resultCode == RESULT_OK) {
                    retCode = 0;
                    Uri resultUri = UCrop.getOutput(data);
                    if (resultUri != null) {
                        JSONObject jo = new JSONObject();
                        try{
                            jo.put("code", 0);
                            jo.put("output", resultUri.getPath());
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    dispatchKeyEvent("imgChooser", 0, null);
                }
                else if (resultCode == com.yalantis.ucrop.UCrop.RESULT_ERROR) {
                    //裁剪过程中出错
                    retCode = 1;
                    dispatchKeyEvent("imgChooser", retCode, chosenUri);
                }
                break;
            case REQUEST_CODE_FILE_SELECT:
                // A RESULT_OK without an intent is treated like a cancel: code 1 and an empty
                // string.
                if (resultCode == RESULT_OK && null != data) {
                    Uri uri = data.getData();
                    chosenUri = uri.toString();
                }
                else {
                    chosenUri = "";
                    retCode = 1;
                }
                dispatchKeyEvent("choiceFile", retCode, chosenUri);
                break;
            case PICK_IMAGE_REQUEST:
                // 从系统图库选图
                if (resultCode == RESULT_OK) {
                    // The picked image goes straight to cropping and is written to the m_output
                    // name set by the imgChooser command.
                    startSystemCrop(data.getData(), m_output);
                }
                break;
            case SHOW_REWARD_VIDEO_RESULT: {
                    if (data != null) {
                        // The ad screen's extras give a code, which defaults to 1 when absent, and
                        // a data string. With no result intent the event carries code 1.
                        int code = data.getIntExtra("code", 1);
                        String d = data.getStringExtra("data");
                        dispatchKeyEvent("showRewardVideoAd", code, d);
                    }
                    else {
                        dispatchKeyEvent("showRewardVideoAd", 1, data);
                    }
                }
                break;
        }
        // super is called last for every request code, so the engine also sees the results this
        // switch has handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crops soureUri to a square of at most 240 by 240 at quality 100 and writes it to dstPath
     * under getFilesDir(); UCrop answers later with REQUEST_CROP. Any exception while building the
     * request shows a toast, and no event is sent.
     */
    private void startSystemCrop(Uri soureUri, String dstPath)
    {
        Uri destinationUri = null;
        try {
            File dstfile = new File(getFilesDir(), dstPath);
            destinationUri = Uri.fromFile(dstfile);
            UCrop.Options options = new UCrop.Options();
            options.setCompressionQuality(100);
            options.setToolbarColor(ContextCompat.getColor(_instance, R.color.colorPrimary));
            options.setStatusBarColor(ContextCompat.getColor(_instance, R.color.colorPrimaryDark));
            UCrop.of(soureUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(240, 240)
                .withOptions(options).start(_instance);
        }
        catch(Exception err){
            Toast.makeText(this, "该设备不支持裁剪", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 计算应用签名的 SHA1 值
     * @return 十六进制字符串，失败返回空串
     */
    private String Signature() {
        // Without a live instance an empty string is returned, the same as any other failure.
        if (_instance == null) {
            return "";
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                Signature[] signatures = packageInfo.signatures;
                if (signatures != null && signatures.length != 0) {
                    // Only the first signature is hashed. Its SHA1 digest is 20 bytes, so the
                    // result is 40 lowercase hex characters.
                    byte[] cert = signatures[0].toByteArray();
                    return bytesToHex(MessageDigest.getInstance("SHA1").digest(cert));
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Formats each byte with %02x. The formatter treats a Byte as 8 bits, so -1 becomes "ff" and
     * every byte gives exactly two characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 执行命令并返回第一行包含指定内容的输出
     */
    private static String callCmd(String cmd, String filter) {
        // Runs cmd and reads its standard output line by line until a line contains filter, then
        // returns that line. If the output ends first the result is null; on any exception it is
        // an empty string.
        String line;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(isr);
            do {
                line = reader.readLine();
            } while (line != null && !line.contains(filter));
            return line;
        } catch (Exception e) {
            line = "";
        }
        return line;
    }

    public static AppActivity getInstance() {
        return _instance;
    }

    /**
     * Returns a new array holding a followed by b; for example, lengths 16 and 5 give 21 bytes. If
     * either input is null the result is an empty array, not the other input.
     */
    public static byte[] concat(byte[] a, byte[] b){
        if (a == null || b == null) {
            return new byte[0];
        }
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Wraps status and optional data in a JSON object, escapes it for a single-quoted JS string
     * and runs jsb.onNative(k, json, 1) on the GL thread. It returns at once. With no live
     * activity the event is dropped, and any exception in the GL-thread work is swallowed.
     */
    public static void dispatchKeyEvent(final String k, final int status, final Object d) {
        Cocos2dxActivity nativeActivity = _instance;
        if(nativeActivity == null)
            return;

        nativeActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        HashMap<String,Object> jo = new HashMap<>();
                        jo.put("code", status);
                        if(d != null){
                            jo.put("data", d);
                        }
                        // Backslashes are doubled before quotes are escaped, so the backslashes
                        // added for quotes are not doubled again. Newlines become \n so the JS
                        // literal stays on one line.
                        String suffix = GsonUtils.toJson(jo).replace("\\", "\\\\").replace("'", "\\'");
                        if(suffix.indexOf('\n') != -1){
                            suffix = suffix.replace("\n", "\\n");
                        }
                        String jsCallStr = String.format("jsb.onNative('%s','%s',1)",k,suffix);
                        Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                    }catch(Exception e){

                    }
                }
            });

    }

    /**
     * Sends a raw string instead of JSON, and ends the call with 0 rather than 1. A null string
     * becomes empty; escaping matches dispatchKeyEvent.
     */
    public static void dispatchKeyStrEvent(final String k, final String s) {
        Cocos2dxActivity nativeActivity = _instance;
        if(nativeActivity == null)
            return;

        nativeActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String suffix = s != null ? s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") : "";
                    String jsCallStr = String.format("jsb.onNative('%s','%s',0)",k,suffix);
                    Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                }
            });

    }

   /**
    * Unzips a content URI into dscDir on a new thread and reports through UNZIP messages: one
    * start message, one per percent change and one end message with arg2 set to 0 or 1. fileTotal
    * is the expected entry count; when it is zero or less, the archive is read an extra time to
    * count its entries first.
    */
   public static void unzipInNewThread(final String srcPath, final String dscDir, final int fileTotal){
        new Thread(){
            @Override
            public void run() {
                int sum = fileTotal;
                Message msg = new Message();
                msg.what = UNZIP;
                msg.arg1 = 0;
                msg.arg2 = 0;
                _instance._handler.sendMessage(msg);
                boolean failed = false;

                // 通过 ContentResolver 打开 URI
                Uri srcUri = Uri.parse(srcPath);
                // Reached through _instance, so the activity must still be alive when the thread
                // runs.
                ContentResolver resolver = _instance.getContentResolver();

                // Counting pass. A failure here skips extraction and goes straight to the end
                // message with arg2 set to 1.
                if (sum <= 0) {
                    // 未给出条目总数时先统计压缩包内条目数
                    ZipInputStream zipInput = null;
                    InputStream c_input = null;
                    try {
                        c_input = resolver.openInputStream(srcUri);
                        zipInput = new ZipInputStream(c_input);
                        ZipEntry ze;
                        while ((ze = zipInput.getNextEntry()) != null) {
                            sum ++;
                        }
                    }
                    catch (Exception err) {
                        failed = true;
                    }
                    finally {
                        try {
                            if (zipInput != null) {
                                zipInput.close();
                            }
                            if (c_input != null) {
                                c_input.close();
                            }
                        }
                        catch (Exception e) {}
                    }
                }

                if (!failed) {
                    InputStream input = null;
                    ZipInputStream zipInput = null;
                    try {
                        input = resolver.openInputStream(srcUri);
                        zipInput = new ZipInputStream(input);
                        ZipEntry ze;
                        int c = 0;
                        int last = 0;
                        byte[] buffer = new byte[40960];
                        // Canonical root used to keep every entry inside dscDir. An entry whose
                        // canonical path falls outside it, such as a name containing ../, throws
                        // and marks the whole unzip as failed.
                        String root = new File(dscDir).getCanonicalPath();
                        while ((ze = zipInput.getNextEntry()) != null) {
                            String entryName = ze.getName();
                            File file = new File(dscDir, entryName);
                            if (!file.getCanonicalFile().toPath().startsWith(root)) {
                                throw new IOException("zip entry outside " + dscDir + ": " + entryName);
                            }
                            // Directory entries count toward progress too, matching the counting
                            // pass, which counts every entry.
                            c++;
                            if (!ze.isDirectory()) {
                                File paf = file.getParentFile();
                                if (!paf.exists()) {
                                    paf.mkdirs();
                                }

                                // Each file is opened in overwrite mode and closed even if a read
                                // fails.
                                FileOutputStream out = new FileOutputStream(file);
                                try {
                                    while (true) {
                                        int l = zipInput.read(buffer);
                                        if (l < 1) {
                                            break;
                                        }
                                        out.write(buffer, 0, l);
                                    }
                                } finally {
                                    out.close();
                                }
                            } else {
                                file.mkdirs();
                            }

                            // Integer percent of entries done. For example, with sum 8, after the
                            // third entry 3 * 100 / 8 gives 37. A message is sent only when the
                            // value differs from the last one sent. An empty archive never enters
                            // the loop, so a sum of 0 is never used as a divisor. A fileTotal
                            // below the real count lets the value pass 100.
                            int i = c * 100 / sum;
                            if (last != i) {
                                Message msg1 = new Message();
                                msg1.what = UNZIP;
                                msg1.arg1 = 1;
                                msg1.arg2 = i;
                                last = i;
                                _instance._handler.sendMessage(msg1);
                            }
                        }
                    }
                    catch (Exception err) {
                        // Any exception, including the outside-root check, ends extraction;
                        // entries already written stay on disk.
                        failed = true;
                    }
                    finally {
                        try {
                            if (zipInput != null) {
                                zipInput.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Sent whatever happened, after the streams are closed, so script always gets one
                // final event.
                Message msg2 = new Message();
                msg2.what = UNZIP;
                msg2.arg1 = 2;
                msg2.arg2 = failed ? 1 : 0;
                _instance._handler.sendMessage(msg2);
            }

        }.start();
    }

    /**
     * Posts to the handler of the current instance, which is not necessarily this one; SDK
     * callbacks reach it through getInstance().
     */
    public void sendMessage(Message msg) {
        _instance._handler.sendMessage(msg);
    }

    /**
     * 申请广告相关权限
     */
    private void requestAdPermissions() {
        // Collects only permissions not yet granted and asks for them in one request under
        // REQUEST_AD_PERMISSIONS. onRequestPermissionsResult has no case for that code, so no
        // event follows.
        List<String> permissions = new ArrayList<>();
        // Phone-state access is requested only below Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.READ_PHONE_STATE");
            }
        } else {
            try {
                ContextCompat.checkSelfPermission(this, "com.google.android.gms.permission.AD_ID");
            } catch (Exception e) {
            }
        }
        // BLUETOOTH_CONNECT exists from Android 12, so it is checked only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.BLUETOOTH_CONNECT");
        }
        // Fine and coarse location are both requested only when neither is granted; holding either
        // one skips the request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.ACCESS_FINE_LOCATION");
            permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_AD_PERMISSIONS);
        }
    }

    /**
     * Single entry point for script commands. The JSON in param names the command in "cmd" and
     * carries its arguments. The reply always has "code", plus "data" when data is not null. Codes
     * set before dispatch: 999 means no activity, 101 empty or unparsable input, 102 no "cmd"
     * field, and 103 an empty name. Within a command, 1 means an unknown command or a missing
     * argument, since break leaves the code at 1. 0 means done or started, and higher values are
     * command-specific failures.
     */
    public static String InteractiveFunction(String param) throws org.json.JSONException {


        final AppActivity app = AppActivity.getInstance();
        if(app == null){
            return "{\"code\":999,\"data\":\"AppActivity未初始化\"}";
        }
        if(param == null || param.isEmpty()){
            return "{\"code\":101,\"data\":\"JSON参数为空\"}";
        }
        Object data = null;
        int code = 101;
        try {
            JSONObject json = new JSONObject(param);
            code = 102;
            String name = json.getString("cmd");

            if(name == null || name.isEmpty()){
                code = 103;
            }
            else{
                code = 1;
                switch (name) {
                    // Asks for the single permission named in "type"; the answer comes later as
                    // the "reqPremission" event from onRequestPermissionsResult.
                    case "reqPremission": {
                        String permissionType = null;
                        try {
                            permissionType = (String) json.get("type");
                        } catch (org.json.JSONException e) {
                            break;
                        }
                        ActivityCompat.requestPermissions(app, new String[]{permissionType}, app.REQUEST_PERMISSIONS);
                        code = 0;
                        break;
                    }
                    // Reads a file, optionally prefixes a hash, rotates every byte using the
                    // "xxtea" key and writes the result to "output". Flag bit 2 reads "path" as a
                    // content URI, otherwise as a file path. Bit 4 prepends the MD5, and bit 1
                    // picks the rotation direction. Codes: 2 read failed, 4 write failed, 0 done.
                    case "jsonProcess": {
                        String path;
                        String output;
                        String key;
                        int encryption;
                        try {
                            path = (String) json.get("path");
                            output = (String) json.get("output");
                            key = (String) json.get("xxtea");
                            encryption = (int) json.get("flag");
                        } catch (org.json.JSONException e) {
                            break;
                        }

                        byte[] content = null;
                        try {
                            if ((encryption & 2) == 2) {
                                content = (byte[])app.readFileFromUri(path, 1);
                            } else {
                                content = app.readTextFile(path);
                            }
                        } catch (Exception e) {
                            code = 2;
                            break;
                        }
                        // The prefix is the 32-character lowercase hex MD5 of the key bytes
                        // followed by the content, stored as ASCII bytes. A 100-byte file
                        // therefore yields 132 bytes, and the rotation below covers the prefix
                        // too.
                        if ((encryption & 4) == 4) {
                            content = app.concat(app.md5(app.concat(key.getBytes(), content)).getBytes(), content);
                        }

                        // Works in place on content, which is then the data that gets saved.
                        app.xorEncryptDecrypt(content, key, encryption);
                        code = 4;
                        try {
                            app.saveAsBinFile(content, output);
                            code = 0;
                        } catch (Exception e) {
                        }
                        break;
                    }
                    // Only starts the worker, so code 0 means started; progress and outcome arrive
                    // as "unzip" events. fileTotal defaults to 0, which makes the worker count the
                    // entries itself.
                    case "unzip": {
                        String srcPath;
                        String dscDir;
                        int fileTotal;
                        try {
                            srcPath = (String) json.get("srcPath");
                            dscDir = (String) json.get("dscDir");
                            if(json.has("fileTotal")){
                                fileTotal = (int) json.get("fileTotal");
                            }
                            else{
                                fileTotal = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        unzipInNewThread(srcPath, dscDir, fileTotal);
                        code = 0;
                        break;
                    }
                    case "shareFile": {
                        String path;
                        try {
                            path = (String) json.get("path");
                        } catch (Exception e) {
                            break;
                        }
                        // Returns shareFile's own code: 0 started, 1 empty path, 2 missing file, 3
                        // error.
                        code = app.shareFile(path);
                        break;
                    }
                    // Opens the gallery and keeps output in m_output for the crop step. The result
                    // arrives as the "imgChooser" event after picking and cropping.
                    case "imgChooser": {
                        String output;
                        try {
                            output = (String) json.get("output");
                        } catch (org.json.JSONException e) {
                            break;
                        }
                        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
                        gallery.setType("image/*");
                        app.m_output = output;
                        app.startActivityForResult(gallery, app.PICK_IMAGE_REQUEST);
                        code = 0;
                        break;
                    }
                    // Reads a whole asset and returns it as UTF-8 text. On IOException the code is
                    // 2 and data is an empty string.
                    case "readAssetsFile": {
                        String fileName = null;
                        try {
                            fileName = (String) json.get("fileName");
                        } catch (org.json.JSONException e) {
                            break;
                        }
                        StringBuilder textB = new StringBuilder();
                        try {
                            java.io.InputStream inputS = app.getAssets().open(fileName);
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputS.read(buffer)) != -1) {
                                output.write(buffer, 0, bytesRead);
                            }
                            inputS.close();
                            output.close();
                            // 将字节数据转换为字符串
                            byte[] fileData = output.toByteArray();
                            String jstr = new String(fileData, "UTF-8");
                            textB.append(jstr);
                            code = 0;
                        } catch (IOException e) {
                            e.printStackTrace();
                            code = 2;
                        }
                        data = textB.toString();
                        break;
                    }
                    // Codes: 2 source missing, 3 target already exists, 4 renameTo returned false,
                    // 0 renamed. Checking the target first keeps an existing file from being
                    // replaced.
                    case "rename": {
                        String srcPath = null;
                        String dscPath = null;
                        try {
                            srcPath = (String) json.get("srcPath");
                            dscPath = (String) json.get("dscPath");
                            
                        } catch (org.json.JSONException e) {
                            break;
                        }
                        File file = new File(srcPath);
                        if (!file.exists()) {
                            code = 2;
                            break;
                        }
                        File nfile = new File(dscPath);
                        if (nfile.exists()) {
                            code = 3;
                            break;
                        }
                        if (!file.renameTo(nfile)) {
                            code = 4;
                            break;
                        }
                        code = 0;
                        break;
                    }
                    // Hashes a file into lowercase hex MD5. Flag bit 1 treats filePath as a
                    // content URI, where 3 means open failed and 4 read failed. Otherwise filePath
                    // is a file path, where 5 means not found and 6 read failed. After a read
                    // error the digest is still built and returned, covering only the bytes read.
                    case "fileMd5": {
                        String filePath = null;
                        int flag = 0;
                        try {
                            filePath = (String) json.get("filePath"); // 文件路径或 URI
                            if (json.has("flag")) {
                                flag = (int) json.get("flag"); 
                            }
                        } catch (org.json.JSONException e) {
                            break;
                        }

                        // 使用 MessageDigest 计算 MD5 值
                        MessageDigest md;
                        try {
                            md = MessageDigest.getInstance("MD5");
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            code = 2;
                            break;
                        }

                        // 决定是否使用 Uri 或文件路径
                        if ((flag & 1) == 1) {
                            // 使用 Uri 路径
                            Uri fileUri = Uri.parse(filePath);
                            ContentResolver resolver = app.getContentResolver();
                            InputStream fileInputStream = null;

                            try {
                                fileInputStream = resolver.openInputStream(fileUri);
                            } catch (Exception e) {
                                e.printStackTrace();
                                code = 3;
                                break;
                            }

                            byte[] buffer = new byte[8192];
                            int bytesRead;

                            try {
                                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                                    md.update(buffer, 0, bytesRead);
                                }
                                code = 0;
                            } catch (IOException e) {
                                e.printStackTrace();
                                code = 4;
                            } finally {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // 使用文件路径
                            FileInputStream fis;
                            try {
                                fis = new FileInputStream(filePath);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                code = 5;
                                break;
                            }

                            byte[] buffer = new byte[8192];
                            int bytesRead;

                            try {
                                while ((bytesRead = fis.read(buffer)) != -1) {
                                    md.update(buffer, 0, bytesRead);
                                }
                                code = 0;
                            } catch (IOException e) {
                                e.printStackTrace();
                                code = 6;
                            } finally {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // 获得最终的 MD5 哈希值
                        byte[] digest = md.digest();
                        StringBuilder sb = new StringBuilder();
                        for (byte b : digest) {
                            // b & 0xFF gives the unsigned value, so each byte prints as two hex
                            // characters.
                            sb.append(String.format("%02x", b & 0xFF));
                        }
                        data = sb.toString();
                        break;
                    }
                    case "SupportExpand":{
                        code = 0;
                        break;
                    }
                    // Looks up the display-name column for a content URI. If there is no row or no
                    // such column, data stays null and is left out of the reply, while the code is
                    // still 0.
                    case "getFileNameByUri": {
                        String path;
                        try {
                            path = (String) json.get("path");
                        } catch (org.json.JSONException e) {
                            break;
                        }
                        Uri fileUri = Uri.parse(path);
                        ContentResolver resolver = app.getContentResolver();
                        Cursor cursor = resolver.query(fileUri, null, null, null, null);

                        // 获取 _display_name 列的列索引
                        String displayName = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (columnIndex >= 0) {
                                displayName = cursor.getString(columnIndex);
                            }
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                        data = displayName;
                        code = 0;
                        break;
                    }
                    // addCompliance runs before "type" is read, so even a malformed call registers
                    // the callback. Type 0 starts compliance for the current account's unionId,
                    // with code 1 when nobody is logged in. Type 1 exits, 2 returns the remaining
                    // time and 3 returns the age range. Any other value does nothing and gives
                    // code 0.
                    case "compliance":{
                        AppActivity.getInstance().addCompliance();
                        int op;
                        try {
                            op = (int) json.get("type");
                        } catch (Exception e) {
                            break;
                        }
                        code = 0;
                        switch (op) {
                            case 0: {
                                TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                                if (account == null){
                                    code = 1;
                                }
                                else {
                                    String unionId = account.getUnionId(); //获取unionId
                                    TapTapCompliance.startup(AppActivity.getInstance(), unionId);
                                }
                                break;
                            }
                            case 1: {
                                TapTapCompliance.exit();
                                break;
                            }
                            case 2: {
                                data = TapTapCompliance.getRemainingTime();
                                break;
                            }
                            case 3: {
                                data = TapTapCompliance.getAgeRange();
                                break;
                            }
                        }
                        break;
                    }
                    // Sets the clipboard on the UI thread; code 0 is returned before the copy has
                    // run.
                    case "CopyText": {
                        String txt = null;
                        try {
                            txt = (String) json.get("txt");
                        } catch (org.json.JSONException e) {
                            break;
                        }

                        final String text = txt;
                        app.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("kk", text);
                                clipboard.setPrimaryClip(clip);
                            }
                        });
                        code = 0;
                        break;
                    }
                    // Handled by posting INIT_AD_SDK, so init runs on the main thread and the
                    // outcome arrives as the "initAdSdk" event.
                    case "initAdSdk": {
                        Message msg = new Message();
                        msg.what = INIT_AD_SDK;
                        AppActivity.getInstance().sendMessage(msg);
                        code = 0;
                        break;
                    }
                    case "supportAd": {
                        code = 15;
                        break;
                    }
                    // MD5 of the input string's bytes in the default charset, returned as
                    // lowercase hex. Any input gives a 32-character result.
                    case "md5": {
                        String txt = null;
                        try {
                            txt = (String) json.get("input");
                        } catch (org.json.JSONException e) {
                            break;
                        }
                        MessageDigest md;
                        try {
                            md = MessageDigest.getInstance("MD5");
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            code = 2;
                            break;
                        }
                        byte[] txtBinary = txt.getBytes();
                        byte[] md5Result = md.digest(txtBinary);

                        // 将字节数组转换为十六进制字符串
                        StringBuilder sb = new StringBuilder();
                        for (byte b : md5Result) {
                            sb.append(String.format("%02x", b));
                        }
                        code = 0;
                        data = sb.toString();
                        break;
                    }
                    case "LonelySharing":{
                        code = 0;
                        break;
                    }
                    // Runs AppDirectoryCleaner synchronously and always answers with code 0.
                    case "clear": {
                        AppDirectoryCleaner c = new AppDirectoryCleaner();
                        c.executeCleanup();
                        code = 0;
                        break;
                    }
                    // Type 0 starts a login with the basic_info scope and answers later as the
                    // "login" event through TAPTAP_LOGIN_CALLBACK: 0 for success with account
                    // fields, 1 for failure, 2 for cancel. Type 1 logs out. Type 2 initialises the
                    // SDK once per activity and returns the current account. Type 3 returns the
                    // access token's string form. For types 2 and 3, code 1 means nobody is logged
                    // in.
                    case "login": {
                        int op;
                        try {
                            op = (int) json.get("type");
                        } catch (Exception e) {
                            break;
                        }

                        code = 0;
                        switch (op) {
                            case 0:
                                String[] args = new String[] { "basic_info" };
                                TapTapLogin.loginWithScopes(AppActivity.getInstance(), args, new TapTapCallback<TapTapAccount>() {
                                    @Override
                                    public void onSuccess(TapTapAccount account) {
                                        //获取用户账号信息
                                        Message msg = new Message();
                                        msg.what = TAPTAP_LOGIN_CALLBACK;
                                        msg.arg1 = 0;
                                        HashMap<String, String> data = new HashMap<>();
                                        data.put("unionId", account.getUnionId());
                                        data.put("openId", account.getOpenId());
                                        data.put("avatar", account.getAvatar());
                                        data.put("email", account.getEmail());
                                        data.put("name", account.getName());
                                        data.put("macKey", account.getAccessToken().getMacKey());
                                        msg.obj = data;
                                        AppActivity.getInstance().sendMessage(msg);
                                    }

                                    @Override
                                    public void onFail(TapTapException e) {
                                        Message msg = new Message();
                                        msg.what = TAPTAP_LOGIN_CALLBACK;
                                        msg.arg1 = 1;
                                        AppActivity.getInstance().sendMessage(msg);

                                    }
                                    @Override
                                    public void onCancel() {
                                        Message msg = new Message();
                                        msg.what = TAPTAP_LOGIN_CALLBACK;
                                        msg.arg1 = 2;
                                        AppActivity.getInstance().sendMessage(msg);
                                    }
                                });
                                break;
                            case 1:
                                TapTapLogin.logout();
                                break;
                            case 2:
                                // Within this class, only this branch calls TapTapSdk.init, and
                                // _tapSdkIsInit keeps it from running twice on the same activity.
                                if (!app._tapSdkIsInit){
                                    TapTapSdkOptions tapTapSdkOptions = new TapTapSdkOptions("YOUR_CLIENT_ID", "YOUR_CLIENT_TOKEN", 0);
                                    tapTapSdkOptions.setEnableLog(false);
                                    TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(true, false);
                                    TapTapSdk.init(app, tapTapSdkOptions, complianceOptions);
                                    app._tapSdkIsInit = true;
                                }

                                TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();

                                if (currentAccount == null)
                                    code = 1;
                                else {
                                    HashMap<String, Object> objData = new HashMap<>();
                                    objData.put("unionId", currentAccount.getUnionId());
                                    objData.put("openId", currentAccount.getOpenId());
                                    objData.put("avatar", currentAccount.getAvatar());
                                    objData.put("email", currentAccount.getEmail());
                                    objData.put("name", currentAccount.getName());
                                    objData.put("macKey", currentAccount.getAccessToken().getMacKey());
                                    data = objData;
                                }
                                break;
                            case 3:
                                TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                                if (account == null)
                                    code = 1;
                                else
                                    data = account.getAccessToken().toString();
                                break;
                        }
                        break;
                    }
                    case "choiceFile": {
                        String ex = null;
                        String title = null;
                        try {
                            ex = (String) json.get("exName");
                            title = (String) json.get("title");
                        }
                        catch (org.json.JSONException e) {
                            break;
                        }
                        final String exName = ex;
                        final String tit = title;
                        app.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT); //"android.intent.action.GET_CONTENT"
                                intent.setType(exName);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                app.startActivityForResult(Intent.createChooser(intent, tit), REQUEST_CODE_FILE_SELECT);
                            }
                        });
                        code = 0;
                        break;
                    }
                    // The userId is optional. The handler opens the ad screen, and its outcome
                    // comes back as the "showRewardVideoAd" event.
                    case "showRewardVideoAd": {
                        HashMap<String, String> retData = new HashMap<String, String>();
                        try {
                            if (json.has("userId")) {
                                String userId = json.getString("userId");
                                retData.put("userId", userId);
                            }
                        } catch (JSONException e) {
                        }

                        Message msg = new Message();
                        msg.what = SHOW_REWARD_VIDEO;
                        msg.obj = retData;
                        AppActivity.getInstance().sendMessage(msg);
                        code = 0;
                        break;
                    }
                    // Fetches the Date header of an HTTPS response on a new thread, with 8-second
                    // connect and read timeouts. The "systemTime" event carries code 0 with the
                    // header text, which is null if the header is absent, or code 2 on any
                    // IOException.
                    case "systemTime": {
                        new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // 通过响应头的 Date 字段获取网络时间
                                        URL url = new URL("https://www.baidu.com/");
                                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                        connection.setRequestMethod("GET");
                                        connection.setConnectTimeout(8000);
                                        connection.setReadTimeout(8000);
                                        connection.getResponseCode(); // throws when unreachable; getHeaderField() would only give null
                                        Object date = connection.getHeaderField("Date");
                                        Message msg = new Message();
                                        msg.what= SYSTEM_TIME;
                                        msg.arg1 = 0;
                                        msg.obj = date;
                                        app._handler.sendMessage(msg);
                                    } catch (IOException e) {
                                        // 处理异常
                                        Message msg = new Message();
                                        msg.what= SYSTEM_TIME;
                                        msg.arg1 = 2;
                                        app._handler.sendMessage(msg);
                                    }
                                }
                            }).start();

                        code = 0;
                        break;
                    }
                    // Code 0 when the permission named in "type" is granted, 2 otherwise.
                    case "checkPermission" : {
                        String type;
                        try{
                            type = (String) json.get("type");
                        }catch(org.json.JSONException e){
                            break;
                        }

                        if(ContextCompat.checkSelfPermission(app, type) != PackageManager.PERMISSION_GRANTED){
                           code = 2;
                        }
                        else{
                            code = 0;
                        }                        
                        break;
                    }
                    // Returns the URI's content as UTF-8 text, since type is 0; any failure gives
                    // code 2.
                    case "readFileByUri" : {
                        String reqUri;
                        try{
                            reqUri = (String) json.get("path");
                        }catch(org.json.JSONException e){
                            break;
                        }

                        try{
                            data = app.readFileFromUri(reqUri, 0);
                            code = 0;
                        }catch(Exception ioe){
                            code = 2;
                        }                       
                        break;
                    }
                    case "signature" : {
                        code = 0;
                        data = app.Signature();
                        break;
                    }
                    // Code 0 when the system says a rationale should be shown for "type", 2
                    // otherwise. The latter includes a permission that has never been requested.
                    case "showPermission": {
                        String t;
                        try{
                            t = (String) json.get("type");
                        }catch(org.json.JSONException e){
                            break;
                        }  
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(app, t)){
                            code = 2;
                        }
                        else{
                            code = 0;
                        }
                        break;
                    }
                    // Downloads on a new thread through FileDownloader and sends its string
                    // result, empty when null, as the raw "downloadFile" event.
                    case "downloadFile": {
                        final String url;
                        try{
                            url = (String) json.get("url");
                        }catch(Exception e){
                            break;
                        }            
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String result = FileDownloader.downloadFile(url);
                                AppActivity.dispatchKeyStrEvent("downloadFile", result == null ? "" : result);
                            }
                        }).start();
                        code = 0;
                        break;
                    }
                    // A missing targetPkg answers 241. Otherwise the helper's map supplies the
                    // code, 0 when absent, and the data.
                    case "readStringFromApp" : {
                        String targetPkg;
                        try {
                            targetPkg = json.getString("targetPkg");
                        } catch (org.json.JSONException e) {
                            code = 241;
                            break;
                        }
                        
                        HashMap<String, Object> resultMap = CrossAppSyncHelper.readStringFromApp(app, targetPkg);
                        if(resultMap.containsKey("code")){
                            code = (int)resultMap.get("code");
                        }
                        else{
                            code = 0;
                        }

                        if(resultMap.containsKey("data")){
                            data = resultMap.get("data");
                        }

                        break;
                    }
                    // Reads the clipboard on the UI thread and sends the first item's text through
                    // dispatchKeyStrEvent. No clip, or a clip without text, arrives as an empty
                    // string.
                    case "getCopyText": {
                        app.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                                    String text = null;
                                    if (clipboard.hasPrimaryClip()) {
                                        ClipData clipData = clipboard.getPrimaryClip();
                                        if (clipData != null && clipData.getItemCount() >= 1) {
                                            ClipData.Item item = clipData.getItemAt(0);
                                            text = item.getText() != null ? item.getText().toString() : null;
                                        }
                                    }
                                    AppActivity.dispatchKeyStrEvent("getCopyText", text);
                                }
                            });
                        
                        code = 0;
                        break;
                    }
                    case "dirlist": {
                        String path;
                        int op;
                        try{
                            path = (String) json.get("path");
                            op = (int) json.get("flag");
                        }catch(org.json.JSONException e){
                            break;
                        }

                        // flag：1=包含文件夹，2=包含文件，4=返回完整路径
                        java.util.List<String> fileList = new java.util.ArrayList<>();
                        // data points at the list before it is filled, so a missing path or a
                        // non-directory still answers code 0 with an empty list. For example, flag
                        // 6 lists only files, as absolute paths.
                        data = fileList;
                        File dir = new File(path);
                        if (dir.exists() && dir.isDirectory()) {
                            File[] files = dir.listFiles();
                            if (files != null) {
                                for (File file : files) {
                                    boolean shouldInclude = file.isDirectory() ? (op & 1) != 0 : (op & 2) != 0;
                                    if (shouldInclude) {
                                        fileList.add((op & 4) != 0 ? file.getAbsolutePath() : file.getName());
                                    }
                                }
                            }
                        }
                        code = 0;
                        break;
                    }
                    // Opens this app's details page in system settings; code 0 only means the
                    // intent was started.
                    case "openSetting":{
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        android.net.Uri uri = android.net.Uri.fromParts("package", app.getPackageName(), null);
                        intent.setData(uri);
                        app.startActivity(intent);
                        code = 0;
                        break;
                    }
                    // These two commands do no work and only return fixed codes. readStringFromApp
                    // also uses 241 when its argument is missing.
                    case "ADType":
                        code = 242;
                        break;
                    case "sdkName":
                        code = 241;
                        break;
                    default:
                        break;
                }
            }

        } catch (JSONException e) {
        }
        // data is added only when it is set, so callers must treat a missing "data" field as no
        // value.
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("code", code);
        if (data != null) {
            res.put("data", data);
        }
        return GsonUtils.toJson(res);
    }

    /**
     * Lowercase hex MD5 with each byte padded to two characters: 0x0a gives "a", which is padded
     * to "0a". Null input, or a missing algorithm, returns null.
     */
    public static String md5(byte[] data) {
        if (data == null) {
            return null;
        }

        try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] hash = digest.digest(data);

                StringBuilder sb = new StringBuilder();
                for (byte b : hash) {
                        int v = b & 0xFF; // 将byte转正数
                        String s = Integer.toHexString(v);
                        if (s.length() == 1) {
                            sb.append('0'); // 补一个0
                        }
                        sb.append(s);
                }
                return sb.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    // 按密钥对每个字节做循环移位
    private void xorEncryptDecrypt(byte[] data, String key, int encryption) {
        // Bit 1 of encryption rotates each byte right by the shift, and otherwise left, so the two
        // branches undo each other with the same key. The shift is the key character's code mod 8,
        // cycling through the key. For example, key "A" (65) gives shift 1: 0x81 rotated right is
        // 0xC0, and rotated left is 0x03. A shift of 0 leaves the byte unchanged.
        if ((encryption & 0x01) != 0) {
            for (int i = 0; i < data.length; i++) {
                int shift = key.charAt(i % key.length()) % 8;  // 取密钥字节的低3位
                // The left shift moves the low bits to the top and is masked to 8 bits, while the
                // right shift moves the high bits down; OR-ing the two parts completes the
                // rotation.
                int t = ((data[i] & 0xFF) << (8 - shift) & 0xFF) | ((data[i] & 0xFF) >> shift);
                data[i] = (byte) (t & 0xFF);
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                int shift = key.charAt(i % key.length()) % 8;
                int t = ((data[i] & 0xFF) >> (8 - shift)) | (((data[i] & 0xFF) << shift) & 0xFF);
                data[i] = (byte) (t & 0xFF);
            }
        }
    }

    /**
    * 读取本地文件的全部字节
    *
    * @param filePath 文件路径
    * @return 文件内容
    * @throws IOException
    */
    private byte[] readTextFile(String filePath) throws IOException
    {
        // An empty path throws IllegalArgumentException rather than IOException; jsonProcess
        // catches both and answers code 2.
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("文件路径不能为空");
        }

        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            // Reads the whole file into memory in 4 KB chunks, so file size is bound by available
            // heap.
            fis = new FileInputStream(filePath);
            bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            return bos.toByteArray();
        } finally {
            // 安全关闭流
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }

            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
            }
        }            
    }

   /**
     * 通过 ContentResolver 读取 URI 指向的数据
     *
     * @param path URI 字符串
     * @param type 最低位为 1 时返回 byte[]，否则返回 String
     * @return 成功返回字节数组或字符串，失败抛出异常
     * @throws IOException
     */
    public Object readFileFromUri(String path, int type) throws IOException
    {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("路径不能为空");
        }

        Object result = null;
        
        Uri uri = Uri.parse(path);
        ContentResolver resolver = this.getContentResolver();
        InputStream is = null;
        ByteArrayOutputStream bos = null;

        try {
            is = resolver.openInputStream(uri);
            // openInputStream can return null for some providers; turning that into an IOException
            // keeps callers on a single failure path.
            if (is == null) {
                throw new IOException("无法打开文件: " + path);
            }

            bos = new ByteArrayOutputStream();

            // Uses a 40 KB read buffer, but the whole content is kept in memory before being
            // returned as bytes or converted to text.
            byte[] buffer = new byte[1024 * 40];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            if ((type & 1) == 1) {
                result = bos.toByteArray();
            } else {
                result = new String(bos.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // 安全关闭流
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * 保存二进制文件到指定路径
     *
     * @param data 需要写入的字节数据
     * @param filePath 输出文件路径
     */
    public void saveAsBinFile(byte[] data, String filePath) throws IOException
    {
        // Both checks throw IllegalArgumentException before any file is touched.
        if (data == null) {
            throw new IllegalArgumentException("数据不能为null");
        }

        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("输出路径不能为空");
        }

        FileOutputStream fos = null;

        try {
            // Opening in the default mode truncates an existing file, so the output replaces the
            // old content instead of being appended.
            fos = new FileOutputStream(filePath);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            // 安全关闭流
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 分享文件
     * @param filePath 文件路径
     * @return 0 成功，1 路径为空，2 文件不存在，3 分享出错
     */
    private int shareFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return 1;
        }
        
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return 2;
            }
            
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared for the app that covers this file's directory. Otherwise getUriForFile
            // throws, and the method returns 3.
            Uri fileUri = androidx.core.content.FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                file
            );
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The MIME type is fixed to text/plain whatever the file holds; the read grant lets
            // the receiving app open the content URI.
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            Intent chooser = Intent.createChooser(shareIntent, "Share file");
            startActivity(chooser);
            
            return 0;
        } catch (Exception e) {
            return 3;
        }
    }

    // ==================== Mod 注入相关方法 ====================

    /**
     * 处理外部编辑器传入的Intent，提取模组路径并写入启动文件
     * @param intent 传入的Intent
     */
    private void handleExternalModIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (!intent.getBooleanExtra(EXTRA_FROM_EDITOR, false)) {
            ACTION_LAUNCH_WITH_MOD.equals(intent.getAction());
        }
        
        // Whatever the action or the editor flag, an intent is acted on only when this extra holds
        // non-blank text.
        String modPath = intent.getStringExtra(EXTRA_MOD_PATH);
        
        if (modPath != null && !modPath.trim().isEmpty()) {
            modPath = modPath.trim();
            
            // 检查是否需要存储权限
            if (needsStoragePermission() && !hasManageStoragePermission()) {
                sPendingModPath = modPath;
                requestManageStoragePermission();
            } else {
                writeModInfo(modPath);
            }
        }
    }

    /**
     * 检查是否有文件管理权限
     */
    private boolean hasManageStoragePermission() {
        // Android 11 and later check all-files access; earlier versions check
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(this, 
            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 判断是否需要存储权限（Android 11+才需要特殊处理外部存储）
     */
    private boolean needsStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * 请求文件管理权限
     */
    private void requestManageStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Tries this app's own all-files access page first, and falls back to the general
                // list if that intent fails to start. If both fail, the pending path is dropped.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, REQUEST_MANAGE_STORAGE);
                } catch (Exception e2) {
                    Toast.makeText(this, "无法打开权限设置页", Toast.LENGTH_LONG).show();
                    sPendingModPath = null;
                }
            }
        } else {
            ActivityCompat.requestPermissions(this, 
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 
                REQUEST_MANAGE_STORAGE);
        }
    }

    /**
     * 写入模组路径信息
     * @param modPath 模组绝对路径
     */
    private void writeModInfo(String modPath) {
        try {
            // The file lives in the app's cache directory and is overwritten each time, so only
            // the latest path is kept. Any error is dropped without a toast.
            File cacheDir = getCacheDir();
            File modInfoFile = new File(cacheDir, MOD_INFO_FILE);
            
            // 写入文件（覆盖模式）
            FileWriter writer = new FileWriter(modInfoFile, false);
            writer.write(modPath);
            writer.flush();
            writer.close();
            
            if (modInfoFile.exists()) {
            }
            // Shown only after a successful write; the new path takes effect on the next game
            // start.
            Toast.makeText(this, "模组路径已记录，重启游戏生效", Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
        }
    }

}
