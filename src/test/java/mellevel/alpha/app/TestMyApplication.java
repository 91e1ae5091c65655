package mellevel.alpha.app;

import java.io.File;

/**
 * Robolectric runs this in place of MyApplication. It does the device's part that Robolectric
 * leaves out: ApplicationInfo.nativeLibraryDir, which Fresco's SoLoader reads, is filled.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        File libs = new File(getCacheDir(), "lib");
        libs.mkdirs();
        getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        super.onCreate();
    }
}
