/*
 * Plays H5Activity under Robolectric step by step and prints what each step changed;
 * H5ActivityTest uses the same launch, act and lookup methods. main hands its argument to run
 * through a system property and runs this class with JUnit, so the Robolectric runner sets up
 * Android. run starts the local HTTPS server over target/www, launches, then acts and reports for
 * each input line. launch replaces controller, activity and web, so act and report always work on
 * the latest screen, while shownDialog and shownToasts keep report from printing a dialog or toast
 * twice. act idles the main looper after every step, so posted work is done before anything is
 * read.
 */
package com.welbenor.bus.czbus;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * The start: opens H5Activity from its launcher intent under Robolectric, then reads lines (from the file
 * named on the command line, else standard input), each playing the page's, the user's or the system's part,
 * and prints what came back. Not a test: surefire doesn't run it by this name.
 */
@RunWith(RobolectricTestRunner.class)
public class H5Start {
    /**
     * Tag of the NFC plugin's download record in DownloadManager; download() and the tests look
     * the record up by this exact string.
     */
    static final String NFC_APK = "https://transit-web.example:8083/bus//nfc.apk";
    ActivityController<H5Activity> controller;
    H5Activity activity;
    WebView web;
    Dialog shownDialog;
    int shownToasts;

    public static void main(String[] args) {
        // JUnitCore can't pass arguments to a test, so the input file goes through a system
        // property; empty means standard input.
        System.setProperty("h5start.input", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(H5Start.class);
        // Prints each failure's stack trace and exits with 0 only when run passed, else 1.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String input = System.getProperty("h5start.input", "");
        // Serves target/www over HTTPS for the activity's requests; it is stopped in the finally
        // block even if reading fails.
        HttpsServer server = webserver.BusWebServer.start(Paths.get("target/www"));
        try (BufferedReader in = new BufferedReader(input.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(input))) {
            System.out.println("> start");
            launch().report();
            for (String line; (line = in.readLine()) != null; ) {
                // Blank lines and lines starting with # are skipped. An exception from one line is
                // printed and the next line still runs, with a report after each line either way.
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    System.out.println("> " + line.trim());
                    try {
                        act(line.trim());
                    } catch (Exception e) {
                        System.out.println("  error: " + e);
                    }
                    report();
                }
            }
        } finally {
            server.stop(0);
        }
    }

    H5Start launch() {
        // The app's own launcher intent, so the activity starts as it would from the home screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welbenor.bus.czbus");
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(H5Activity.class, launcher).setup();
        activity = controller.get();
        web = (WebView) activity.findViewById(R.id.h5_webview);
        idle();
        return this;
    }

