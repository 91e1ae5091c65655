// Stand-in for the Crashlytics kit (not served here); Fabric's stand-in takes it and reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
