// Stand-in for Capacitor's runtime (the host program that loads the plugins): see README.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins JS and the plugins: registers them by their @CapacitorPlugin names, delivers JS calls to
 * their @PluginMethods, sends their events to the JS listeners, and routes permission answers and
 * activity results to the named callbacks.
 */
public class Bridge {

    /** A JS listener of plugin events. */
    public interface EventListener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    /** A permission or activity request that waits for its answer. */
    private static final class Pending {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        Pending(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Pending> pending = new LinkedHashMap<>();
    private int nextRequestCode = 1;

    public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + pluginClass.getName(), e);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Delivers a JS call to the plugin's @PluginMethod of that name. */
    public void callPluginMethod(String pluginName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject(pluginName + " plugin is not registered");
            return;
        }
        Method method = find(plugin, call.getMethodName(), PluginMethod.class);
        if (method == null) {
            call.reject(pluginName + "." + call.getMethodName() + " is not implemented");
            return;
        }
        // Runs the plugin method on the caller's thread before returning, unlike Capacitor's
        // Bridge, which posts each plugin call to its own background handler thread.
        invoke(method, plugin, call);
    }

    void notifyListeners(String pluginName, String eventName, JSObject data) {
        for (EventListener listener : listeners) {
            listener.onEvent(pluginName, eventName, data);
        }
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        activity.requestPermissions(permissions, remember(plugin, call, callbackName));
    }

    void startActivityForResult(Plugin plugin, Intent intent, PluginCall call, String callbackName) {
        activity.startActivityForResult(intent, remember(plugin, call, callbackName));
    }

    void onRequestPermissionsResult(int requestCode) {
        Pending request = pending.remove(requestCode);
        if (request == null) return;
        Method callback = find(request.plugin, request.callbackName, PermissionCallback.class);
        invoke(callback, request.plugin, request.call);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending request = pending.remove(requestCode);
        if (request == null) return;
        Method callback = find(request.plugin, request.callbackName, ActivityCallback.class);
        invoke(callback, request.plugin, request.call, new ActivityResult(resultCode, data));
    }

    private int remember(Plugin plugin, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Pending(plugin, call, callbackName));
        return requestCode;
    }

    private static Method find(Plugin plugin, String name, Class<? extends Annotation> marker) {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static void invoke(Method method, Plugin plugin, PluginCall call, Object... more) {
        Object[] args = new Object[more.length + 1];
        args[0] = call;
        System.arraycopy(more, 0, args, 1, more.length);
        try {
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
    }
}
