// Stand-in for Capacitor's runtime (the host program that loads the plugins): see README.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Base of every plugin: its bridge, its events, and its permission and activity requests. */
public class Plugin {

    protected Bridge bridge;

    /** Called once the bridge has registered the plugin. */
    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getContext();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks the user for the alias's permissions; the answer calls callbackName with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionStrings(alias), call, callbackName);
    }

    /** Starts the activity; its result calls callbackName with the call and the result. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, intent, call, callbackName);
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }
}