    /** Plays one line: what a page, the user or the system does. */
    void act(String line) throws Exception {
        // Limit 2 keeps the rest of the line, spaces included, as one argument; "alert id=5" gives
        // alert and id=5.
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "finished": // a page finished loading, now in the WebView's history
                // The URL is pushed into the shadow WebView's history first, so getUrl and back
                // navigation see the page as current when onPageFinished runs.
                shadowOf((android.webkit.WebView) web.getView()).pushEntryToHistory(arg);
                web.getWebViewClient().onPageFinished(web, arg);
                break;
            case "link": // a link followed on a page
                // The return value is ignored; any URL the client loads instead shows up in
                // loaded().
                web.getWebViewClient().shouldOverrideUrlLoading(web, arg);
                break;
            case "alert": // a JavaScript alert with its text
                Answer answer = new Answer();
                // The page currently shown is passed as the alert's origin URL.
                web.getWebChromeClient().onJsAlert(web, web.getUrl(), arg, answer);
                System.out.println("  alert " + (answer.given == null ? "left to the WebView" : answer.given));
                break;
            case "progress":
                web.getWebChromeClient().onProgressChanged(web, Integer.parseInt(arg));
                break;
            case "geolocation": // a page asks for the location
                web.getWebChromeClient().onGeolocationPermissionsShowPrompt(arg, (origin, allow, retain) ->
                        System.out.println("  geolocation " + origin + " allowed=" + allow + " retain=" + retain));
                break;
            case "back":
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            case "notification": // the user taps a notification
                Config.notifyFlag = true;
                controller.newIntent(new Intent(activity, H5Activity.class));
                break;
            case "click": // cancel or down on the download pop-up
                // A disabled button is not clicked, so the line then does nothing.
                View view = popup().getContentView().findViewById("cancel".equals(arg) ? R.id.cancel : R.id.down);
                if (view.isEnabled()) {
                    view.performClick();
                }
                break;
            case "dialog": // positive or negative button of the dialog shown
                // button1 and button2 are the positive and negative buttons of an AlertDialog.
                ShadowDialog.getLatestDialog().findViewById("positive".equals(arg) ? android.R.id.button1 : android.R.id.button2).performClick();
                break;
            case "permission": // granted, refused, or never (refused and not to be asked again)
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                // granted grants each permission. The rationale flag is set only for refused, so
                // never is a refusal with no rationale, as after never ask again.
                for (String permission : request.requestedPermissions) {
                    if ("granted".equals(arg)) {
                        shadowOf((Application) activity.getApplicationContext()).grantPermissions(permission);
                    }
                    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, "refused".equals(arg));
                }
                Arrays.fill(results, "granted".equals(arg) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
                // A permission request comes back as an activity result under this who-string,
                // which Activity routes to onRequestPermissionsResult.
                ReflectionHelpers.callInstanceMethod(activity, "dispatchActivityResult", // as the system hands it back
                        from(String.class, "@android:requestPermissions:"), from(int.class, request.requestCode),
                        from(int.class, Activity.RESULT_OK), from(Intent.class, data), from(String.class, "permission"));
                break;
            case "allow-installs": // the user allows installs from this app in the settings
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "return": // back from the screen started for this request code
                // The activity always gets RESULT_OK and no data, whatever the started screen did.
                activity.onActivityResult(Integer.parseInt(arg), Activity.RESULT_OK, null);
                break;
            case "installed": // a package is installed on the device
                PackageInfo info = new PackageInfo();
                info.packageName = arg;
                info.signatures = new Signature[]{new Signature("00")};
                // Adds the package to the shadow PackageManager, so installed-package lookups find
                // it from now on.
                shadowOf(activity.getPackageManager()).installPackage(info);
                break;
            case "wait": // until a payment returns and the download leaves LOADING
                // Joins each AliPayThread alive at this moment, for at most 20 s each, so its
                // result has been posted.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread instanceof H5Activity.AliPayThread) {
                        thread.join(20000);
                    }
                }
                // Polls for up to 20 s while the record is LOADING, idling the main looper so
                // download callbacks posted to it run. With no record, download() gives -1 and the
                // loop ends at once.
                for (long end = System.currentTimeMillis() + 20000; download() == Progress.LOADING && System.currentTimeMillis() < end; ) {
                    idle();
                    Thread.sleep(20);
                }
                break;
            default:
                System.out.println("  unknown line: " + line);
        }
        // Runs whatever the step posted to the main looper before the caller reads any state.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String loaded() {
        // The last URL passed to loadUrl, which can differ from the history entry that getUrl
        // reports.
        return shadowOf((android.webkit.WebView) web.getView()).getLastLoadedUrl();
    }

    PopupWindow popup() {
        // The latest pop-up ever shown, possibly already dismissed, or null if none was shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    int download() {
        Progress progress = DownloadManager.getInstance().get(NFC_APK);
        return progress == null ? -1 : progress.status;
    }

    Map<String, ?> prefs(String name) {
        // A sorted copy, so printed prefs come out in key order and the result can't change the
        // stored ones.
        return new TreeMap<>(activity.getSharedPreferences(name, 0).getAll());
    }

    /** Prints what came back: the URL loaded, toasts, dialogs, started activities, the pop-up, the prefs. */
    void report() {
        System.out.println("  url: " + loaded() + " page: " + web.getUrl() + (activity.isFinishing() ? " (finishing)" : ""));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Only the latest toast's text is printed, even if several appeared since the last report.
        if (shownToasts < toasts.size()) {
            shownToasts = toasts.size();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Compared by identity, so a dialog is printed once however many reports follow.
        if (dialog != null && dialog != shownDialog) {
            shownDialog = dialog;
            System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
        // Drains Robolectric's queue of started activities. For each it prints the component
        // class, or the action when there is none, then the data and extras.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + (started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getAction()) + " " + started.getData() + " " + extras(started));
        }
        PopupWindow popup = popup();
        if (popup != null && popup.isShowing()) {
            // The pop-up's layout is expected to hold progress_bar.
            ProgressBar bar = popup.getContentView().findViewById(R.id.progress_bar);
            System.out.println("  pop-up: " + texts(popup.getContentView(), new ArrayList<>())
                    + " progress " + bar.getProgress() + "/" + bar.getMax());
        }
        System.out.println("  final_sp: " + prefs("final_sp") + " mobile_str: " + prefs("mobile_str"));
    }

    /** A page's alert, answered or left unanswered by the app. */
    static class Answer implements JsResult {
        String given;

        public void cancel() {
            given = "cancelled";
        }

        public void confirm() {
            given = "confirmed";
        }
    }

    static Map<String, Object> extras(Intent intent) {
        Map<String, Object> extras = new TreeMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // String arrays, such as the permission names in a result, are turned into
                // readable text; the TreeMap keeps keys sorted.
                extras.put(key, value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
        }
        return extras;
    }

    /**
     * Depth-first in child order, it collects the text of each shown, non-empty TextView. Buttons
     * are TextViews, so their labels come after any text placed before them.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
