// Stand-in for the Huawei micro-kernel utilities (not served by any registry): plain file work.
package com.huawei.deviceCloud.microKernel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    public static void copyFile(InputStream in, String dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /** "a/b.plugin" with "jar" gives "a/b.jar"; a name without an extension gets one. */
    public static String changeExtensionName(String path, String ext) {
        int dot = path.lastIndexOf('.');
        if (dot <= path.lastIndexOf(File.separatorChar)) {
            return path + "." + ext;
        }
        return path.substring(0, dot + 1) + ext;
    }

    public static boolean checkFileExist(String path) {
        return new File(path).exists();
    }
}
