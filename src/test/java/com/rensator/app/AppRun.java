package com.rensator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ChatServer;
import standin.DocumentsProvider;
import standin.DownloadsProvider;
import standin.PayBackend;

/**
 * The start: runs MainActivity as the OS would and plays the web page's part from a file of calls
 * (-Dcalls=FILE), one a line, printing each answer and each event:
 * <pre>
 *   Plugin.method {json}   a JS call
 *   wait MS                lets MS milliseconds of device time pass
 *   grant PERMISSION       the user allows the permission dialog that is open
 *   pick URI | cancel      the user picks URI in, or backs out of, the system picker that is open
 * </pre>
 * Its host part (start, call, waitMs, grant, pick, cancel) is what the tests run the app through.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /** How long every media source lasts for the stand-in decoder. */
    public static final int MEDIA_MS = 2000;
    private static final long ANSWER_BOUND_MS = 20000;
    private static final long STEP_MS = 10;

    /** What a call resolved (data) or the message it rejected with (error). */
    public static final class Answer {
        public volatile JSObject data;
        public volatile String error;
        volatile boolean done;
    }

    private static ChatServer chat;
    private static PayBackend payBackend;

    /** Every event the plugins sent, as "Plugin.event {json}". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public MainActivity activity;
    public ActivityController<MainActivity> controller;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private boolean print;
    private int startId;

    /** The stand-in chat server, which the AI settings point at. */
    public static synchronized ChatServer chat() throws Exception {
        if (chat == null) {
            chat = new ChatServer();
            System.setProperty("ai.sensenova.url", chat.url());
            System.setProperty("ai.agnes.url", chat.url());
        }
        return chat;
    }

    /** The stand-in pay backend, which the pay setting points at. */
    public static synchronized PayBackend payBackend() throws Exception {
        if (payBackend == null) {
            payBackend = new PayBackend();
            System.setProperty("pay.api.base", payBackend.base());
        }
        return payBackend;
    }

    /** Gives the OS's parts, then builds MainActivity through create, start and resume. */
    public static AppRun start() throws Exception {
        chat();
        payBackend();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter pickFile = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        pickFile.addCategory(Intent.CATEGORY_OPENABLE);
        pickFile.addDataType("*/*");
        systemActivity("com.android.documentsui", "PickActivity", pickFile);
        systemActivity("com.android.documentsui", "PickActivity", new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE));
        systemActivity(RuntimeEnvironment.getApplication().getPackageManager().getPermissionControllerPackageName(),
                "GrantPermissionsActivity", new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS));
        Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));

        AppRun host = new AppRun();
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.controller.get();
        host.activity.getBridge().addEventListener((plugin, event, data) ->
                host.report(plugin + "." + event + " " + data, host.events));
        return host;
    }

    /** An activity of the OS's own apps that answers the filter's intents. */
    private static void systemActivity(String pkg, String name, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + "." + name);
        packages.addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Sends a JS call and waits, bounded, for its answer while the device runs. */
    public Answer call(String plugin, String method, String json) throws Exception {
        Answer answer = new Answer();
        String name = plugin + "." + method;
        PluginCall call = new PluginCall(method, json.isEmpty() ? new JSObject() : new JSObject(json),
                (c, data, error) -> {
                    synchronized (answer) {
                        if (answer.done) return;
                        answer.data = data;
                        answer.error = error;
                        answer.done = true;
                    }
                    report(name + (error == null ? " -> " + data : " rejected: " + error), null);
                });
        activity.getBridge().callPluginMethod(plugin, call);
        long end = System.currentTimeMillis() + ANSWER_BOUND_MS;
        // A dialog or picker that opened waits for the user, so the call answers later.
        while (!answer.done && shadowOf(activity).peekNextStartedActivityForResult() == null
                && System.currentTimeMillis() < end) {
            settle();
            if (!answer.done) Thread.sleep(2);
        }
        if (!answer.done) report(name + " has not answered yet", null);
        return answer;
    }

    /** Lets ms milliseconds of device time pass. */
    public void waitMs(long ms) {
        for (long passed = 0; passed < ms; passed += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - passed)));
            settle();
        }
    }

    /** The user allows the permission dialog that is open. */
    public void grant(String permission) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
        String[] asked = dialog == null ? null
                : dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (asked == null || !List.of(asked).contains(permission)) {
            report("no dialog asks for " + permission, null);
            return;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        int[] results = new int[asked.length];
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(asked[i]);
        activity.onRequestPermissionsResult(dialog.requestCode, asked, results);
        settle();
    }

    /** The user picks uri in the system picker that is open. */
    public void pick(String uri) {
        answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.parse(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /** The user backs out of the system picker that is open. */
    public void cancel() {
        answerPicker(Activity.RESULT_CANCELED, null);
    }

    private void answerPicker(int resultCode, Intent data) {
        ShadowActivity.IntentForResult open = shadowOf(activity).peekNextStartedActivityForResult();
        if (open == null || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(open.intent.getAction())) {
            report("no picker is open", null);
            return;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(open.intent, resultCode, data);
        settle();
    }

    /** Runs what is due on every looper, and starts and stops services as the OS would. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report(String line, List<String> into) {
        if (into != null) into.add(line);
        if (print) System.out.println(line);
    }

    /** Runs the calls file named by -Dcalls. */
    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        if (file == null) throw new IllegalArgumentException("give the calls file: -Dcalls=FILE");
        AppRun host = start();
        host.print = true;
        for (String raw : Files.readAllLines(Paths.get(file))) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1].trim() : "";
            switch (parts[0]) {
                case "wait": host.waitMs(Long.parseLong(arg)); break;
                case "grant": host.grant(arg); break;
                case "pick": host.pick(arg); break;
                case "cancel": host.cancel(); break;
                default:
                    int dot = parts[0].indexOf('.');
                    host.call(parts[0].substring(0, dot), parts[0].substring(dot + 1), arg);
            }
        }
    }
}
