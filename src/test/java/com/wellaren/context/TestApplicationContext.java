package com.wellaren.context;

import java.io.File;

/**
 * Robolectric's stand-in for the app's Application: Robolectric leaves nativeLibraryDir null,
 * which Fresco's SoLoader can't start with, so this points it at an empty folder first.
 */
public class TestApplicationContext extends ApplicationContext {
    @Override
    public void onCreate() {
        File folder = new File("target/native-libs");
        folder.mkdirs();
        getApplicationInfo().nativeLibraryDir = folder.getAbsolutePath();
        super.onCreate();
    }
}
