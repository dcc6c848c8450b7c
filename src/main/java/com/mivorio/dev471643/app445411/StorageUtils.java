package com.mivorio.dev471643.app445411;

import android.os.Environment;

/** The audio cache lives on external storage. */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
