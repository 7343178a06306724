/*
 * Offers a Capacitor "Payment" method that either shows a demo confirmation dialog or runs a real
 * Alipay payment, chosen by the constant DEMO_MODE flag. pay reads provider, tierId, amount and
 * title, then passes them to payDemo or payReal. The real path runs on a background thread:
 * createOrderHttp gets an order string from the backend, PayTask opens the Alipay checkout, and on
 * success confirmHttp reports the out_trade_no parsed from that string. Every outcome, success or
 * failure, goes through resolveJson, which posts the resolve to the main thread with success, demo
 * and an optional error.
 */
package com.rensator.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付插件（alipay / wechat）。
 *
 * <p>真实支付：向后端下单拿到 orderStr，再用 {@code com.alipay.sdk.app.PayTask} 拉起支付宝，
 * 成功后通知后端确认。目前仅支持支付宝。
 *
 * <p>演示模式（{@link #DEMO_MODE} 为 {@code true} 时）：只弹一个演示确认框，
 * 用户点"确认支付"即解析成功。
 */
@CapacitorPlugin(name = "Payment")
public class PaymentPlugin extends Plugin {
    private static final String TAG = "PaymentPlugin";

    /**
     * Because this is a constant, a build can reach only one of payDemo or payReal. It is also
     * returned to JavaScript as "demo" in every result.
     */
    private static final boolean DEMO_MODE = false;
    /**
     * Read once when the class loads, from the JVM system property pay.api.base, with the built-in
     * default as fallback. Both endpoints append their path to it.
     */
    private static final String API_BASE = System.getProperty("pay.api.base", "https://pay-gateway.example");

    @PluginMethod
    public void pay(PluginCall call) {
        // The defaults are provider alipay, an empty tierId and amount 0.0. Amount and title
        // appear only in the demo dialog; the backend receives only tierId.
        String method = call.getString("provider", "alipay"); // alipay / wechat
        String tierId = call.getString("tierId", "");
        double amount = call.getDouble("amount", 0.0);
        String title = call.getString("title", "免广告会员");

        if (DEMO_MODE) {
            payDemo(call, method, tierId, amount, title);
            return;
        }
        payReal(call, method, tierId, amount, title);
    }

    /**
     * 演示模式：弹一个 AlertDialog 当"支付宝收银台"或"微信收银台"。
     * 用户点"确认支付"返回 success=true，模拟支付成功。
     */
    private void payDemo(final PluginCall call, final String method, final String tierId, final double amount, final String title) {
        // Keep-alive holds the call open after this method returns, because the result arrives
        // later from a dialog button.
        call.setKeepAlive(true);
        final Activity activity = getActivity();
        if (activity == null) {
            resolveJson(call, false, "activity 为空");
            return;
        }
        // Any provider other than "wechat" gets the Alipay label.
        final String providerLabel = "wechat".equals(method) ? "微信" : "支付宝";
        // Dialogs must be built on the UI thread, so building the dialog is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle("演示支付 · " + providerLabel);
                    // The amount is shown with two decimals, so 12.5 appears as ¥12.50, followed
                    // by the title on the next line.
                    b.setMessage("¥" + String.format("%.2f", amount) + "\n" + title
                        + "\n（演示模式：不会产生真实扣款）");
                    b.setPositiveButton("确认支付", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            resolveJson(call, true, null);
                        }
                    });
                    b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            resolveJson(call, false, "用户取消");
                        }
                    });
                    // The dialog cannot be cancelled, so back or outside taps cannot dismiss it
                    // without resolving the call; one of the two buttons must be pressed.
                    b.setCancelable(false);
                    b.show();
                } catch (Exception e) {
                    // If building or showing the dialog throws, the call resolves as failed
                    // instead of staying pending.
                    resolveJson(call, false, "演示收银台异常:" + e.getMessage());
                }
            }
        });
    }

    /**
     * 真实支付分支：后台线程下单，PayTask 拉起支付宝，resultStatus 为 9000 时通知后端确认。
     */
    private void payReal(final PluginCall call, final String method, final String tierId, final double amount, final String title) {
        call.setKeepAlive(true);
        // This check runs before the activity check, so a "wechat" request fails at once with the
        // Alipay-only message.
        if (!"alipay".equals(method)) {
            resolveJson(call, false, "当前仅支持支付宝支付");
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            resolveJson(call, false, "activity 为空");
            return;
        }

        // The network calls and PayTask.payV2 block, so the whole flow runs on a new thread.
        // resolveJson moves each result back to the main thread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                // alipay
                String orderStr = createOrderHttp(tierId);
                // createOrderHttp returns null for any HTTP, business or parsing failure, so all
                // of those end in this one message.
                if (orderStr == null || orderStr.isEmpty()) {
                    resolveJson(call, false, "下单失败：无法连接后端或档位无效");
                    return;
                }
                PayTask task = new PayTask(activity);
                // Blocks until the Alipay checkout returns. The true argument asks the SDK to show
                // its loading indicator. The returned map carries resultStatus and memo.
                Map<String, String> result = task.payV2(orderStr, true);
                // Only resultStatus "9000" counts as success. Any other status, or a null map,
                // goes to the failure branch.
                if (result != null && "9000".equals(result.get("resultStatus"))) {
                    // 通知后端确认
                    String outTradeNo = parseOutTradeNo(orderStr);
                    // confirmHttp swallows its own errors, so the call still resolves as success
                    // when the confirmation does not reach the backend.
                    confirmHttp(tierId, outTradeNo);
                    resolveJson(call, true, null);
                } else {
                    // The failure message reads as "支付宝返回 " plus the status, then "：" and the
                    // memo; that last part is dropped when memo is null or empty.
                    String status = (result != null) ? result.get("resultStatus") : "";
                    String memo = (result != null) ? result.get("memo") : "";
                    resolveJson(call, false, "支付宝返回 " + status + (memo != null && !memo.isEmpty() ? "：" + memo : ""));
                }
            } catch (Exception e) {
                Log.e(TAG, "payReal 异常", e);
                resolveJson(call, false, "支付异常：" + e.getMessage());
            }
        }}).start();
    }

    /** POST /alipay/createOrder  Body: {"tierId":"...", "userId":""} */
    private String createOrderHttp(String tierId) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_BASE + "/alipay/createOrder");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("tierId", tierId);
            bodyJson.put("userId", "");
            String body = bodyJson.toString();
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("utf-8"));
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            // The error stream is used for non-2xx codes so the body can still be logged;
            // readStream turns a null stream into "".
            String resp = readStream(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            // Only an exact 200 goes on to parsing.
            if (code != 200) {
                Log.w(TAG, "createOrder HTTP " + code + " " + resp);
                return null;
            }
            JSONObject json = new JSONObject(resp);
            // In the backend reply, a missing "code" counts as -1 and fails. Only code 0 is
            // accepted, and then orderStr is returned, or null if it is absent.
            if (json.optInt("code", -1) != 0) {
                Log.w(TAG, "createOrder biz fail " + resp);
                return null;
            }
            return json.optString("orderStr", null);
        } catch (Exception e) {
            Log.e(TAG, "createOrderHttp 异常", e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** POST /alipay/confirm  Body: {"tierId":"", "outTradeNo":"", "userId":""} */
    private void confirmHttp(String tierId, String outTradeNo) {
        // With no out_trade_no there is nothing to confirm, so no request is sent.
        if (outTradeNo == null || outTradeNo.isEmpty()) return;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_BASE + "/alipay/confirm");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("tierId", tierId);
            bodyJson.put("outTradeNo", outTradeNo);
            bodyJson.put("userId", "");
            String body = bodyJson.toString();
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("utf-8"));
            os.flush();
            os.close();
            // Asking for the response code is what sends the request and waits for the reply. The
            // body is never read.
            conn.getResponseCode();
            // 不消费 stream，简单发出去就行
        } catch (Exception e) {
            Log.w(TAG, "confirmHttp 忽略异常", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Scans the &-separated order string for an out_trade_no= segment and returns the text after
     * '=' exactly as written, or "" if there is none. For example,
     * "app_id=1&out_trade_no=T42&sign=x" gives "T42".
     */
    private String parseOutTradeNo(String orderStr) {
        if (orderStr == null) return "";
        for (String seg : orderStr.split("&")) {
            if (seg.startsWith("out_trade_no=")) return seg.substring("out_trade_no=".length());
        }
        return "";
    }

    private String readStream(InputStream is) throws Exception {
        if (is == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    /**
     * Builds {success, demo, error}, leaving error out when it is null, and resolves on the main
     * thread. It may be called from any thread, including the payReal worker.
     */
    private void resolveJson(final PluginCall call, boolean success, String error) {
        final JSObject result = new JSObject();
        result.put("success", success);
        result.put("demo", DEMO_MODE);
        if (error != null) result.put("error", error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                call.resolve(result);
            }
        });
    }
}
