/*
 * Robolectric tests that start MainActivity from the package's own launch intent, take the
 * JavaScript interface registered as "ElsaLin" on the bridge WebView, and call its methods by
 * reflection as a page would. Before each test, start() sets the activity, interface and shadow
 * package manager fields. install() adds fake packages, with or without a launcher activity, so
 * the pojavInfo and launchPojav results can be checked as packages appear. Activities the
 * interface starts are read back from the shadow activity's queue.
 */
package cn.elsalin.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private Object elsaLin;
    private ShadowPackageManager packages;

    /** Starts the app as the launcher does and takes window.ElsaLin as a page sees it. */
    @Before
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.elsalin.launcher");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        elsaLin = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("ElsaLin");
        packages = shadowOf(activity.getPackageManager());
    }

    private Object call(String method, Object... args) throws Exception {
        // Only public methods are found, and only with no parameters or exactly one String, so
        // every method called through here must have one of those two shapes; a String variable
        // holding null still gives an args length of 1 and selects the String overload.
        var m = elsaLin.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        // Lets invoke succeed even if the interface's class is not accessible from this package.
        m.setAccessible(true);
        return m.invoke(elsaLin, args);
    }

    private JSONObject json(String method) throws Exception {
        // The result is cast to String and parsed, so the method called must return JSON object
        // text.
        return new JSONObject((String) call(method));
    }

    private void install(String pkg, String version, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        packages.installPackage(info);
        if (launcher) {
            // The class name pkg + ".Main" is what the launchPojav test later expects the started
            // intent to name.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            packages.addActivityIfNotPresent(main);
            // The MAIN plus LAUNCHER filter makes the activity resolvable as a launcher entry;
            // without it launchPojav reports "no_launcher" even though the package is installed.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void startShowsTheBridgeWebViewWithElsaLin() {
        // Proves the activity was started with the same intent the home screen would send.
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        WebView webView = activity.getBridge().getWebView();
        // The bridge WebView must be the first child of the content frame, that is, the view set
        // as content.
        assertSame(webView, activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(elsaLin);
    }

    @Test
    public void deviceInfo() throws Exception {
        JSONObject info = json("deviceInfo");
        assertEquals("Android", info.getString("platform"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.getString("model"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(Build.VERSION.RELEASE, info.getString("android"));
        assertEquals(35, info.getInt("sdk"));
        assertTrue(info.getBoolean("isNative"));
        assertEquals("1.0", info.getString("appVersion"));
    }

    @Test
    public void pojavInfo() throws Exception {
        // Compared as raw text, so the key order and the absence of package and version fields
        // both matter when nothing is installed.
        assertEquals("{\"installed\":false,\"known\":true}", call("pojavInfo"));
        install("com.example.PojavMod", "0.1", false);
        assertEquals("com.example.PojavMod", json("pojavInfo").getString("package"));
        // With three candidates installed, the test expects net.kdt.pojavlaunch.debug to be chosen
        // over org.pojavlauncher and com.example.PojavMod, so the choice is not simply the first
        // one installed.
        install("org.pojavlauncher", "2", false);
        install("net.kdt.pojavlaunch.debug", "3", false);
        JSONObject info = json("pojavInfo");
        assertTrue(info.getBoolean("installed"));
        assertEquals("net.kdt.pojavlaunch.debug", info.getString("package"));
        assertEquals("3", info.getString("version"));
    }

    @Test
    public void launchPojavStartsTheFoundLauncherActivityInANewTask() throws Exception {
        assertEquals("missing", json("launchPojav").getString("code"));
        install("net.kdt.pojavlaunch", "1", false);
        assertEquals("no_launcher", json("launchPojav").getString("code"));
        // A failed launch must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Installing the same package again, now with launch=true, adds the Main activity and its
        // launcher filter.
        install("net.kdt.pojavlaunch", "1", true);
        JSONObject result = json("launchPojav");
        assertTrue(result.getBoolean("ok"));
        assertEquals("net.kdt.pojavlaunch", result.getString("package"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.kdt.pojavlaunch.Main", started.getComponent().getClassName());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void openExternalSendsOnlyHttpAndHttpsOutInANewTask() throws Exception {
        // A file scheme, a blank string and null are each rejected with false, and none of them
        // start an activity.
        for (String url : new String[] {"file:///sdcard/a", "  ", null}) {
            assertEquals(false, call("openExternal", url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String url : new String[] {" HTTP://example.com/a ", "HtTpS://example.com"}) {
            assertEquals(true, call("openExternal", url));
            // Each call takes one intent off the queue, so every pass checks the intent its own
            // call started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url.trim(), started.getDataString());
            assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
}
