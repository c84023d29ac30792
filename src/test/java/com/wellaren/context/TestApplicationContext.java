/*
 * Sets up Fresco for Robolectric around the app's own start: the native library folder is set
 * before ApplicationContext.onCreate runs, and the Fresco set-up made there is replaced
 * afterwards.
 */
package com.wellaren.context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.io.File;

/**
 * Robolectric's stand-in for the app's Application. Robolectric leaves nativeLibraryDir null,
 * which Fresco's SoLoader can't start with, so this points it at an empty folder first; and as
 * Robolectric has none of Fresco's native libraries, images are then
 * loaded through Java alone.
 */
public class TestApplicationContext extends ApplicationContext {
    @Override
    public void onCreate() {
        // mkdirs returns false when the folder already exists, which does no harm here because
        // only the path is used.
        File folder = new File("target/native-libs");
        folder.mkdirs();
        getApplicationInfo().nativeLibraryDir = folder.getAbsolutePath();
        super.onCreate();
        // Fresco has to be shut down before it can be initialised again with another config.
        Fresco.shutDown();
        // BUFFER_MEMORY keeps image data in Java buffers rather than native memory chunks.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
    }
}
