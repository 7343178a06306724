// Stand-in for androidx.activity's ActivityResult, part of the Capacitor runtime stand-in: see README.
package androidx.activity.result;

import android.content.Intent;

/** The result code and data an activity started for a result answered with. */
public final class ActivityResult {
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
