/*
 * Stand-in for the support library's android.support.multidex.MultiDexApplication (not served by a
 * registry). The host runs one dex, so there is nothing to install and it is a plain Application.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
