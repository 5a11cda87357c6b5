/*
 * Resolves Android content and file URIs to readable local file paths, and packs or unpacks
 * folders as zip archives. getFilePath tries, in order: a plain path, the MediaStore data column,
 * a copy read through a file descriptor and named by the provider, and finally a stream copy into
 * a file reserved by getCopyFile. getCopyFile and getCopyFilePath(String) put .ncc copies in the
 * note directory and others in the open-file folder, changing the name until it is free. zipFolder
 * starts every entry with a source folder name, which unZipFolder strips on extraction.
 */
package com.obtenor.draw.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.XApplication;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.example.wifi_dircct.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    private static final int BUFFER_SIZE = 2048;

    public FileUtil() {
    }

    /**
     * Copies the content behind uri into destination and syncs it to disk. If the provider gives a
     * null stream, it returns without touching destination. On failure it closes both streams,
     * deletes the partial destination, and logs the message, writes it to copy_uri.log and posts
     * that log. The method neither returns nor throws on failure, so callers can only check
     * destination.
     */
    public static void copy(Context context, Uri uri, File destination) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return;
            }
            out = new FileOutputStream(destination);
            copyStream(in, out);
            out.getFD().sync();
            in.close();
            out.close();

        } catch (Exception e) {
            LogUtils.closeQuietly(in);
            LogUtils.closeQuietly(out);
            destination.delete();
            String message = "get uri: " + uri + ", " + e.getLocalizedMessage();
            XLog.error(message);
            try {
                String nccLog = PanelManager.TEMP_DIR + "/copy_uri.log";
                File errFile = new File(nccLog);
                errFile.getParentFile().mkdirs();
                Utils.writeToFile(nccLog, message);
                XApplication.postError(nccLog);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Moves input to output through 2048-byte buffers and returns the byte count. The output is
     * flushed but left open for the caller to close. The input is always closed, and a failure
     * while closing it is logged, not thrown.
     */
    public static int copyStream(InputStream input, OutputStream output) throws Exception, IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                XLog.error(e.getMessage(), e);

            }
        }
        return count;
    }

    /**
     * Returns true only when an existing regular file was deleted; directories and missing paths
     * give false.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Deletes only the regular files directly inside the folder and keeps subdirectories. A
     * missing path or a non-directory does nothing.
     */
    public static void deleteLastReceiveFile(String path) {
        if (!path.endsWith(File.separator))
            path = path + File.separator;

        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory())
            return;

        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile())
                deleteFile(files[i].getAbsolutePath());
        }
    }


    /**
     * Reserves an empty file, named after the last segment of the URI path, for getFilePathFromURI
     * to fill. It returns null for a null uri, a null path or an empty name.
     */
    public static File getCopyFile(Uri uri, String mimeType) {
        if (uri == null) {
            return null;
        }
        String originalPath = uri.getPath();
        if (originalPath == null) {
            return null;
        }

        String filename = new File(originalPath).getName();
        String type = getType(filename);
        String folder = null;
        if (type.equals(".ncc")) {
            folder = PanelManager.getStorageDirectory() + "/" + BaseActivity.NOTE_DIR;
        } else {
            folder = BaseActivity.OPEN_FILE;
        }

        String namePrefix = "";
        // For doc.pdf (7 chars, type .pdf) the prefix length is 3, giving doc. A name with no
        // extension, or one like .ncc that is all extension, is clamped to length minus 1. An
        // empty name reaches -1 and returns null.
        int nameSuffixLen = filename.length() - type.length();
        if (nameSuffixLen <= 0 || nameSuffixLen > filename.length() - 1)
            nameSuffixLen = filename.length() - 1;

        if (nameSuffixLen < 0)
            return null;

        namePrefix = filename.substring(0, nameSuffixLen);

        String copyPath = folder + filename;
        int count = 0;
        // If doc.pdf exists, the next tries are doc_0.pdf, doc_1.pdf and so on.
        while (new File(copyPath).exists()) {
            copyPath = folder + namePrefix + "_" + count + type;
            count++;
        }
        //如果文件名msf开头
        if (filename.startsWith("msf") && mimeType != null && mimeType.equals("application/pdf"))
            copyPath = folder + "/" + Utils.getUUID(6) + ".pdf";

        File copyFile = new File(copyPath);
        if (!copyFile.getParentFile().exists()) {
            if (!copyFile.getParentFile().mkdirs()) {
                XLog.error("mkdir error failed");
            }
        }

        // Delete then create leaves an empty file in place; a creation failure is only printed.
        copyFile.delete();
        try {
            copyFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copyFile;
    }

    /**
     * Writes input under the base name of fileName in the open-file folder. On a name clash it
     * uses one six-character random prefix with _0, _1 and so on, plus the extension. It returns
     * the path, or deletes the partial file and returns null if any step fails.
     */
    public static String getCopyFilePath(InputStream input, String fileName) {
        String folder = BaseActivity.OPEN_FILE;

        String name = Utils.getUUID(6);
        fileName = new File(fileName).getName();
        String copyPath = folder + fileName;
        int count = 0;
        String type = getType(fileName);
        while (new File(copyPath).exists()) {
            fileName = name + "_" + count;
            copyPath = folder + fileName + type;
            count++;
        }
        FileOutputStream out = null;
        try {
            File copyFile = new File(copyPath);
            if (!copyFile.getParentFile().exists()) {
                if (!copyFile.getParentFile().mkdirs()) {
                    XLog.error("mkdir error failed");
                }
            }
            copyFile.delete();
            copyFile.createNewFile();
            out = new FileOutputStream(copyFile);
            copyStream(input, out);
            out.getFD().sync();
            out.close();
        } catch (Exception e) {
            XLog.errorCurrent(e);
            LogUtils.closeQuietly(out);
            new File(copyPath).delete();
            return null;
        }
        return copyPath;
    }

    /**
     * A path starting with /raw/ is URL-decoded, loses that prefix, and is returned if the file
     * exists. Otherwise the bytes are read through a read-only descriptor and copied under the
     * provider's display name. Any exception gives null, and the cursor and descriptor are closed
     * in every case.
     */
    public static String getFPUriToPath(Uri uri, Context context) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        Cursor returnCursor = null;
        try {
            String pathSource = uri.getPath();
            if (pathSource != null && pathSource.startsWith("/raw/")) {
                pathSource = URLDecoder.decode(pathSource, "UTF-8").replaceFirst("/raw/", "");
                if (new File(pathSource).exists()) {
                    return pathSource;
                }
            }
            XLog.dbg("uri path: " + uri.getPath());
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileInputStream inputStream = new FileInputStream(fileDescriptor);
            returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            String name = returnCursor.getString(nameIndex);
            returnCursor.close();
            return getCopyFilePath(inputStream, name);
        } catch (Exception e) {
            XLog.error("getFPUriToPath", e);
        } finally {
            LogUtils.closeQuietly(returnCursor);
            LogUtils.closeQuietly(parcelFileDescriptor);
        }
        return null;
    }

    /**
     * A URI without an authority returns its path only if that file exists. For a media authority,
     * a null MediaStore path returns null at once, and an existing non-empty result is returned.
     * Otherwise it falls back to getFPUriToPath, and then to getFilePathFromURI when that gives
     * null, a missing file or an empty file.
     */
    public static String getFilePath(Uri uri, Context context, String mimeType) {
        if (uri == null) {
            return null;
        }

        String path = uri.getPath();
        String localPath = null;
        if (uri.getAuthority() == null || uri.getAuthority().equals("")) {
            if (new File(path).exists()) {
                localPath = path;
            }
            return localPath;
        }

        XLog.dbg("uri: " + uri);
        if (uri.getAuthority().startsWith("media")) {
            String filePath = getFilePathFromContentUri(uri, context);
            if (filePath == null) {
                return null;
            }
            File file = new File(filePath);
            if (file.exists() && file.length() != 0) {
                return filePath;
            }
        }
        localPath = getFPUriToPath(uri, context);
        File file = null;
        if (localPath != null)
            file = new File(localPath);

        if (localPath == null || !file.exists() || file.length() == 0) {
            localPath = getFilePathFromURI(uri, context, mimeType);
        }
        return localPath;
    }

    /**
     * Passes the MediaStore data column through getCopyFilePath. A missing cursor leaves the path
     * null, which gives null, and exceptions are logged and give null.
     */
    public static String getFilePathFromContentUri(Uri contentUri, Context context) {
        String filePath = null;
        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, filePathColumn, null, null, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
            }
            return getCopyFilePath(filePath);
        } catch (Exception e) {
            XLog.error("getFilePathFromContentUri", e);
        }
        return null;
    }

    /**
     * copy deletes the target on failure, so the second exists check tells success from failure.
     */
    public static String getFilePathFromURI(Uri uri, Context context, String mimeType) {
        File copyFile = getCopyFile(uri, mimeType);

        if (copyFile == null) {
            return null;
        }

        if (copyFile.exists()) {
            FileUtil.copy(context, uri, copyFile);
            if (copyFile.exists()) {
                return copyFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Takes the extension, dot included, from the last dot: a.b.pdf gives .pdf, and a name with no
     * dot gives an empty string.
     */
    private static String getType(String name) {
        int index = name.lastIndexOf(".");
        String type = "";
        if (index >= 0 && index < name.length()) {
            type = name.substring(index);
        }
        return type;
    }

    /**
     * Replaces each entry's first path component with targetFolder: notes/a/b.ncc becomes
     * targetFolder/a/b.ncc. Existing files are overwritten. An entry that resolves outside
     * targetFolder stops extraction with an IOException, and entries already written stay in
     * place.
     */
    public static void unZipFolder(String zipFile, String targetFolder) throws Exception {
        File file = new File(zipFile);
        ZipFile zipFile1 = new ZipFile(file);
        try {
            File baseFolder = new File(targetFolder + "/");
            Enumeration emu = zipFile1.entries();
            while (emu.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) emu.nextElement();
                InputStream inputStream = zipFile1.getInputStream(entry);
                String entryName = entry.getName();
                int pos = entryName.indexOf("/");
                // entry path without its first directory
                String name = entryName.substring(pos);
                String allName = targetFolder + name;
                File targetFile = new File(allName);
                // Canonical paths resolve .. segments, so an escaping name is caught before
                // anything is written.
                if (!isInsideFolder(baseFolder, targetFile)) {
                    inputStream.close();
                    throw new IOException("zip entry outside target folder: " + entryName);
                }
                if (entry.isDirectory()) {
                    inputStream.close();
                    targetFile.mkdirs();
                    continue;
                }
                if (!targetFile.exists()) {
                    File parent = targetFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    targetFile.createNewFile();
                }
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(targetFile);
                    byte[] bytes = new byte[1024 * 1024];
                    int len = 0;
                    while ((len = inputStream.read(bytes)) > 0)
                        os.write(bytes, 0, len);
                } finally {
                    LogUtils.closeQuietly(inputStream);
                    if (os != null) {
                        os.close();
                    }
                }
            }
        } finally {
            zipFile1.close();
        }
    }

    /**
     * The separator is appended before the prefix test, so /data/out2 does not count as inside
     * /data/out.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (path.equals(base)) {
            return true;
        }
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return path.startsWith(base);
    }

    /**
     * Each entry is named parentName plus the file name, and recursion adds the directory name to
     * the prefix. Directories get no entry of their own, so empty ones are left out. IOExceptions
     * are printed and rethrown.
     */
    private static void zipFileOrDirectory(ZipOutputStream zipOut, File file, String parentName) throws IOException {
        FileInputStream fileInput = null;
        try {

            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    zipFileOrDirectory(zipOut, files[i], parentName + file.getName() + "/");
                }
            } else {
                byte[] buffer = new byte[4096];
                int bytesRead;
                fileInput = new FileInputStream(file);
                ZipEntry entry = new ZipEntry(parentName + file.getName());
                zipOut.putNextEntry(entry);
                while ((bytesRead = fileInput.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, bytesRead);
                }
                zipOut.closeEntry();
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fileInput != null) {
                fileInput.close();
            }
        }
    }

    /**
     * Every entry starts with the name of the first item's parent folder. An empty list returns
     * before any archive file is created, and missing parent directories of the output are made
     * first.
     */
    public static void zipFolder(Context context, String zipFileName, List<File> inputFolder) throws IOException {
        ZipOutputStream zipOut = null;
        try {
            if (inputFolder.size() <= 0) {
                return;
            }
            String folderName = inputFolder.get(0).getParentFile().getAbsolutePath();
            File inFolder = new File(folderName);
            File outFolder = new File(zipFileName);
            if (!outFolder.exists()) {
                File parent = outFolder.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }
            zipOut = new ZipOutputStream(new FileOutputStream(outFolder));
            for (int i = 0; i < inputFolder.size(); i++) {
                zipFileOrDirectory(zipOut, inputFolder.get(i), inFolder.getName() + "/");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (zipOut != null) {
                zipOut.close();
            }
        }
    }

    /**
     * Returns null for null, and returns a path already in the note directory unchanged. Otherwise
     * it copies the file to a free name and returns that path even if the copy threw, since the
     * IOException is only logged.
     */
    public static String getCopyFilePath(String path) {
        if (path == null)
            return null;

        if (path.startsWith(PanelManager.getStorageDirectory() + "/" + BaseActivity.NOTE_DIR))
            return path;

        String filename = new File(path).getName();
        String type = getType(filename);
        String folder = null;
        if (type.equals(".ncc")) {
            folder = PanelManager.getStorageDirectory() + "/" + BaseActivity.NOTE_DIR;
        } else {
            folder = BaseActivity.OPEN_FILE;
        }
        int nameSuffixLen = filename.length() - type.length();
        // This prefix is not clamped, so report clashes to report_0.
        String namePrefix = filename.substring(0, nameSuffixLen);

        String copyPath = folder + filename;
        int count = 0;
        while (new File(copyPath).exists()) {
            filename = namePrefix + "_" + count;
            copyPath = folder + filename + type;
            count++;
        }
        try {
            File copyFile = new File(copyPath);
            if (!copyFile.getParentFile().exists()) {
                if (!copyFile.getParentFile().mkdirs()) {
                    XLog.error("mkdir error failed");
                }
            }

            copyFile.delete();
            copyFile.createNewFile();
            Utils.copyFile(new File(path), new File(copyPath));
        } catch (IOException e) {
            XLog.errorCurrent(e);
        }
        return copyPath;
    }
}
