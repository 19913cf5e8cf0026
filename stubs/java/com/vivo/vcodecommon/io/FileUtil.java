package com.vivo.vcodecommon.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the shared helper library's FileUtil (outside code, not in this repo).
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Writes the stream into a file of that name in dir (made if missing) and returns the new
     * file's path.
     */
    public static String copyFile(InputStream in, File dir, String fileName) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't make dir " + dir);
        }
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            IoUtil.closeQuietly(out);
        }
        return file.getAbsolutePath();
    }
}
