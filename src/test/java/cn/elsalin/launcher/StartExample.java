/*
 * A runnable demonstration that starts MainActivity as the launcher would, takes the "ElsaLin"
 * interface, and prints what deviceInfo, pojavInfo and launchPojav return, then openExternal with
 * a URL from the system property "url". It prints results to standard output and asserts nothing.
 */
package cn.elsalin.launcher;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the app as the launcher does and calls window.ElsaLin as a page would. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("cn.elsalin.launcher")).setup().get();
        Object elsaLin = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("ElsaLin");
        for (String method : new String[] {"deviceInfo", "pojavInfo", "launchPojav"}) {
            // Finds only the no-argument form of each method.
            var m = elsaLin.getClass().getMethod(method);
            m.setAccessible(true);
            System.out.println(method + "() = " + m.invoke(elsaLin));
        }
        var open = elsaLin.getClass().getMethod("openExternal", String.class);
        open.setAccessible(true);
        // If the property is not set, url is null, and the null case returns false in
        // MainActivityTest.
        String url = System.getProperty("url");
        System.out.println("openExternal(" + url + ") = " + open.invoke(elsaLin, url));
    }
}
