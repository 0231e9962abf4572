/*
 * Reports whether a path names a regular file; a folder or missing path gives false.
 */
package tw.com.ralvotra.utility;

import java.io.File;

public class FileUtility {

    public static boolean isFileExist(String aPath) {
        return new File(aPath).isFile();
    }
}
