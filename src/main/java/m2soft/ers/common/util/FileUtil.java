/*
 * Static helpers for file and directory work on string paths, built on java.io.File and
 * java.nio.file.Files.
 */
package m2soft.ers.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    // Deletes the directory with everything in it.
    public static void deleteDirectory(String dir) {
        // listFiles gives null when dir is not a directory or cannot be read; then only the final
        // delete runs, so a plain file path is deleted too.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i].getPath());
                } else {
                    // Delete results are ignored, so a file that cannot be removed stays, and the
                    // parent delete then fails silently.
                    files[i].delete();
                }
            }
        }
        new File(dir).delete();
    }

    public static String loadString(String path, String charset) throws IOException {
        // The whole file is read into memory; an unknown charset name throws
        // UnsupportedEncodingException.
        return new String(Files.readAllBytes(new File(path).toPath()), charset);
    }

    // Makes the directory when missing; true when it is a directory then.
    public static boolean checkAndMakeDir(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            // mkdirs may fail; the isDirectory check below reports that, and it also gives false
            // when a plain file already holds the path.
            file.mkdirs();
        }
        return file.isDirectory();
    }

    public static String getParent(String path) {
        return new File(path).getParent();
    }

    // Saves what the URL (http:, file:, ...) opens to the path.
    public static void downloadFile(String url, String path) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }

    public static void copyFile(String from, String to) throws IOException {
        Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void saveBytes(File file, byte[] bytes, boolean append) throws IOException {
        // With append false, an existing file is truncated first.
        FileOutputStream out = new FileOutputStream(file, append);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    public static boolean delete(String path) {
        // Gives false when the path is missing or is a directory that is not empty.
        return new File(path).delete();
    }
}
