package com.ixvoro.browser.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Resolves app, download and bookmark-export folders on external storage and lists the exported
 * bookmark files.
 */
public class IOUtils {

    public static final String APPLICATION_FOLDER = "Android/data/com.ixvoro.browser/cache";
    public static final String DOWNLOAD_FOLDER = "BRDownload";
    private static final String BOOKMARKS_EXPORT_FOLDER = "bookmarks-exports";

    /**
     * Returns a `File` for the root of the application's folder or null if SD Card is not
     * available.
     *
     * @return File
     */
    public static File getApplicationFolder() {
        File root = Environment.getExternalStorageDirectory();
        // Storage counts as available only when its root is writable; a read-only or unmounted
        // card yields null rather than a path.
        if (root.canWrite()) {
            File appsFolder = new File(root, APPLICATION_FOLDER);
            // The File is returned whether or not mkdirs succeeded, so callers that need the
            // directory should check exists().
            if (!appsFolder.exists()) {
                appsFolder.mkdirs();
            }
            return appsFolder;
        } else {
            return null;
        }
    }
    
    public static File getDownloadFolder() {
        File root = Environment.getExternalStorageDirectory();
        if (root.canWrite()) {
            File appsFolder = new File(root, DOWNLOAD_FOLDER);
            if (!appsFolder.exists()) {
                appsFolder.mkdir();
            }
            return appsFolder;
        } else {
            return null;
        }
    }

    /**
     * Returns a `File` for the root of the bookmarks export's folder or null if either
     * SD Card is not available or applications' folder is unavailable.
     *
     * @return File
     */
    public static File getBookmarksExportFolder() {
        // A null application folder passes straight through as null.
        File root = IOUtils.getApplicationFolder();
        if (root != null) {
            File exportsFolder = new File(root, BOOKMARKS_EXPORT_FOLDER);
            if (!exportsFolder.exists()) {
                exportsFolder.mkdir();
            }
            return exportsFolder;
        } else {
            return null;
        }
    }

    /**
     * Returns the names of the exported bookmarks files, or an empty
     * list if the folder is inaccessible.
     * @return List with filenames of exported bookmarks
     */
    public static List<String> getExportedBookmarksFileList() {
        List<String> result = new ArrayList<String>();
        File exportsFolder = IOUtils.getBookmarksExportFolder();
        if (exportsFolder != null) {
            FileFilter fileFilter = new FileFilter() {
                public boolean accept(File file) {
                    // Only regular files whose path ends in ".xml" are kept; the match is
                    // case-sensitive, and directories are skipped.
                    if ((file.isFile() &&
                            file.getPath().endsWith(".xml"))) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            File[] fileList = exportsFolder.listFiles(fileFilter);
            // listFiles returns null when the folder cannot be read, which leaves the list empty.
            if (fileList != null) {
                for (File f : fileList) {
                    result.add(f.getName());
                }
            }
        }
        //Sort filelist in reverse order by filename.
        Collections.sort(result, new Comparator<String>() {
            // The parameters are declared in swapped order, so this sorts descending: "b.xml"
            // comes before "a.xml".
            public int compare(String s2, String s1) {
                return s1.compareTo(s2);
            }
        });
        return result;
    }
}
