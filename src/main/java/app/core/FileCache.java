/*
 * Keeps a private on-device cache directory and the files in it, covering where it lives, creating
 * it, and writing, reading, renaming, compressing and deleting files there. Most methods build
 * paths through getCacheDir, which works out the directory on its first call and stores it in the
 * static cacheDir field. Writes go through writeToFile, which creates the directory when needed.
 * Listing goes through listFiles and collectFiles, whose results drive the bulk rename and delete
 * helpers. Android assets and drawables can also be copied into the cache.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;

public class FileCache {
    /**
     * Null until the first getCacheDir call, then reused by every later call; it is public, so
     * outside code can replace or reset it.
     */
    public static File cacheDir;
    /**
     * Reused by getSizedBuffer and replaced only when the configured maximum size changes.
     */
    public static byte[] sizedBuffer;
    /**
     * Allocated as 8192 bytes on the first successful open in compressFile and shared by every
     * later call.
     */
    public static byte[] copyBuffer;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static File getCacheDir() {
        if (cacheDir == null) {
            File baseDir;
            // From API 21 the no-backup files directory is used, which Android leaves out of
            // automatic backups; older devices fall back to the ordinary files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                baseDir = ContextProvider.getApplication().getNoBackupFilesDir();
            } else {
                baseDir = ContextProvider.getApplication().getFilesDir();
            }
            cacheDir = new File(String.format(CaptureFrame.unscramble(""), baseDir, File.separator, ""));
        }
        return cacheDir;
    }

    public static final String excludedDirName = String.format(CaptureFrame.unscramble(""), StorageDirs.EXCLUDED);
    public static final String logFileName = String.format(TapDetector.decodeString(""), "log");

    public static File getFile(String fileName) {
        return new File(getCacheDir(), fileName);
    }

    public static File getSubFile(String subDir, String fileName) {
        // The subdirectory is created on demand, and the result of mkdirs is not checked.
        File dirFile = new File(String.format(TapDetector.decodeString(""), getCacheDir(), File.separator, subDir));
        if (!dirFile.exists())
            dirFile.mkdirs();
        return new File(dirFile, fileName);
    }

    /**
     * Synchronized so two callers cannot both swap the shared array at once. If the setting is
     * 4096 and the array holds 4096 bytes, the same array comes back; if the setting changes to
     * 8192, a new empty array replaces it. The long setting is cast to int.
     */
    public static synchronized byte[] getSizedBuffer() {
        int len = (int) AppSettings.getInstance().getMaxBytes();
        if (sizedBuffer == null || sizedBuffer.length != len) {
            sizedBuffer = new byte[len];
        }
        return sizedBuffer;
    }

    public static void ensureCacheDir() throws IOException {
        File f = getCacheDir();
        // mkdirs returns false both when the directory already exists and when creating it fails,
        // so the check below tells the two apart.
        boolean created = f.mkdirs();

        if (created)
            AppseeLogger.logFormatted(1, TapDetector.decodeString(""), "");

        // An existing directory is accepted; a missing path, or a path that is an ordinary file,
        // raises IOException.
        if (!created && (!f.exists() || !f.isDirectory())) {
            throw new IOException(CaptureFrame.unscramble(""));
        }
    }

    public static void saveBytes(String fileName, byte[] data) throws IOException {
        writeToFile(getFile(fileName), data, false);
    }

    /**
     * The content is written to a temporary file first, and the final name appears only through
     * the rename after the whole write has finished.
     */
    public static void saveAtomically(String data, String extension, boolean overwrite) throws IOException {
        String finalFile = String.format(TapDetector.decodeString(""), extension, overwrite ? "" : "");
        File finalFileObj = getFile(finalFile);
        File tempFileObj = getFile(String.format(CaptureFrame.unscramble(""), finalFile));

        // With overwrite false, an existing final file is left as it is and nothing is written.
        if (!overwrite && finalFileObj.exists()) {
            ErrorLog.logMessage(TapDetector.decodeString(""));
            return;
        }
        AppseeLogger.logFormatted(overwrite ? 0 : 1, CaptureFrame.unscramble(""), tempFileObj.getAbsolutePath());
        // writeToFile returns without writing when the bytes are empty, so an empty string creates
        // no temporary file and the rename has nothing to move.
        writeToFile(tempFileObj, TextUtils2.toBytes(data), false);
        tempFileObj.renameTo(finalFileObj);
    }

    /**
     * Opens a new stream on every call and returns the byte count from read: at most
     * buffer.length, or -1 when nothing is left after the offset.
     */
    public static int readAt(File f, long offset, byte[] buffer) throws IOException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            is.skip(offset);
            return is.read(buffer);
        } finally {
            if (is != null)
                try { is.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Finds cache files ending in either of two suffixes and rewrites a marker inside each name,
     * keeping every file in its own directory.
     */
    public static void cleanupRenamed() {
        List<File> renamedFiles = listFiles(new FilenameFilter() {
            public boolean accept(File f, String n) {
                return n.endsWith(ObfuscatedStrings.decodeString("")) || n.endsWith(ErrorLog.getSuffix(""));
            }
        });
        if (renamedFiles == null) return;
        String replacement = String.format(CaptureFrame.unscramble(""), "");
        for (File file : renamedFiles) {
            String restored = file.getName().replace(TapDetector.decodeString(""), replacement);
            file.renameTo(new File(file.getParentFile(), restored));
        }
    }

    /**
     * Matches only names where the prefix is followed directly by a dot. With prefix "s1",
     * "s1.json" matches, but "s1" and "s10.json" do not. Each match keeps its extension under the
     * new base name.
     */
    public static void renameByPrefix(final String prefix, final String newName) {
        List<File> files = listFiles(new FilenameFilter() {
            public boolean accept(File f, String n) {
                return n.startsWith(prefix)
                        && n.length() > prefix.length()
                        && n.charAt(prefix.length()) == '.';
            }
        });
        if (files == null) return;

        for (File file : files) {
            String ext = TextUtils2.suffixLower(file.getName(), true);
            String renamed = String.format(CaptureFrame.unscramble(""), newName, ext);
            file.renameTo(new File(file.getParentFile(), renamed));
        }
    }

    /**
     * Removes only the base variants (all is false), then drops the entry from SessionStorage; a
     * JSON failure there is logged and not thrown.
     */
    public static void clearEntry(String name) {
        deleteVariants(name, false);
        try {
            SessionStorage.clearEntry(name);
        } catch (JSONException e) {
            ErrorLog.logException(e, TapDetector.decodeString(""), name);
        }
    }

    /**
     * Deletes every file the prefix filter accepts, apart from those collectFiles skips.
     */
    public static void clearAll() {
        deleteFiltered(new FilenameFilter() {
            public boolean accept(File f, String n) {
                return n.startsWith("");
            }
        });
    }

    /**
     * Joins the parts with a separator into one file name inside the cache directory.
     */
    public static void deleteNamed(String... parts) {
        deleteContent(getFile(TextUtils2.joinArray(parts, CaptureFrame.unscramble(""))));
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries. A null
     * or missing file is ignored.
     */
    public static void deleteContent(File file) {
        if (file == null || !file.exists()) return;
        if (file.isDirectory()) {
            for (String subFile : file.list()) {
                deleteContent(new File(file, subFile));
            }
        }
        file.delete();
    }

    /**
     * With all false, three base variants are removed; all=true also removes png, ico and two
     * compressed zip variants.
     */
    public static void deleteVariants(String name, boolean all) {
        deleteNamed(name, "");
        deleteNamed(name, "");
        deleteNamed(name, "");

        if (all) {
            deleteNamed(name, "");
            deleteNamed(name, "");
            deleteNamed(name, "png");
            deleteNamed(name, "ico");
            deleteNamed(name, "", "zip");
            deleteNamed(name, "", "zip");
        }
    }

    public static byte[] drawableToPng(Drawable drawable) {
        Bitmap bitmap = ViewUtils.drawableToBitmap(drawable);
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } finally {
            if (baos != null)
                try { baos.close(); } catch (IOException ignored) {}
        }
    }

    public static void appendLog(String message) {
        try {
            File logFile = getFile(logFileName);
            // Appending stops once the log reaches 1048576 bytes (1 MiB). A file of 1048575 bytes
            // still takes one more line, so it can end slightly over the limit.
            if (!logFile.exists() || logFile.length() < 1048576) {
                // Locale.US keeps number formatting the same whatever the device locale.
                String line = String.format(Locale.US, CaptureFrame.unscramble(""),
                        SessionTracker3.getInstance().getElapsedTime(), message);
                writeToFile(logFile, TextUtils2.toBytes(line), true);
            }
        } catch (Exception e) {
            // Any failure goes to Logcat only, so logging never throws to the caller.
            Log.e("", TapDetector.decodeString(""), e);
        }
    }

    public static void saveDrawable(String name, Drawable drawable) throws IOException {
        // A null drawable is skipped quietly.
        if (drawable == null) return;
        AppseeLogger.logFormatted(1, TapDetector.decodeString(""), name);
        saveBytes(name, drawableToPng(drawable));
    }

    /**
     * For example, files of 300 and 800 bytes against minBytes 1000 total 1100, so the result is
     * true.
     */
    public static boolean hasMinSize(int minBytes) {
        return sizeOf(getCacheDir()) >= minBytes;
    }

    /**
     * Adds up file lengths recursively; directories themselves add nothing.
     */
    public static long sizeOf(File f) {
        long size = 0;
        if (f.exists()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                size += files[i].isDirectory() ? sizeOf(files[i]) : files[i].length();
            }
        }
        return size;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void migrateToNoBackup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        File legacyDir = new File(String.format(CaptureFrame.unscramble(""), ContextProvider.getApplication().getFilesDir(), File.separator, ""));
        if (!legacyDir.exists()) return;
        AppseeLogger.logDebug(1, TapDetector.decodeString(""));
        File destDir = new File(String.format(CaptureFrame.unscramble(""), ContextProvider.getApplication().getNoBackupFilesDir(), File.separator, ""));
        // copyRecursive already deletes each source child after copying it, so this deleteContent
        // mainly removes the legacy directory itself.
        copyRecursive(legacyDir, destDir);
        deleteContent(legacyDir);
    }

    public static List<File> listFiles(FilenameFilter filter) {
        // Returns an empty list, not null, when the cache directory does not exist.
        List<File> result = new ArrayList<File>();
        File cacheDir = getCacheDir();
        if (cacheDir.exists()) {
            collectFiles(cacheDir, result, filter);
        }
        return result;
    }

    public static byte[] readDefaultAsset() throws IOException {
        InputStream is = ContextProvider.getApplication().getAssets().open("", AssetManager.ACCESS_BUFFER);
        // available() only sets the starting capacity, and copyStream closes the asset stream when
        // it finishes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());
        copyStream(baos, is);
        return baos.toByteArray();
    }

    public static void copyAssetsDir(String dirName) throws IOException {
        // A blank directory name is rejected with IllegalArgumentException before any asset
        // lookup.
        if (TextUtils2.isBlank(dirName)) {
            throw new IllegalArgumentException(TapDetector.decodeString(""));
        }
        String assetDir = String.format(CaptureFrame.unscramble(""), "", File.separator, dirName);
        AssetManager am = ContextProvider.getApplication().getAssets();
        for (String fileName : am.list(assetDir)) {
            File destFile = getSubFile(excludedDirName, String.format(TapDetector.decodeString(""), fileName));
            // Files already present are skipped, so repeated calls copy only the ones that are
            // missing.
            if (!destFile.exists()) {
                String assetPath = String.format(CaptureFrame.unscramble(""), assetDir, File.separator, fileName);
                AppseeLogger.logFormatted(1, TapDetector.decodeString(""), assetPath);
                copyStream(new FileOutputStream(destFile, false), am.open(assetPath));
            }
        }
    }

    public static void collectFiles(File dir, List<File> collector, FilenameFilter filter) {
        // The filter is applied at each level, so a subdirectory is entered only if the filter
        // accepts its name. The excluded directory is never entered, and the SessionStorage file
        // is never collected.
        for (File f : dir.listFiles(filter)) {
            if (f.isDirectory() && !f.getName().equals(excludedDirName)) {
                collectFiles(f, collector, filter);
            } else if (!f.isDirectory() && !f.getName().equals(SessionStorage.FILE_NAME)) {
                collector.add(f.getAbsoluteFile());
            }
        }
    }

    public static void copyStream(OutputStream os, InputStream is) throws IOException {
        byte[] buf = new byte[1024];
        // Copies in 1024-byte chunks until read returns -1, then closes both streams.
        for (int len; (len = is.read(buf)) != -1; ) {
            os.write(buf, 0, len);
        }
        is.close();
        os.flush();
        os.close();
    }

    // Deflates the file into a sibling copy; on failure the original file is returned.
    public static File compressFile(File orig) throws IOException {
        // A name already ending in "zip" is returned unchanged, so nothing is compressed twice.
        if (orig.getName().endsWith("zip")) {
            ErrorLog.logMessage(TapDetector.decodeString(""));
            return orig;
        }
        // A missing file returns null, unlike a failed compression, which returns the original.
        if (!orig.exists()) {
            ErrorLog.logMessage(CaptureFrame.unscramble(""));
            return null;
        }

        Stopwatch t = CounterRegistry.getInstance().getCounter(TapDetector.decodeString(""));
        t.start();

        // The output path is the original's absolute path plus "zip", so the compressed copy sits
        // beside the original.
        String tempFilePath = String.format(CaptureFrame.unscramble(""), orig.getAbsolutePath(), "zip");
        AppseeLogger.logFormatted(1, TapDetector.decodeString(""), tempFilePath);
        File tempFile = new File(tempFilePath);
        DeflaterOutputStream dos = null;
        FileInputStream fis = null;
        Deflater deflater = null;
        boolean failed = false;

        try {
            FileOutputStream fos = new FileOutputStream(tempFile, false);
            fis = new FileInputStream(orig);
            deflater = new Deflater();
            dos = new DeflaterOutputStream(fos, deflater);

            if (copyBuffer == null)
                copyBuffer = new byte[8192];

            int len;
            while ((len = fis.read(copyBuffer)) > 0) {
                dos.write(copyBuffer, 0, len);
            }
            // finish writes the remaining compressed data before the streams are closed.
            dos.finish();
        } catch (Exception e) {
            failed = true;
            ErrorLog.logException(e, CaptureFrame.unscramble(""), orig.getName());
        } finally {
            if (dos != null)
                dos.close();
            if (fis != null)
                fis.close();
            // The deflater is passed in explicitly, so closing the stream does not end it; end
            // frees its native memory.
            if (deflater != null)
                deflater.end();
            if (failed) {
                // A failed run removes the partly written output.
                try { deleteContent(tempFile); } catch (Exception ignored) {}
            }
        }

        // The stopwatch is stopped and logged only on success.
        if (failed)
            return orig;

        AppseeLogger.logFormatted(1, TapDetector.decodeString(""), tempFilePath);
        t.stop();
        t.log();
        return tempFile;
    }

    /**
     * Moves rather than copies: each source child is deleted after it is copied. An empty source
     * directory is logged and not created at the destination. Checked exceptions are rethrown
     * unchecked through sneakyThrow.
     */
    public static void copyRecursive(File src, File dest) {
        try {
            if (src.isDirectory()) {
                String[] files = src.list();
                if (files.length <= 0) {
                    AppseeLogger.logFormatted(1, TapDetector.decodeString(""), src.toString());
                    return;
                }
                if (!dest.exists()) {
                    dest.mkdir();
                }
                for (String file : files) {
                    File srcFile = new File(src, file);
                    File destFile = new File(dest, file);
                    AppseeLogger.logFormatted(1, CaptureFrame.unscramble(""), srcFile.toString(), destFile.toString());
                    copyRecursive(srcFile, destFile);
                    deleteContent(srcFile);
                }
            } else {
                FileInputStream fis = new FileInputStream(src);
                FileOutputStream fos = new FileOutputStream(dest, false);
                copyStream(fos, fis);
            }
        } catch (Throwable e) {
            // sneakyThrow never returns normally; the throw here only lets the method compile.
            throw sneakyThrow(e);
        }
    }

    /**
     * Both paths are used as given, not resolved against the cache directory.
     */
    public static void renameFile(String fromName, String toName) {
        File f = new File(fromName);
        if (f.exists()) {
            f.renameTo(new File(toName));
        }
    }

    public static String readString(File f) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // Reads available() bytes and decodes them with the platform default charset; an
            // IOException gives null.
            byte[] buf = new byte[fis.available()];
            fis.read(buf);
            return new String(buf);
        } catch (IOException e) {
            return null;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException ignored) {}
            }
        }
    }


    /**
     * Returns null when the file is absent, so callers check for null instead of calling exists().
     */
    public static File getExistingFile(String fileName) {
        File f = getFile(fileName);
        return f.exists() ? f : null;
    }

    public static void writeToFile(File file, byte[] data, boolean append) throws IOException {
        // Null or empty data returns before anything is opened, so no file is created. With append
        // true, bytes go at the end of the file.
        if (data == null || data.length == 0) return;
        // The cache directory is created first if it is missing; ensureCacheDir throws when
        // creation fails.
        if (!getCacheDir().exists()) {
            ensureCacheDir();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, append);
            fos.write(data);
        } finally {
            if (fos != null)
                fos.close();
        }
    }

    public static void deleteFiltered(FilenameFilter filter) {
        List<File> files = listFiles(filter);
        if (files == null) return;
        // A failed deletion is logged and the loop goes on with the remaining files.
        for (File file : files) {
            try {
                deleteContent(file);
            } catch (Throwable e) {
                AppseeLogger.logFormatted(1, CaptureFrame.unscramble(""), file.getAbsolutePath(), e.getMessage());
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
