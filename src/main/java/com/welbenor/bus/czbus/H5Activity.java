/*
 * Hosts the transit web pages in a WebView and bridges them to native features. The page signals
 * actions through alert() text, which is intercepted to log out, mark feedback read, start Alipay
 * or WeChat payments, or open the NFC recharge flow. Login parameters and read notice/feedback IDs
 * live in two SharedPreferences files. getUrl and addNoticeIds append them to URLs before loading,
 * and onPageFinished collects them back from visited URLs. Several actions are posted to handler
 * by message code so they run on the main thread. When the NFC app is missing, a popup drives an
 * OkDownload task through start, pause, resume and install, and DesListener updates the popup's
 * views.
 */
package com.welbenor.bus.czbus;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.welbenor.bus.czbus.bean.WXPayJsonBean;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionNo;
import com.yanzhenjie.permission.PermissionYes;

import java.io.File;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class H5Activity extends AppCompatActivity implements View.OnClickListener {
    private WebView mWebView;
    public static final String H5_URL = "";
    private ProgressBar mProgressBar;
    private WebChromeClient mWebChromeClient;
    private WebViewClient mWebViewClient;
    private WebSettings mWebSettings;
    /**
     * Static reference to the live instance. It is set in onCreate and cleared in onDestroy only
     * if it still points at this instance, so a newer instance's value is kept.
     */
    public static H5Activity h5Activity;
    private TextView content_tv;
    private TextView cancel;
    private TextView down;
    /**
     * Describes the NFC plug-in APK; its url is the key under which OkDownload saves and restores
     * progress.
     */
    private ApkModel apk;
    /**
     * Null until showPop restores a saved task or download creates one. It is then reused, so
     * repeated clicks toggle the same download.
     */
    private DownloadTask task;
    /**
     * Rebound each time showPop inflates a new popup view; DesListener writes progress into it.
     */
    private ProgressBar progress_bar;
    private PopupWindow popupWindow;
    /**
     * Set when the login page finishes loading. The next finished URL carrying mobile, token and
     * userId is then treated as the login result, and the flag is cleared.
     */
    private boolean isLogin = false;
    private String TAG = "H5Activity_log";
    private String phone;//数据传递到调用者
    /**
     * Set by skipToCZNFC just before getSignString reads it, so the signed date and the DATE extra
     * are the same value.
     */
    private String time;//启动时间用于加密数据
    private String SAVE_PHONE = "save_phone";
    /**
     * final_sp holds the first-run flag and the read notice/feedback IDs and survives logout. The
     * file named by MOBILE_STR holds login data and is cleared on logout.
     */
    private SharedPreferences sharedPreferences_final, sharedPreferences_normal;
    private SharedPreferences.Editor editor_final, editor_normal;
    private IWXAPI api;
    private static final String JOCKEY_EVENT_NAME = "JOCKEY_EVENT_NAME";
    /**
     * Query string captured after login, for example mobile=...&token=...&userId=..., which getUrl
     * appends to URLs; null when logged out.
     */
    private String mobileStr;

    /**
     * Main-thread dispatcher keyed by msg.what: SDK_PAY_FLAG from AliPayThread, PAY_FAILED,
     * GO_HOME, 666 when a notification arrives, and 111 from the alert asking for the native NFC
     * feature.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // 支付宝返回结果，非 9000 视为支付失败
                    String resultStatus = ((Map) msg.obj).get("resultStatus").toString();
                    if (!"9000".equals(resultStatus)) {
                        // Re-enters this handler as PAY_FAILED, so the failure page is loaded by
                        // the shared case below.
                        sendEmptyMessage(PAY_FAILED);
                    }
                    break;
                }

                case PAY_FAILED:
                    // getUrl appends the login parameters first, then addNoticeIds appends the
                    // read notice IDs, so the result page receives both.
                    String url2 = getUrl("https://transit-web.example:8083/bus//html/life/life-pay-finish.html?result=false&home=true&");
                    Log.i(TAG, "handleMessage: url2" + url2);
                    mWebView.loadUrl(addNoticeIds(url2));
                    break;

                case GO_HOME:
                    mWebView.loadUrl(getUrl("https://transit-web.example:8083/bus/?home=true"));
                    break;

                case 666:
                    mWebView.loadUrl(addNoticeIds(getUrl("https://transit-web.example:8083/bus//html/news.html?backPage=0&home=false&")));
                    break;

                case 111:
                    try {
                        // Whether the package is installed decides between launching the NFC app
                        // and offering to download its plug-in.
                        Boolean isInstall = isApplicationAvilible(H5Activity.this, "com.ecloudy.onekiss.enterprise");
                        if (isInstall) {
                            skipToCZNFC();
                        } else {
                            showPop();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
            }
        }
    };

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Creates the WeChat API object that WXPay uses later; onCreate calls it at the end of its
     * setup.
     */
    private void regToWX() {
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
    }

    private int GPS_REQUEST_CODE = 10;
    /**
     * Request code for the storage permission. onRequestPermissionsResult continues to
     * chekHaveInstallPermission only for this code.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 0x01;
    private boolean haveInstallPermission;
    private String FINAL_SP = "final_sp";
    private String MOBILE_STR = "mobile_str";
    private String NOTICE_READ_STR = "notice_read_str";
    private String FEEDBACK_READ_STR = "feedback_read_str";
    /**
     * True on home-like pages. onKeyDown then skips WebView history and uses the double-press exit
     * instead.
     */
    private boolean isHome = true;
    /**
     * Only the keys are read: containUrl tests whether a URL contains any of them.
     */
    private Map<String, String> homeUrlMap = new HashMap<>();
    private String noticeURL = "/news-detail.html";
    private String noticeFlag = "noticeReadIDs=";
    private String feedbackFlag = "feedbackReadIDs=";
    private StringBuffer sb;
    /**
     * Remembers which dialog showNormalDialog last built. The button listeners branch on it, so
     * its text must match the literals compared there.
     */
    private String dialogTitle;
    /**
     * Time of the last back press that showed the exit toast. Its initial value of 0 makes the
     * first press always show the toast.
     */
    private long firstTime = 0;

    /**
     * On Android 8.0 and later the app must be allowed to install unknown apps before downloading.
     * Without that permission a settings dialog is shown, and onActivityResult with code 996
     * resumes the download. Older versions download directly.
     */
    private void chekHaveInstallPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                haveInstallPermission = getPackageManager().canRequestPackageInstalls();
                if (!haveInstallPermission) {
                    showNormalDialog(H5Activity.this, "安装权限", "需要打开允许来自此来源，请去设置中开启此权限");
                } else {
                    download();
                }
            } else {
                download();
            }
        } catch (Exception e) {
            Log.i(TAG, "chekHaveInstallPermission: " + e);
        }
    }

    /**
     * The title also works as the action key. '安装权限' opens unknown-sources settings with request
     * 996, '授权' opens location settings with 995, and other titles only show the dialog. The
     * dialog is not cancelable, so one of the two buttons must be chosen.
     */
    private void showNormalDialog(Context context, String title, String message) {
        dialogTitle = title;
        final AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
        normalDialog.setTitle(title);
        normalDialog.setMessage(message);
        normalDialog.setCancelable(false);
        normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (dialogTitle.equals("安装权限")) {
                        // The package: URI opens this app's own entry in the unknown-sources
                        // settings screen.
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        startActivityForResult(intent, 996);
                    } else if (dialogTitle.equals("授权")) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 995);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "打开未知权限 " + e);
                }
            }
        });
        normalDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialogTitle.equals("安装权限")) {
                    showToast("您没有开启未知应用的安装权限，无法下载");
                } else if (dialogTitle.equals("授权")) {
                    showToast("您没有开启定位权限,应用将无法正常使用");
                }
                dialog.dismiss();
            }
        });
        // 显示
        normalDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 995:
                try {
                    //在返回到app时候,判断是否已经授予定位权限
                    if (ContextCompat.checkSelfPermission(H5Activity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        //没有授予该权限，就去提示用户显示
                        ActivityCompat.requestPermissions(H5Activity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "onActivityResult: " + e);
                }
                break;

            case 996:
                try {
                    // Request 996 only comes from the Android 8.0+ branch of
                    // chekHaveInstallPermission, where canRequestPackageInstalls exists.
                    haveInstallPermission = getPackageManager().canRequestPackageInstalls();
                    if (haveInstallPermission) {
                        download();
                    } else {
                        showToast("您没有开启未知应用的安装权限，无法下载");
                    }
                } catch (Exception e) {
                    Log.i(TAG, "onActivityResult: " + e);
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Config.notifyFlag) {
            Config.notifyFlag = false;
            handler.sendEmptyMessage(666);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after the
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_h5);
        h5Activity = this;
        // Posting defers the location check until after onCreate has returned and the views are
        // set up.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AndPermission.hasPermission(H5Activity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Log.i(TAG, "run: 权限已打开");
                } else {
                    // Requests with code 100. AndPermission routes the outcome to the
                    // @PermissionYes(100) and @PermissionNo(100) methods below.
                    AndPermission.with(H5Activity.this)
                            .requestCode(100)
                            .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            .send();
                }
            }
        });
        try {
            getWindow().setFormat(PixelFormat.TRANSLUCENT);  //背景顶黑
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Downloads are written to a folder on external storage, which is why download sits
            // behind the WRITE_EXTERNAL_STORAGE check.
            OkDownload.getInstance().setFolder(Environment.getExternalStorageDirectory().getAbsolutePath() + "/aaa/");
            apk = new ApkModel();
            apk.name = "NFC插件";
            apk.url = "https://transit-web.example:8083/bus//nfc.apk";
            // The preferences and editors must exist before setupSettings and setupData, which
            // read and write them.
            sharedPreferences_final = getSharedPreferences(FINAL_SP, Context.MODE_PRIVATE);
            editor_final = sharedPreferences_final.edit();
            sharedPreferences_normal = getSharedPreferences(MOBILE_STR, Context.MODE_PRIVATE);
            editor_normal = sharedPreferences_normal.edit();
            // Order matters: setupView finds the WebView, setupSettings configures it and installs
            // its clients, and setupData loads the first URL.
            setupView();
            setupSettings();
            setupData();
            if (Config.notifyFlag) {
                Config.notifyFlag = false;
                handler.sendEmptyMessage(666);
            }
            regToWX();
        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        Log.w(TAG, "onRequestPermissionsResult: 123456");
        //再次在Override方法中做对应的回调。
        Log.w(TAG, "onRequestPermissionsResult: " + requestCode + permissions + grantResults);
        try {
            AndPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            if (requestCode == REQUEST_PERMISSION_STORAGE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chekHaveInstallPermission();
                } else {
                    showToast("权限被止，无法下载文件！");
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "onRequestPermissionsResult: " + e);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @PermissionYes(100)
    private void getSucceed(@NonNull List<String> grantedPermissions) {
    }

    /**
     * 请求失败
     */
    @PermissionNo(100)
    private void getDefeated(@NonNull List<String> deniedPermissions) {
        // The settings dialog is offered only when the user chose never to be asked again; a plain
        // denial is left alone.
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            AndPermission.defaultSettingDialog(this, 1).show();
        }
    }

    private void setupView() {
        mProgressBar = (ProgressBar) findViewById(R.id.h5_progressbar);
        mWebView = (WebView) findViewById(R.id.h5_webview);
    }

    /**
     * 设置Settings
     */
    private void setupSettings() {
        try {
            // On first launch the app database is created once by opening and closing a writable
            // handle, and then the flag is stored.
            boolean isFirst = sharedPreferences_final.getBoolean("first", true);
            if (isFirst) {
                new CustomSQLiteOpenHelper(this).getWritableDatabase().close();
                editor_final.putBoolean("first", false);
                editor_final.commit();
            }
            // 设置滚动条风格
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // 消除滚动条
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            mWebSettings = mWebView.getSettings();
            // 支持缩放
            mWebSettings.setSupportZoom(true);
            mWebSettings.setLoadWithOverviewMode(true);
            // 将图片调整到合适的大小
            mWebSettings.setUseWideViewPort(true);
            // 设置text编码格式
            mWebSettings.setDefaultTextEncodingName("utf-8");
            mWebSettings.setLoadsImagesAutomatically(true);
            //开启 database storage API 功能
            mWebSettings.setDatabaseEnabled(true);
            // App-private directory that serves as the geolocation database path.
            String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
            //设置定位的数据库路径
            mWebSettings.setGeolocationEnabled(true);
            mWebSettings.setGeolocationDatabasePath(dir);
            mWebSettings.setBuiltInZoomControls(true);

            // 开启 DOM storage API 功能
            mWebSettings.setDomStorageEnabled(true);
            mWebSettings.setJavaScriptEnabled(true);
            // 允许 JS 自动打开窗口
            mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            mWebSettings.setAllowFileAccess(true);
            // 设置自适应屏幕，两者合用
            mWebSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
            mWebSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
            //判断网络
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                Log.d(TAG, "current network: " + info.getTypeName());
                //此方法是为了判断有网络的时候用
                mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                Log.d(TAG, "No network is connected, use cache");
                //这个方法用于不能上网,用缓存
                mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            // 跨域相关
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // File URLs may not read other files or any origin, even though JavaScript and
                // file access stay enabled.
                mWebSettings.setAllowFileAccessFromFileURLs(false);
                mWebSettings.setAllowUniversalAccessFromFileURLs(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                mWebSettings.setAllowContentAccess(true);
            }
            // The clients are installed after the settings, so the first load in setupData already
            // goes through them.
            setupWebViewClient();
            setupWebChromeClient();
        } catch (Exception e) {
            Log.i(TAG, "setupSettings: " + e);
        }

    }

    /**
     * Appends the stored login query with '?' or '&', depending on whether the URL already has a
     * query. With mobileStr null the URL comes back unchanged. Example: 'a?home=true' with
     * mobileStr 'mobile=1&token=t' becomes 'a?home=true&mobile=1&token=t'.
     */
    private String getUrl(String url) {
        if (mobileStr != null) {
            if (url.contains("?")) {
                url = url + "&" + mobileStr;
            } else {
                url = url + "?" + mobileStr;
            }
        }
        return url;
    }

    private void setupData() {
        // Restores the login state saved by onPageFinished, so the first page loads as the
        // logged-in user.
        mobileStr = sharedPreferences_normal.getString(MOBILE_STR, null);
        phone = sharedPreferences_normal.getString(SAVE_PHONE, null);
        String url = getUrl("https://transit-web.example:8083/bus/html/life/life.html?home=true");
        url = addNoticeIds(url);
        Log.i(TAG, "---》初始化   url = " + url);
        mWebView.loadUrl(url);
        // The values mirror the keys and are never read. Because containUrl matches on
        // containment, the '?mobile=' key also covers the root URL carrying login parameters.
        homeUrlMap.put("https://transit-web.example:8083/bus/index.html", "https://transit-web.example:8083/bus/index.html");
        homeUrlMap.put("https://transit-web.example:8083/bus/?mobile=", "https://transit-web.example:8083/bus/?mobile=");
        homeUrlMap.put("https://transit-web.example:8083/bus/html/transfer/transfer.html", "https://transit-web.example:8083/bus/html/transfer/transfer.html");
        homeUrlMap.put("https://transit-web.example:8083/bus/html/life/life.html", "https://transit-web.example:8083/bus/html/life/life.html");
        homeUrlMap.put("https://transit-web.example:8083/bus/html/me/me-login.html", "https://transit-web.example:8083/bus/html/me/me-login.html");
    }

    //需要展示的popupwindow
    private void showPop() {
        // Inflates a fresh popup on each call and rebinds content_tv, cancel, down and
        // progress_bar, which download and DesListener write to.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_pop_download, null);

        content_tv = view.findViewById(R.id.content_tv);
        cancel = view.findViewById(R.id.cancel);
        down = view.findViewById(R.id.down);

        cancel.setOnClickListener(this);
        down.setOnClickListener(this);

        if (DownloadManager.getInstance().get(apk.url) != null) {
            Progress progress = DownloadManager.getInstance().get(apk.url);
            // Restoring replaces task with the saved one, so download reuses it instead of
            // creating a new request.
            task = OkDownload.restore(progress)
                    .register(new DesListener("DesListener"));
            // Other statuses, such as LOADING or WAITING, leave the texts as inflated.
            switch (task.progress.status) {
                case Progress.NONE:
                case Progress.PAUSE:
                case Progress.ERROR:
                    content_tv.setText("是否继续下载NFC插件？");
                    down.setText("继续下载");
                    break;
                case Progress.FINISH:
                    content_tv.setText("是否安装NFC插件？");
                    down.setText("安装");
                    break;
            }
        }

        progress_bar = view.findViewById(R.id.progress_bar);
        // Width is 600 pixels, not dp, passed both to the constructor and again to setWidth.
        popupWindow = new PopupWindow(view, 600, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(600);

        // Dims the activity while the popup is shown. The dismiss listener restores full opacity
        // however the popup closes.
        setWindowBackgroundAlpha(0.5f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowBackgroundAlpha(1.0f);
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                popupWindow.dismiss();
                break;
            case R.id.down:
                checkSDCardPermission();
                break;
        }
    }

    /**
     * Acts as a toggle on the current status. Idle, paused or failed starts the download and locks
     * cancel; loading pauses it and unlocks cancel. Finished closes the popup, then calls
     * uninstall with the file's package name when ApkUtils.isAvailable is true, otherwise install.
     */
    private void download() {
        // The task is built only once; later calls reuse it, so pause and resume act on the same
        // download.
        if (task == null) {
            //这里演示了添加请求头和请求参数,其实和retrofit如出一辙
            GetRequest<File> request = OkGo.<File>get(apk.url)
                    .headers("aaa", "111")
                    .params("bbb", "222");
            // Progress saved under apk.url lets a download carry over between runs. Only when none
            // exists is a new request created and saved.
            if (DownloadManager.getInstance().get(apk.url) != null) {
                Progress progress = DownloadManager.getInstance().get(apk.url);
                task = OkDownload.restore(progress)
                        .register(new DesListener("DesListener"));
            } else {
                task = OkDownload.request(apk.url, request)
                        .priority(apk.priority)
                        .extra1(apk)
                        //以tag为key保存数据库，随便修改成你能区分的值就行
                        .save()
                        .register(new DesListener("DesListener"));
            }

        }
        // Labels describe the state after this call. For example, from PAUSE the task starts, so
        // the button becomes '暂停' to offer pausing.
        switch (task.progress.status) {
            case Progress.PAUSE:
            case Progress.NONE:
            case Progress.ERROR:
                cancel.setTextColor(ContextCompat.getColor(this, R.color.public_ddd));
                // cancel stays disabled while loading, so the cancel button cannot close the popup
                // until the download is paused or fails.
                cancel.setEnabled(false);
                down.setText("暂停");
                content_tv.setText("下载中……");
                task.start();
                break;
            case Progress.LOADING:
                cancel.setTextColor(ContextCompat.getColor(this, R.color.public_666));
                cancel.setEnabled(true);
                content_tv.setText("已暂停下载。");
                down.setText("继续下载");
                task.pause();
                break;
            case Progress.FINISH:
                popupWindow.dismiss();
                File file = new File(task.progress.filePath);
                if (ApkUtils.isAvailable(H5Activity.this, file)) {
                    ApkUtils.uninstall(H5Activity.this, ApkUtils.getPackageName(H5Activity.this, file.getAbsolutePath()));
                } else {
                    ApkUtils.install(H5Activity.this, file);
                }
                break;
        }
    }

    /**
     * Mirrors download events into the popup views. It is registered under the tag 'DesListener',
     * which onDestroy uses to unregister it.
     */
    private class DesListener extends DownloadListener {
        DesListener(String tag) {
            super(tag);
        }

        @Override
        public void onStart(Progress progress) {
        }

        @Override
        public void onProgress(Progress progress) {
            // progress.fraction runs from 0 to 1 and is scaled to 10000 steps; for example, 0.4567
            // shows as 4567.
            progress_bar.setMax(10000);
            progress_bar.setProgress((int) (progress.fraction * 10000));
        }

        @Override
        public void onError(Progress progress) {
            Throwable throwable = progress.exception;
            if (throwable != null)
                throwable.printStackTrace();
            cancel.setTextColor(ContextCompat.getColor(H5Activity.this, R.color.public_666));
            cancel.setEnabled(true);
            content_tv.setText("是否继续下载NFC插件？");
            down.setText("继续下载");
        }

        @Override
        public void onFinish(File file, Progress progress) {
            popupWindow.dismiss();
            // Installs from the task's stored file path using the application context, after the
            // popup is closed.
            ApkUtils.install(getApplicationContext(), new File(task.progress.filePath));
        }

        @Override
        public void onRemove(Progress progress) {
        }
    }

    /**
     * Substring test of url against every key of homeUrlMap; true if any key matches.
     */
    private boolean containUrl(String url) {
        boolean isContain = false;
        for (String s : homeUrlMap.keySet()) {
            if (url.contains(s)) {
                isContain = true;
            }
        }
        return isContain;
    }

    private void setupWebViewClient() {
        mWebViewClient = new WebViewClient() {

            // Navigations that need read markers are rewritten and loaded here, returning true;
            // others get the default handling. The noticeReadIDs check keeps a URL that already
            // carries the list from getting it twice.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = true;
                // Example: 'x/news.html?backPage=0' with stored IDs '3,7' loads as
                // 'x/news.html?backPage=0&noticeReadIDs=3,7'. With no stored IDs it is still
                // loaded here, unchanged.
                if ((url.contains("news.html") || url.contains("home=true")) && !url.contains("noticeReadIDs")) {
                    String news_url = addNoticeIds(url);
                    Log.i(TAG, "拦截前  url = " + news_url);
                    mWebView.loadUrl(news_url);  //拦截新闻界面或跳转到登陆界面并加载新闻id
                } else if (url.contains("my-feedback-list.html")) {
                    // The feedback list gets feedbackReadIDs only when some are stored; otherwise
                    // it falls to the default handling.
                    String feedbackids = sharedPreferences_final.getString(FEEDBACK_READ_STR, "");
                    if (!TextUtils.isEmpty(feedbackids)) {
                        String new_url = "";
                        if (url.contains("?")) {
                            new_url = url + "&" + feedbackFlag + feedbackids;
                            Log.i(TAG, "加入反馈id  url = " + new_url);
                        } else {
                            new_url = url + "?" + feedbackFlag + feedbackids;
                        }
                        mWebView.loadUrl(new_url);
                    } else {
                        Log.i(TAG, "拦截后  url = " + url);
                        handled = super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    Log.i(TAG, "拦截后  url = " + url);
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "加载完成--->> onPageFinished   url =   " + url);
                // isHome is recomputed for every finished page and drives onKeyDown's choice
                // between going back in history and exiting.
                if (containUrl(url) || url.contains("?home=true")) {
                    isHome = true;
                } else {
                    isHome = false;
                }
                // Opening a notice detail page records its noticeId in the comma-separated list in
                // final_sp, skipping IDs already present. addNoticeIds later sends the list back
                // to the pages.
                if (url.contains(noticeURL) && url.contains("noticeId")) {  //保存新闻id
                    String noticeids = sharedPreferences_final.getString(NOTICE_READ_STR, "");
                    // Takes the query after the first '?' and walks its '&'-separated parameters.
                    String[] noticeParams = url.split("\\?")[1].split("&");
                    for (int i = 0, num = noticeParams.length; i < num; i++) {
                        if (noticeParams[i].contains("noticeId")) {
                            // Any parameter containing noticeId is read as 'noticeId=<id>'. For
                            // example, '?noticeId=12&x=1' yields 12, and a stored '3,7' becomes
                            // '3,7,12'.
                            String id = noticeParams[i].trim().replace("noticeId=", "");
                            if (!isContainsID(noticeids, id)) {
                                noticeids = noticeids + "," + id;
                            }
                        }
                    }
                    Log.i(TAG, "保存公告id  1  noticeids = " + noticeids);
                    // Appending to an empty list gives ',12', so the leading comma is stripped
                    // here.
                    if (noticeids.substring(0, 1).equals(",")) {
                        noticeids = noticeids.substring(1, noticeids.length());
                    }
                    Log.i(TAG, "保存公告id  2  noticeids = " + noticeids);
                    editor_final.putString(NOTICE_READ_STR, noticeids);
                    editor_final.commit();
                }
                // Login is detected in two steps. Reaching the login page arms isLogin, and the
                // next page carrying mobile, token and userId is saved as the login state.
                if (url.contains("https://transit-web.example:8083/bus/html/login/login.html")) {
                    isLogin = true;
                } else if (isLogin) {
                    if (url.contains("mobile=") && url.contains("token=") && url.contains("userId=")) {
                        Log.i(TAG, "保存登录信息");
                        isLogin = false;
                        // The whole query after '?', minus 'home=true&', becomes mobileStr for
                        // getUrl to replay, and phone is the mobile value. Example:
                        // 'x?home=true&mobile=1&token=t&userId=u' gives mobileStr
                        // 'mobile=1&token=t&userId=u' and phone '1'.
                        String[] strs = url.split("\\?");
                        mobileStr = strs[1];
                        mobileStr = mobileStr.replace("home=true&", "");
                        String[] loginParams = mobileStr.split("&");
                        for (int i = 0, num = loginParams.length; i < num; i++) {
                            if (loginParams[i].contains("mobile=")) {
                                phone = loginParams[i].trim().replace("mobile=", "");
                            }
                        }
                        editor_normal.putString(SAVE_PHONE, phone);
                        editor_normal.putString(MOBILE_STR, mobileStr);
                        editor_normal.commit();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {

                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }
        };

        mWebView.setWebViewClient(mWebViewClient);
    }

    /**
     * Appends noticeReadIDs=<stored list> with '?' or '&'; the URL is unchanged when no IDs are
     * stored. onPageFinished fills the list this reads.
     */
    private String addNoticeIds(String url) {
        String noticeids = sharedPreferences_final.getString(NOTICE_READ_STR, "");
        if (!TextUtils.isEmpty(noticeids)) {
            if (url.contains("?")) {
                url = url + "&" + noticeFlag + noticeids;
            } else {
                url = url + "?" + noticeFlag + noticeids;
            }
        }
        Log.i(TAG, "addNoticeIds()方法执行后  url = " + url);
        return url;
    }

    /**
     * Exact match against each comma-separated entry, so '1' is not found in '12,13'. An empty
     * list splits into a single empty entry.
     */
    private boolean isContainsID(String noticeids, String id) {
        boolean isContainsID = false;
        String[] strs = noticeids.split(",");
        for (String str : strs) {
            if (str.equals(id)) {
                isContainsID = true;
            }
        }
        return isContainsID;
    }

    private void setupWebChromeClient() {
        mWebChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String s, final GeolocationPermissionsCallback geolocationPermissionsCallback) {
                // Grants the page's location request for its origin without retaining the decision
                // (third argument false).
                geolocationPermissionsCallback.invoke(s, true, false);
                super.onGeolocationPermissionsShowPrompt(s, geolocationPermissionsCallback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
                // The bar hides only at 100 and reappears for any lower value.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                boolean handled = true;
                Log.i(TAG, "弹出框拦截 onJsAlert   message = " + message);
                // Goes through the handler, which checks for the NFC app and either launches it or
                // offers the plug-in download.
                if (message.contains("请使用手机客户端操作此功能")) {
                    handler.sendEmptyMessage(111);
                    result.confirm();
                } else if (message.contains("退出成功")) {
                    // Logout clears every entry in the MOBILE_STR file and the in-memory copies,
                    // then reloads home without login parameters. Read IDs in final_sp are kept.
                    editor_normal.clear();
                    editor_normal.commit();
                    mobileStr = null;
                    phone = null;
                    result.confirm();
                    handler.sendEmptyMessage(GO_HOME);
                } else if (!message.contains("orderinfo=") && message.contains("id=")) {
                    String feedbackids = sharedPreferences_final.getString(FEEDBACK_READ_STR, "");
                    String id = message.replace("id=", "");
                    if (!isContainsID(feedbackids, id)) {
                        feedbackids = feedbackids + "," + id;
                    }
                    if (feedbackids.substring(0, 1).equals(",")) {
                        feedbackids = feedbackids.substring(1, feedbackids.length());
                    }
                    Log.i(TAG, "弹出框拦截 2  反馈ids = " + feedbackids);
                    editor_final.putString(FEEDBACK_READ_STR, feedbackids);
                    editor_final.commit();
                    result.confirm();
                } else if (message.contains("orderinfo=") && message.contains("alipay")) {
                    // The payload after 'orderinfo=' reaches the payment method through the
                    // orderInfo field, not through a parameter.
                    orderInfo = message.replace("orderinfo=", "");
                    aliPay();
                    result.confirm();
                } else if (message.contains("orderinfo=") && message.contains("WXPay")) {
                    orderInfo = message.replace("orderinfo=", "");
                    WXPay();
                    result.confirm();
                } else {
                    handled = super.onJsAlert(view, url, message, result);
                }
                return handled;
            }

        };
        mWebView.setWebChromeClient(mWebChromeClient);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() && !isHome) {
            mWebView.goBack();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 2000) {//如果两次按键时间间隔大于2000毫秒，则不退出
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;//更新firstTime
                return true;
            } else {//两次按键小于2秒时，退出应用
                finish();
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The download listener is unregistered by tag, so the task stops updating this activity's
        // views once it is destroyed.
        mWebView.destroy();
        if (h5Activity == this) {
            h5Activity = null;
        }
        if (task != null) {
            task.unRegister("DesListener");
        }
    }

    /**
     * 跳转到NFC充值应用，参数中带签名
     */
    private void skipToCZNFC() {
        // Launches the external NFC app's entry activity with the user's phone, a date and a
        // signature over both. If the activity cannot be started, the exception shows the
        // not-installed toast.
        try {
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            // time must be set before getSignString, which signs this same value that is sent as
            // DATE.
            time = df.format(new Date());// new Date()为获取当前系统时间
            //启动其他app
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // 如果是服务里调用，必须加入new task标识
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cn = new ComponentName("com.ecloudy.onekiss.enterprise", "com.ecloudy.onekiss.enterprise.activity.WelcomeActivity");
            intent.setComponent(cn);
            intent.putExtra("SOURCE", "0002");//来源，用于区分应用方
            intent.putExtra("TELPHONE", phone);//用户手机号
            intent.putExtra("SERVICCE_TYPE", "2");//进入APP的方式
            intent.putExtra("SIGN", getSignString());//签名字串，见 getSignString()
            intent.putExtra("DATE", time);//发送请求的时间，格式：yyyyMMddHHmmss
            intent.putExtra("SERVICE_ID", "65100102");
            intent.putExtra("SERVICE_NAME", "崇州NFC充值一卡通");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "没有安装NFC插件！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds 'date=..&phone=..&type=2' in key order, since TreeMap sorts date, phone, type, then
     * appends the key parameter. Returns the upper-case MD5 hex of that text. A null phone is
     * appended as the text 'null'.
     */
    public String getSignString() {
        //这里使用TreeMap进行升序排序
        Map<String, String> map = new TreeMap<>();
        //添加需要加密的参数
        map.put("phone", phone);
        map.put("type", "2");
        map.put("date", time);
        //拼接字符串
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            buf.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // Removes the trailing '&' left by the loop. The map always holds three entries, so one is
        // always there.
        buf.deleteCharAt(buf.length() - 1);
         /* 加key字段，不需要参与传递 */
        String stringSignTemp = buf.toString() + "&key=YOUR_SIGN_KEY";
        //进行MD5加密并转换为大写
        return getMD5(stringSignTemp).toUpperCase();
    }

    //MD5加密
    public static String getMD5(String message) {
        String md5str = "";
        try {
            //1 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest md = MessageDigest.getInstance("MD5");

            //2 将消息变成byte数组
            byte[] input = message.getBytes("UTF-8");

            //3 计算后获得字节数组
            byte[] buff = md.digest(input);

            //4 把数组每一字节（一个字节占八位）换成16进制连成md5字符串
            md5str = bytesToHex(buff);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5str;
    }

    //二进制转十六进制
    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        //把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
                md5str.append(Integer.toHexString(digital));
            } else {
                md5str.append(Integer.toHexString(digital));
            }
        }
        return md5str.toString().toUpperCase();
    }


    /*判断第三方应用是否已安装*/
    public static boolean isApplicationAvilible(Context context, String appPackageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (appPackageName.equals(pn)) {
                    return true;
                }
            }
        }
        return false;
    }

    //设置屏幕背景透明效果
    private void setWindowBackgroundAlpha(float alpha) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = alpha;
        window.setAttributes(layoutParams);
    }

    /**
     * Storage permission gate before downloading. If the permission is missing it is requested,
     * and the flow continues in onRequestPermissionsResult; otherwise it goes straight to the
     * install-permission check.
     */
    protected void checkSDCardPermission() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        } else {
            chekHaveInstallPermission();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 微信支付
     **/
    private void WXPay() {
        WXPayJsonBean bean = JSON.parseObject(orderInfo, WXPayJsonBean.class);
        PayReq req = new PayReq();
        req.appId = bean.getAppId();
        req.partnerId = bean.getPartnerId();
        req.prepayId = bean.getPrepayId();
        req.nonceStr = bean.getNonceStr();
        req.timeStamp = bean.getTimeStamp();
        req.packageValue = bean.getPackageValue();
        req.sign = bean.getSign();
        req.extData = "app data"; // optional
        Log.i(TAG, "WXPay: prepayId" + req.prepayId);
        api.registerApp(WX_APP_ID);
        api.sendReq(req);
    }

    /**
     * 支付宝SDK
     */
    private String orderInfo;
    /**
     * Message codes for handler. They must stay distinct from each other and from the literal
     * codes 666 and 111.
     */
    private static final int SDK_PAY_FLAG = 444;

    /**
     * payV2 blocks, so it runs off the main thread and reports back through handler.
     */
    private void aliPay() {
        new AliPayThread().start();
    }

    /**
     * Copies each top-level key of a JSON object into a map as a string; nested values become
     * their JSON text.
     */
    private Map jsonStrToMap(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        Map result = new HashMap<String, String>();
        Iterator iterator = jsonObject.keys();
        String key = null;
        String value = null;
        while (iterator.hasNext()) {
            key = (String) iterator.next();
            value = jsonObject.getString(key);
            result.put(key, value);
        }
        return result;
    }

    private static final int PAY_FAILED = 555;
    private static final int GO_HOME = 222;

    /**
     * Runs payV2 on the shared orderInfo, with true showing the SDK's loading UI. It posts the
     * result map as SDK_PAY_FLAG so the handler checks it on the main thread.
     */
    class AliPayThread extends Thread {

        @Override
        public void run() {
            super.run();
            PayTask alipay = new PayTask(H5Activity.this);
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Message message = new Message();
            message.what = SDK_PAY_FLAG;
            message.obj = result;
            handler.sendMessage(message);
        }
    }
}
