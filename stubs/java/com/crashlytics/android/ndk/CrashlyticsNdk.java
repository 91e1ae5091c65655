// Stand-in for the Crashlytics NDK kit (not served here); Fabric's stand-in takes it and reports nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
