/*
 * Capacitor plugin that opens this app's store detail page through a market: URI. All work runs on
 * the UI thread, and every outcome resolves the call with an opened flag rather than rejecting it.
 * A missing store app additionally shows a long Toast asking the user to search the store
 * manually.
 */
package com.rensator.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * The package id is hard-coded rather than read from the context, so the store link always
     * targets this id.
     */
    private static final String PACKAGE_NAME = "com.rensator.app";
    private static final String STORE_DETAIL_URL = "market://details?id=" + PACKAGE_NAME;

    /**
     * openStore — 直接打开应用商店（market 协议）。
     *
     * - 始终 resolve。
     * - 启动成功 → {opened: true}
     * - 没装应用商店 → 弹 Toast 提示"前往应用商店搜索 E100LS 更新"，返回 {opened: false, reason: "no_store_app"}
     * - 其他启动失败 → 返回 {opened: false, reason: 异常信息}
     */
    @PluginMethod
    public void openStore(final PluginCall call) {
        // The Intent launch and the Toast must run on the UI thread; the call is resolved from
        // there, after the attempt finishes.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_DETAIL_URL));
                    // FLAG_ACTIVITY_NEW_TASK starts the store as a separate task from the app's
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                    JSObject ok = new JSObject();
                    ok.put("opened", true);
                    call.resolve(ok);
                } catch (ActivityNotFoundException anf) {
                    // 没有应用商店：toast 提示用户自行搜索
                    try {
                        // A failure to show the Toast is swallowed so that the resolve below still
                        // runs.
                        Toast.makeText(getActivity().getApplicationContext(),
                            "未检测到应用商店，请前往应用商店搜索 E100LS 更新",
                            Toast.LENGTH_LONG).show();
                    } catch (Exception ignore) {}
                    JSObject out = new JSObject();
                    out.put("opened", false);
                    out.put("reason", "no_store_app");
                    call.resolve(out);
                } catch (Exception e) {
                    JSObject out = new JSObject();
                    out.put("opened", false);
                    // reason may be null when the exception has no message.
                    out.put("reason", e.getMessage());
                    call.resolve(out);
                }
            }
        });
    }
}
