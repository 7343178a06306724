// Stand-in for Capacitor's runtime (the host program that loads the plugins): see README.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One permission alias and the Android permission strings behind it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
