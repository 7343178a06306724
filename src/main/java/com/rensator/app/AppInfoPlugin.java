/*
 * Capacitor plugin that reports the app's own versionName and versionCode to the web layer, always
 * resolving the call.
 */
package com.rensator.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * AppInfo 插件：webview 端调 Capacitor.Plugins.AppInfo.getVersion() 拿 versionName + versionCode。
 */
@CapacitorPlugin(name = "AppInfo")
public class AppInfoPlugin extends Plugin {

    @PluginMethod
    public void getVersion(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // Any lookup failure is caught and answered with an empty name and a code of 0, so the
            // JavaScript promise never rejects.
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
            ret.put("versionName", info.versionName != null ? info.versionName : "");
            // This reads the int versionCode field, not the long version code.
            ret.put("versionCode", info.versionCode);
        } catch (Exception e) {
            ret.put("versionName", "");
            ret.put("versionCode", 0);
        }
        call.resolve(ret);
    }
}
