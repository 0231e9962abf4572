/*
 * Gives the app's private files folder as a path string onto which unit file names are built.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Context;

import java.io.File;

public class StorageHelper {

    /**
     * The folder that holds the downloaded unit videos, ending in a separator so that a file
     * name can be appended.
     */
    public static String getAppStoragePath(Context context) {
        // The added separator lets callers write path + "unit.mp4" with no join step.
        return context.getFilesDir().getPath() + File.separator;
    }
}
