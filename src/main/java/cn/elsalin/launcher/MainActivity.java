/*
 * Hosts a Capacitor web page in an Android activity and attaches a JavaScript object named ElsaLin
 * to its WebView. Through it the page can read device and app version data, check whether a Pojav
 * launcher package is installed, start that package, or open http/https links outside the app.
 * pojavInfo and launchPojav both resolve the package through findPojavPackage, so they agree on
 * which install is used. Bridge calls report failures in their JSON or boolean result instead of
 * throwing, and activity starts are posted to the UI thread.
 */
package cn.elsalin.launcher;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * ElsaLin 原生 Android 壳（WebView 模式）。
 * 由 Capacitor 加载页面，并通过 ElsaLin 接口暴露设备信息与 Pojav 启动。
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass creates the bridge and its WebView, so the interface can only be attached
        // after this call returns.
        super.onCreate(savedInstanceState);
        getBridge().getWebView().addJavascriptInterface(new ElsaLinBridge(), "ElsaLin");
    }

    /**
     * Pages call these methods as window.ElsaLin on a WebView background thread, not the UI
     * thread. Each one returns a JSON string or a boolean.
     */
    private class ElsaLinBridge {
        @JavascriptInterface
        public String deviceInfo() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("platform", "Android");
                // model joins the two build fields with a space, e.g. manufacturer "Acme" and
                // model "A1" give "Acme A1".
                obj.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                obj.put("manufacturer", Build.MANUFACTURER);
                obj.put("android", Build.VERSION.RELEASE);
                obj.put("sdk", Build.VERSION.SDK_INT);
                obj.put("isNative", true);
                // The version lookup has its own catch, so the device fields already put still
                // reach the page, with appVersion falling back to "1.0.0".
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    obj.put("appVersion", pi.versionName != null ? pi.versionName : "1.0.0");
                } catch (Exception ignored) {
                    obj.put("appVersion", "1.0.0");
                }
                return obj.toString();
            } catch (Exception e) {
                // If building the JSON fails, this fixed string carries only platform, model and
                // isNative, with no sdk or version.
                return "{\"platform\":\"Android\",\"model\":\"Android\",\"isNative\":true}";
            }
        }

        @JavascriptInterface
        public String pojavInfo() {
            JSONObject obj = new JSONObject();
            try {
                String pkg = findPojavPackage();
                // known is set only when no package is found. When one is found, the result has
                // installed, package and version, and version is an empty string if it can't be
                // read.
                if (pkg == null) {
                    obj.put("installed", false);
                    obj.put("known", true);
                } else {
                    obj.put("installed", true);
                    obj.put("package", pkg);
                    try {
                        PackageInfo pi = getPackageManager().getPackageInfo(pkg, 0);
                        obj.put("version", pi.versionName != null ? pi.versionName : "");
                    } catch (Exception ignored) {
                        obj.put("version", "");
                    }
                }
            } catch (Exception e) {
                // An unexpected failure still reports not installed and adds the exception message
                // as error. The nested catch keeps this method from throwing.
                try { obj.put("installed", false); obj.put("known", true); obj.put("error", e.getMessage()); } catch (Exception ignored) {}
            }
            return obj.toString();
        }

        @JavascriptInterface
        public String launchPojav() {
            JSONObject obj = new JSONObject();
            try {
                String pkg = findPojavPackage();
                // The page can tell failures apart by code: missing when no package matches,
                // no_launcher when the package has no launch activity, and error for other
                // exceptions.
                if (pkg == null) {
                    obj.put("ok", false);
                    obj.put("code", "missing");
                    obj.put("message", "未安装 PojavLauncher");
                    return obj.toString();
                }
                final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (launchIntent == null) {
                    obj.put("ok", false);
                    obj.put("code", "no_launcher");
                    obj.put("message", "找不到 PojavLauncher 的启动 Activity");
                    return obj.toString();
                }
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 必须在主线程启动
                runOnUiThread(() -> {
                    try { startActivity(launchIntent); } catch (Exception ignored) {}
                });
                // ok becomes true once the start is queued. A failure inside the posted runnable
                // is swallowed, so ok does not confirm that the activity opened.
                obj.put("ok", true);
                obj.put("package", pkg);
            } catch (Exception e) {
                try {
                    obj.put("ok", false);
                    obj.put("code", "error");
                    obj.put("message", e.getMessage() != null ? e.getMessage() : "启动失败");
                } catch (Exception ignored) {}
            }
            return obj.toString();
        }

        @JavascriptInterface
        public boolean openExternal(String url) {
            if (url == null) return false;
            try {
                url = url.trim();
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (scheme == null) return false;
                // Only http and https, in any letter case, go to an external viewer. A true result
                // means the intent was posted, not that a handler existed.
                if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    runOnUiThread(() -> {
                        try { startActivity(intent); } catch (Exception ignored) {}
                    });
                    return true;
                }
                return false;
            } catch (Exception ignored) {
                return false;
            }
        }

        private String findPojavPackage() {
            PackageManager pm = getPackageManager();
            // Exact names are checked in this order and the first installed one wins.
            // NameNotFoundException means that candidate is absent.
            String[] candidates = new String[] {
                "net.kdt.pojavlaunch",
                "net.kdt.pojavlaunch.debug",
                "net.kdt.pojavlaunch.dev",
                "org.pojavlauncher"
            };
            for (String c : candidates) {
                try {
                    pm.getPackageInfo(c, 0);
                    return c;
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
            // 兜底：扫描所有包，按名字包含关键词
            try {
                // Fallback: returns the first installed app whose lowercased package name contains
                // "pojav", in the order getInstalledApplications lists them.
                for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                    if (ai.packageName.toLowerCase().contains("pojav")) return ai.packageName;
                }
            } catch (Exception ignored) {}
            // null means nothing matched. Callers report it as installed false or code missing.
            return null;
        }
    }
}
