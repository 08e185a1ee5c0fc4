/*
 * Robolectric tests that drive H5Activity through H5Start, feeding it page loads, link clicks,
 * JavaScript alerts, permission answers and returns from other screens. They then check the URL it
 * loads, its saved preferences, dialogs, toasts, pop-ups and started intents. Each test builds a
 * fresh H5Start whose launch() starts the activity, and act() plays one step and idles the main
 * looper so results can be read right away. Preferences written by save() before launch are what
 * the activity finds on start. Download records live in the static DownloadManager, so they
 * outlast a relaunch within one test.
 */
package com.welbenor.bus.czbus;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {
    /**
     * BUS already ends in a slash, so URLs the activity builds as BUS plus "/html..." contain
     * bus//html, and the expected strings below keep that.
     */
    static final String BUS = "https://transit-web.example:8083/bus/";
    static final String HOME = BUS + "html/life/life.html?home=true";
    /**
     * Query part the activity stores after login and appends to later URLs; its mobile value is
     * what gets saved as save_phone.
     */
    static final String LOGIN = "mobile=13800000000&token=t1&userId=7";
    /**
     * Alert text the page sends for the NFC feature; the activity answers it with the plugin
     * pop-up or by starting the plugin.
     */
    static final String NFC_ALERT = "alert 请使用手机客户端操作此功能";
    /**
     * JUnit makes a new instance for each test method, so every test gets its own H5Start.
     */
    H5Start app = new H5Start();

    static void save(String file, String key, String value) {
        // commit() writes synchronously, so the values are in place before launch() reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).edit().putString(key, value).commit();
    }

    Object pref(String file, String key) {
        // Reads through a sorted copy of all entries, giving null for a key that isn't there.
        return app.prefs(file).get(key);
    }

    Intent lastStarted() {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call returns
        // the next one started, or null.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when no dialog was shown or the latest one has been dismissed, so a test can tell
        // that nothing is showing.
        return dialog == null || !dialog.isShowing() ? null : H5Start.texts(dialog.getWindow().getDecorView(), new ArrayList<>());
    }

    List<String> popupTexts() {
        // Texts of the latest pop-up in view-tree order, even if it has since been dismissed.
        return H5Start.texts(app.popup().getContentView(), new ArrayList<>());
    }

    @Test
    public void startLoadsHomeWithSavedLoginCreatesDatabaseAndAsksForLocation() throws Exception {
        save("mobile_str", "mobile_str", LOGIN);
        save("final_sp", "notice_read_str", "3,4");
        app.launch();
        assertEquals(HOME + "&" + LOGIN + "&noticeReadIDs=3,4", app.loaded());
        assertTrue(app.activity.getDatabasePath("czbus.db").exists());
        assertEquals(false, pref("final_sp", "first"));
        assertEquals(100, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions));
        // A refusal that may still show a rationale brings no dialog. A refusal with no rationale,
        // as after never ask again, brings the dialog with the 去设置 button, whose positive button
        // opens this app's details settings.
        app.act("permission refused");
        assertNull(dialogTexts());
        app.act("permission never");
        assertTrue(dialogTexts().contains("去设置"));
        app.act("dialog positive");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastStarted().getAction());
    }

    @Test
    public void progressBarFollowsThePageAndHidesAtHundred() throws Exception {
        app.launch().act("progress 40");
        ProgressBar bar = (ProgressBar) app.activity.findViewById(R.id.h5_progressbar);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        app.act("progress 100");
        // At 100 the bar is hidden but keeps its space, INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void geolocationPromptIsGranted() {
        boolean[] allowed = new boolean[1];
        app.launch().web.getWebChromeClient().onGeolocationPermissionsShowPrompt(BUS,
                (origin, allow, retain) -> allowed[0] |= allow && !retain);
        assertTrue(allowed[0]);
    }

    @Test
    public void loginIsSavedFromTheFirstPageAfterLoginAndCarriedByLaterUrls() throws Exception {
        // A login query on a page not reached from the login page is not saved.
        app.launch().act("finished " + BUS + "index.html?" + LOGIN);
        assertNull(pref("mobile_str", "mobile_str"));
        app.act("finished " + BUS + "html/login/login.html");
        // The first page finished right after login.html has its login query and mobile saved; the
        // next page, with other values, leaves them as saved.
        app.act("finished " + BUS + "index.html?home=true&" + LOGIN);
        app.act("finished " + BUS + "index.html?mobile=1&token=2&userId=3");
        assertEquals(LOGIN, pref("mobile_str", "mobile_str"));
        assertEquals("13800000000", pref("mobile_str", "save_phone"));
        app.act("notification");
        // The news URL already ends in &, and the saved login is appended after another &, giving
        // &&.
        assertEquals(BUS + "/html/news.html?backPage=0&home=false&&" + LOGIN, app.loaded());
    }

    @Test
    public void readNoticesAreSavedOnceAndAddedToNewsAndHomeLinks() throws Exception {
        app.launch();
        // ID 12 is read twice but stored once; IDs keep the order in which they were first read.
        for (String id : new String[]{"12", "12", "13"}) {
            app.act("finished " + BUS + "html/news/news-detail.html?type=1&noticeId=" + id);
        }
        assertEquals("12,13", pref("final_sp", "notice_read_str"));
        app.act("link " + BUS + "html/news.html");
        // A URL with no query gets ?noticeReadIDs=..., while one that already has a query gets
        // &noticeReadIDs=....
        assertEquals(BUS + "html/news.html?noticeReadIDs=12,13", app.loaded());
        app.act("link " + HOME);
        assertEquals(HOME + "&noticeReadIDs=12,13", app.loaded());
        // A URL that already carries noticeReadIDs is not taken over: false lets the WebView load
        // it itself.
        assertFalse(app.web.getWebViewClient().shouldOverrideUrlLoading(app.web, BUS + "html/news.html?noticeReadIDs=1"));
    }

    @Test
    public void readFeedbackIsSavedOnceAndAddedToTheFeedbackList() throws Exception {
        app.launch().act("link " + BUS + "html/my-feedback-list.html");
        // With no feedback read yet the link isn't rewritten, so the last URL loaded is still the
        // home page from launch.
        assertEquals(HOME, app.loaded());
        for (String id : new String[]{"5", "5", "6"}) {
            // An alert id=N marks feedback N as read; repeats are stored once.
            app.act("alert id=" + id);
        }
        assertEquals("5,6", pref("final_sp", "feedback_read_str"));
        app.act("link " + BUS + "html/my-feedback-list.html");
        assertEquals(BUS + "html/my-feedback-list.html?feedbackReadIDs=5,6", app.loaded());
        app.act("link " + BUS + "html/my-feedback-list.html?page=2");
        // A list URL that already has a query gets the IDs after &, as with notices.
        assertEquals(BUS + "html/my-feedback-list.html?page=2&feedbackReadIDs=5,6", app.loaded());
    }

    @Test
    public void logoutClearsTheLoginAndGoesHome() throws Exception {
        save("mobile_str", "mobile_str", LOGIN);
        // The 退出成功 alert clears every mobile_str entry and loads the site root with home=true.
        app.launch().act("alert 退出成功");
        assertTrue(app.prefs("mobile_str").isEmpty());
        assertEquals(BUS + "?home=true", app.loaded());
    }

    @Test
    public void alipayFailureLoadsThePayFinishPage() throws Exception {
        // An orderinfo alert whose order names alipay.trade.app.pay starts the payment on an
        // AliPayThread. wait joins that thread, and the unsuccessful result loads the finish page
        // with result=false.
        app.launch().act("alert orderinfo=app_id=1&method=alipay.trade.app.pay&sign=x");
        app.act("wait");
        assertEquals(BUS + "/html/life/life-pay-finish.html?result=false&home=true&", app.loaded());
    }

    @Test
    public void wechatPayReadsTheOrderAndSendsItThroughTheWechatApi() throws Exception {
        // A JSON orderinfo with type WXPay is read into its payment fields. The activity logs the
        // prepayId, and the SDK's own log shows that a sendReq was made.
        app.launch().act("alert orderinfo={\"type\":\"WXPay\",\"appId\":\"wx1\",\"prepayId\":\"pp9\",\"sign\":\"s\"}");
        assertTrue(ShadowLog.getLogsForTag("H5Activity_log").stream().anyMatch(log -> log.msg.equals("WXPay: prepayIdpp9")));
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq")));
    }

    @Test
    public void nfcAlertStartsTheNfcAppWithASignedRequestOrOffersTheDownload() throws Exception {
        save("mobile_str", "save_phone", "13800000000");
        // Without the plugin installed the alert opens the download pop-up; once its package is
        // installed the same alert starts the plugin's WelcomeActivity instead.
        app.launch().act(NFC_ALERT);
        assertTrue(app.popup().isShowing());
        app.act("installed com.ecloudy.onekiss.enterprise");
        app.act(NFC_ALERT);
        Intent intent = lastStarted();
        assertEquals("com.ecloudy.onekiss.enterprise.activity.WelcomeActivity", intent.getComponent().getClassName());
        String date = intent.getStringExtra("DATE");
        // The expected SIGN is recomputed from the DATE extra the intent carries, so the check
        // doesn't depend on the clock: it is the MD5 of date, phone, type and key joined as a
        // query string.
        String sign = "date=" + date + "&phone=13800000000&type=2&key=YOUR_SIGN_KEY";
        // BigInteger drops leading zeros, and %032X puts them back as 32 upper-case hex digits.
        assertEquals(String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(sign.getBytes(StandardCharsets.UTF_8)))),
                intent.getStringExtra("SIGN"));
        assertEquals("13800000000", intent.getStringExtra("TELPHONE"));
        assertEquals("0002 2 65100102 崇州NFC充值一卡通", intent.getStringExtra("SOURCE") + " " + intent.getStringExtra("SERVICCE_TYPE")
                + " " + intent.getStringExtra("SERVICE_ID") + " " + intent.getStringExtra("SERVICE_NAME"));
    }

    @Test
    public void md5IsUpperCaseHexWithLeadingZeros() {
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", H5Activity.getMD5(""));
    }

    @Test
    public void nfcPluginDownloadsPausesGoesOnAndIsInstalledOrUninstalled() throws Exception {
        // The server serves a fresh empty temp folder, so the download gets a 404 until nfc.apk is
        // copied in.
        Path www = Files.createTempDirectory("www");
        HttpsServer server = webserver.BusWebServer.start(www);
        try {
            // Answers the location request made at launch.
            app.launch().act("permission granted");
            app.act(NFC_ALERT);
            assertEquals(Arrays.asList("是否下载NFC插件？", "取消", "下载"), popupTexts());
            app.act("click down");
            // Once the download's permission is granted, the app still lacks install permission,
            // so the 安装权限 dialog appears and leads to the unknown-sources settings screen.
            app.act("permission granted");
            assertEquals("安装权限", dialogTexts().get(0));
            app.act("dialog positive");
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, lastStarted().getAction());
            app.act("allow-installs");
            // Coming back with request code 996, now that installs are allowed, starts the
            // download, and the pop-up switches to 下载中 with a pause button.
            app.act("return 996");
            assertEquals(Arrays.asList("下载中……", "取消", "暂停"), popupTexts());
            app.act("wait");
            Progress progress = DownloadManager.getInstance().get(H5Start.NFC_APK);
            // The file isn't served yet, so the record ends in ERROR with the 404 in its
            // exception.
            assertEquals(Progress.ERROR, progress.status);
            assertTrue(progress.exception.getMessage().contains("404"));
            app.launch().act(NFC_ALERT); // a new screen finds the saved download
            assertEquals(Arrays.asList("是否继续下载NFC插件？", "取消", "继续下载"), popupTexts());

            Files.copy(Paths.get("target/www/nfc.apk"), www.resolve("nfc.apk"));
            app.act("click down");
            // The button resumes, then pauses, then resumes again; while paused the pop-up offers
            // 继续下载.
            app.act("click down");
            assertEquals(Arrays.asList("已暂停下载。", "取消", "继续下载"), popupTexts());
            app.act("click down");
            app.act("wait");
            assertEquals(Progress.FINISH, progress.status);
            File file = new File(progress.filePath);
            // Files.mismatch gives -1 when the downloaded file equals the served one byte for
            // byte.
            assertEquals(-1, Files.mismatch(file.toPath(), www.resolve("nfc.apk")));
            ProgressBar bar = app.popup().getContentView().findViewById(R.id.progress_bar);
            // On finish the pop-up's bar is full, and the installer is started with a content URI
            // that reads back the whole file.
            assertEquals(bar.getMax(), bar.getProgress());
            Intent install = lastStarted();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(file.length(), app.activity.getContentResolver().openInputStream(install.getData()).readAllBytes().length);

            app.act(NFC_ALERT);
            // With the file downloaded but the package not installed, the pop-up offers to
            // install; pressed after the package is installed, the same button opens the uninstall
            // screen for it.
            assertEquals(Arrays.asList("是否安装NFC插件？", "取消", "安装"), popupTexts());
            app.act("installed com.ecloudy.onekiss.enterprise");
            app.act("click down");
            Intent uninstall = lastStarted();
            assertEquals(Intent.ACTION_DELETE + " package:com.ecloudy.onekiss.enterprise",
                    uninstall.getAction() + " " + uninstall.getDataString());
        } finally {
            // stop(0) shuts the server down at once, also when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void notificationOpensTheNewsOnStartAndOnNewIntent() throws Exception {
        // notifyFlag set before launch makes the first load the news page, and the activity resets
        // the flag.
        Config.notifyFlag = true;
        app.launch();
        String news = BUS + "/html/news.html?backPage=0&home=false&";
        assertEquals(news, app.loaded());
        assertFalse(Config.notifyFlag);
        // After logout no login is stored, so the notification opens news with nothing after the
        // trailing &.
        app.act("alert 退出成功");
        app.act("notification");
        assertEquals(news, app.loaded());
    }

    @Test
    public void backGoesBackOffHomeAndExitsOnASecondPressWithinTwoSeconds() throws Exception {
        app.launch().act("finished " + HOME);
        // On news-detail, back returns through the WebView history to the home page.
        app.act("finished " + BUS + "html/news/news-detail.html?noticeId=1");
        app.act("back");
        assertEquals(HOME, app.web.getUrl());
        app.act("finished " + BUS + "html/transfer/transfer.html");
        // On the transfer page back doesn't go back but shows a toast and waits for a second
        // press.
        app.act("back");
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Sleeping past two seconds lets that first press expire, so the next press only starts
        // the wait again and the one after it finishes the activity.
        Thread.sleep(2100);
        app.act("back");
        assertFalse(app.activity.isFinishing());
        app.act("back");
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void permissionAndSettingsResultsAct() throws Exception {
        app.launch().act("permission refused");
        app.act(NFC_ALERT);
        app.act("click down");
        // With location refused at launch, clicking download asks for a permission but shows no
        // toast yet; refusing that request shows the denied toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        app.act("permission refused");
        assertEquals("权限被止，无法下载文件！", ShadowToast.getTextOfLatestToast());
        app.act("click down");
        app.act("permission granted");
        // Declining the install-permission dialog, or coming back with code 996 while installs are
        // still not allowed, shows the same toast.
        app.act("dialog negative");
        assertEquals("您没有开启未知应用的安装权限，无法下载", ShadowToast.getTextOfLatestToast());
        // Clears toasts so the next check sees only the toast caused by returning with 996.
        ShadowToast.reset();
        app.act("return 996");
        assertEquals("您没有开启未知应用的安装权限，无法下载", ShadowToast.getTextOfLatestToast());
        app.act("return 995");
        // Returning with code 995 makes the activity ask for a permission again, this time with
        // request code 0.
        assertEquals(0, shadowOf(app.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void alertsMatchingNoRuleGoToTheDefaultHandling() {
        app.launch();
        // A plain message and an orderinfo that is neither an alipay order nor JSON, though it
        // contains id=, are both left to the WebView: onJsAlert returns false, nothing is
        // confirmed or cancelled and no feedback ID is saved.
        for (String message : new String[]{"hello", "orderinfo=x&id=1"}) {
            H5Start.Answer answer = new H5Start.Answer();
            assertFalse(app.web.getWebChromeClient().onJsAlert(app.web, HOME, message, answer));
            assertNull(answer.given);
        }
        assertNull(pref("final_sp", "feedback_read_str"));
    }
}
