/*
 * Static helpers for local file work: copying streams, files, directory trees and bundled assets,
 * trimming path strings, pruning cache directories by age or total size, moving and deleting
 * trees, and packing or unpacking zip archives. Copies go through copyFile, Utils.copyPdfFile or
 * renameTo, and whole directories move through the Apache Commons IO moveDirectory. During
 * directory copies, PNG, PDF, audio and .p page files each get their own handling. The directories
 * named by PanelManager.NOTE_DIR and NOTE_FILE_DIR are refused by directory pruning,
 * deleteDirectory and the move helpers. zipFolder writes to a temporary file beside the output and
 * reopens it as a ZipFile before renaming or copying it into place.
 */
package com.obtenor.paint.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.obtenor.paint.core.AudioFileStore;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.gson.NoteInfo;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Creates every missing ancestor of the file and ignores the mkdirs result; a file with no
     * parent, or whose parent exists, is left alone.
     */
    public static void checkAndCreateParent(File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Copies the stream to its end in 1 MB chunks and closes both streams in the finally block
     * even when a read or write throws, so the caller hands over ownership of both. If either
     * argument is null the method returns at once and closes neither.
     */
    public static void copyFile(InputStream inputStream, FileOutputStream fileOutputStream) throws IOException {
        if (inputStream == null || fileOutputStream == null) {
            return;
        }
        int size = inputStream.available();
        byte[] buffer = new byte[1024 * 1024];  //缓冲数组
        int len = 0;
        try {
            // The loop stops on the first read that returns zero or -1.
            while ((len = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * Copies src to dst through FileChannel.transferFrom, creating dst and its parent directories
     * first; copying a path onto itself does nothing.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return;
        }
        // Any source whose name ends in .png goes to Utils.copyPdfFile with a random third
        // argument from 2048 to 2175 instead of the channel copy.
        if (src.getName().endsWith(".png")) {
            Utils.copyPdfFile(src, dst, new Random().nextInt(128) + 2048);
            return;
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            if (!dst.exists()) {
                dst.getParentFile().mkdirs();
                dst.createNewFile();
            }
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // A single transferFrom call sized to the source writes its content starting at
            // position 0 of dst.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Streams one asset into toPath through an 8 KB buffer. It returns true on completion and
     * false, after logging, on any IO failure, including a missing asset or a destination that
     * cannot be created.
     */
    public static boolean copyAsset(AssetManager assetManager,
            String fromAssetPath, String toPath) {
        ReadableByteChannel source = null;
        FileChannel destination = null;
        try {
            try {
                source = Channels.newChannel(assetManager.open(fromAssetPath));
                destination = new FileOutputStream(toPath).getChannel();
                ByteBuffer buffer = ByteBuffer.allocate(8192);
                while (source.read(buffer) > 0) {
                    ((Buffer) buffer).flip();
                    // The buffer is flipped before this write so that only the bytes just read are
                    // written, and cleared after it so the next read fills it from the start.
                    destination.write(buffer);
                    ((Buffer) buffer).clear();
                }
                return true;
            } finally {
                if (destination != null) {
                    destination.close();
                }
                if (source != null) {
                    source.close();
                }
            }

        } catch (FileNotFoundException e) {
            XLog.errorCurrent(e);
        } catch (IOException e) {
            XLog.errorCurrent(e);
        }
        return false;
    }

    /**
     * Recursively mirrors an asset directory into toPath: an entry whose own listing is empty is
     * copied as a file with copyAsset, and anything else is descended into. For example, assets
     * a/b.txt and a/c/d.txt copied from a to /x produce /x/b.txt and /x/c/d.txt. The result is
     * true only if every copy succeeded; an exception from a listing is logged and gives false.
     */
    public static boolean copyFromAssets(AssetManager assetManager,
            String fromAssetPath, String toPath) {
        try {
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;
            for (String file : files) {
                if (assetManager.list(fromAssetPath + "/" + file).length == 0) {
                    // The target directory is created before each file copy so that copyAsset can
                    // open its output.
                    new File(toPath).mkdirs();
                    // Using &= keeps the loop going after a failure, so the remaining files are
                    // still copied while the false result is kept.
                    res &= copyAsset(assetManager, fromAssetPath + "/" + file,
                            toPath + "/" + file);
                } else {
                    res &= copyFromAssets(assetManager, fromAssetPath + "/" + file,
                            toPath + "/" + file);
                }
            }

            return res;
        } catch (Exception e) {
            XLog.errorCurrent(e);
            return false;
        }
    }

    /**
     * Copies one asset to toPath through the stream overload of copyFile, which closes both
     * streams, after creating the parent directories of toPath. Failures are logged and give
     * false.
     */
    public static boolean copyAssertFile(Activity activity, String fromPath,
            String toPath) {
        AssetManager assetManager = activity.getAssets();
        InputStream inputStream = null;
        File file = new File(toPath);
        file.getParentFile().mkdirs();
        try {
            inputStream = assetManager.open(fromPath);

            FileOutputStream outputStream = new FileOutputStream(file);
            copyFile(inputStream, outputStream);
            return true;
        } catch (Exception e) {
            XLog.errorCurrent(e);

        }
        return false;
    }

    /**
     * Returns the part before the last slash after one trailing slash is dropped, so /a/b/ becomes
     * /a/b and yields /a. A path with no slash, or whose only slash is the first character such as
     * /a, gives an empty string; null or empty input is returned unchanged.
     */
    public static String getParentPath(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        path = removeLastSeparator(path);
        int index = path.lastIndexOf("/");
        if (index <= 0 || index >= path.length()) {
            return "";
        }
        return path.substring(0, index);
    }

    /**
     * Cuts at the last dot anywhere in the path, so a/b.c/d becomes a/b. A dot at index 0, as in
     * .nomedia, or no dot at all leaves the path unchanged.
     */
    public static String removeFileSuffix(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        int index = path.lastIndexOf(".");
        if (index <= 0 || index >= path.length()) {
            return path;
        }
        return path.substring(0, index);
    }

    /**
     * Takes the name after the last slash and drops its last extension, so /x/y/file.tar.gz gives
     * file.tar. A path without a slash only loses its extension, and a path whose only slash is at
     * index 0, such as /a.txt, is returned whole.
     */
    public static String getFileNameWithoutSuffix(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        int index = path.lastIndexOf("/");
        if (index > 0 && index < path.length()) {
            String name = path.substring(index + 1);
            index = name.lastIndexOf(".");
            if (index > 0 && index < name.length()) {
                name = name.substring(0, index);
            }
            return name;
        } else if (index < 0) {
            index = path.lastIndexOf(".");
            if (index > 0 && index < path.length()) {
                return path.substring(0, index);
            }
        }
        return path;
    }

    /**
     * Deletes the direct children whose last-modified time plus duration falls before
     * Utils.currentTime, keeping .nomedia. Children go through File.delete, so a subdirectory is
     * removed only if it is empty. The two note directories are matched by absolute path and left
     * untouched.
     */
    public static void checkDirTimeAndDelete(File cacheDir, long duration) {
        if (!cacheDir.exists() && !cacheDir.isDirectory()) {
            return;
        }
        String absolutePath = cacheDir.getAbsolutePath();
        File noteFileDir = new File(PanelManager.NOTE_FILE_DIR);
        File noteDir = new File(PanelManager.NOTE_DIR);
        if (absolutePath.equals(noteFileDir.getAbsolutePath()) || absolutePath
                .equals(noteDir.getAbsolutePath())) {
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long deadline = Utils.currentTime();
        for (File file : files) {
            if (".nomedia".equals(file.getName())) {
                continue;
            }
            // With duration 100, a file modified at 50 and a deadline of 200, the sum 150 is below
            // 200, so the file is deleted.
            if (file.lastModified() + duration < deadline) {
                file.delete();
            }
        }
    }

    /**
     * Sums file lengths recursively: a plain file returns its own length and a directory adds only
     * its contents. A missing or unlistable path gives 0.
     */
    public static long getTotalSizeOfFilesInDir(File cacheDir) {
        if (cacheDir.isFile()) {
            return cacheDir.length();
        }

        long totalSize = 0;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                totalSize += getTotalSizeOfFilesInDir(file);
            }
        }

        return totalSize;
    }

    /**
     * Sorts the children of cacheDir by ascending modification time and accumulates their
     * recursive sizes. Every child at which the running sum exceeds maxSize is deleted, so the
     * oldest entries that fit are kept. For example, sizes 40, 30 and 50 from oldest to newest
     * with maxSize 60 give sums 40, 70 and 120, so the second and third are deleted.
     */
    public static void checkDirSizeAndDelete(File cacheDir, long maxSize) {
        if (!cacheDir.exists() && !cacheDir.isDirectory()) {
            return;
        }
        String absolutePath = cacheDir.getAbsolutePath();
        File noteFileDir = new File(PanelManager.NOTE_FILE_DIR);
        File noteDir = new File(PanelManager.NOTE_DIR);
        if (absolutePath.equals(noteFileDir.getAbsolutePath()) || absolutePath
                .equals(noteDir.getAbsolutePath())) {
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        List<File> lfiles = new ArrayList<>();
        for (File f : files) {
            lfiles.add(f);
        }
        try {
            // Comparing the sign of the long difference avoids casting it to int. If sorting
            // throws, the exception is swallowed and pruning continues with the list in whatever
            // order it has.
            Collections.sort(lfiles, (f1, f2) -> {
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                }
                return 0;
            });
        } catch (Exception e) {
        }
        long sum = 0;
        List<File> filesToDelete = new ArrayList<>();
        for (File file : lfiles) {
            sum += getTotalSizeOfFilesInDir(file);
            if (sum > maxSize) {
                filesToDelete.add(file);
            }
        }

        // Deletion waits until the scan ends so that every size is measured first; File.delete
        // does not remove a non-empty directory.
        for (File file : filesToDelete) {
            file.delete();
        }
    }

    /**
     * Compares the paths after collapsing doubled slashes, so /a//b equals /a/b, but a trailing
     * slash still makes paths differ. Either argument being null gives false.
     */
    public static boolean equalsPath(String path1, String path2) {
        if (path1 == null || path2 == null) {
            return false;
        }
        path1 = removeDoubleSeparator(path1);
        path2 = removeDoubleSeparator(path2);
        return path1.equals(path2);
    }

    /**
     * Only one trailing slash is removed, so a// becomes a/.
     */
    public static String removeLastSeparator(String path) {
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * replaceAll takes a regex and replaces non-overlapping pairs in one pass, so /// becomes //
     * and //// also becomes //.
     */
    public static String removeDoubleSeparator(String path) {
        return path.replaceAll("//", "/");
    }

    /**
     * Extracts each zip entry under extractDir, skipping entries whose canonical path leaves the
     * extraction root and entries whose target already exists. Entries whose parent directory is
     * named .pdf are written directly into PanelManager.PDF_DOC_DIR instead. After each file is
     * written, a note file whose NoteInfo is marked synced is saved back with that flag cleared.
     * The ZipFile is closed in the outer finally block.
     */
    public static void unpackageNotes(String zipPath, String extractDir)
            throws Exception {
        File dir = new File(zipPath);
        ZipFile zf = new ZipFile(dir);
        try {
        // The canonical root gets a trailing separator so that a sibling such as /data/x2 does not
        // pass a startsWith check against /data/x.
        String extractRoot = new File(extractDir + "/").getCanonicalPath();
        if (!extractRoot.endsWith(File.separator)) {
            extractRoot = extractRoot + File.separator;
        }
        Enumeration files = zf.entries();
        while (files.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) files.nextElement();
            String destFilePath = extractDir + "/" + ze.getName();
            File file = new File(destFilePath);
            // An entry such as ../other/file resolves outside the root and is dropped.
            if (!file.getCanonicalPath().startsWith(extractRoot)) {
                continue;
            }
            InputStream is = zf.getInputStream(ze);
            if (".pdf".equals(file.getParentFile().getName())) {
                file = new File(PanelManager.PDF_DOC_DIR + "/" + file.getName());
            }
            // Existing files are kept rather than overwritten, and the entry stream is closed
            // before moving on.
            if (file.exists()) {
                is.close();
                continue;
            }
            if (!file.exists()) {
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                // Directory entries only create the directory, because they have no content to
                // copy.
                if (ze.isDirectory()) {
                    file.mkdirs();
                    is.close();
                    continue;
                }
                file.createNewFile();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024 * 1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                is.close();
                if (fos != null) {
                    fos.close();
                }
            }
            // Only files that PanelManager.isNoteFile accepts are read back through NoteFileHelper
            // after extraction.
            if(PanelManager.isNoteFile(file)){
                NoteInfo info = NoteFileHelper.readNoteInfo(file.getAbsolutePath());
                if(info != null && info.isSynced()){
                    info.setSynced(false);
                    NoteFileHelper.saveNoteInfo(info, file.getAbsolutePath(), null);
                }
            }
        }
        } finally {
            zf.close();
        }
    }

    /**
     * Adds file to zos under its absolute path with root removed and any leading slash stripped,
     * so /s/notes/a.p with root /s becomes notes/a.p. Directories get no entry of their own and
     * are walked recursively, so empty directories are not archived. The listener hears about each
     * file after its entry is opened and before its bytes are written; IOExceptions are printed
     * and rethrown.
     */
    private static void zipFile(ZipOutputStream zos, File file, String root,
            ZipListener zipListener) throws IOException {
        FileInputStream in = null;
        try {
            // String.replace removes every occurrence of root, not only a leading one.
            String filePath = file.getAbsolutePath().replace(root, "");
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }
            ZipEntry zipEntry = new ZipEntry(filePath);
            String name = file.getName();

            if (!file.isDirectory()) {
                byte[] buf = new byte[1024 * 4];
                int len;
                in = new FileInputStream(file);
                zos.putNextEntry(zipEntry);
                if (zipListener != null) {
                    zipListener.zipFile(file);
                }
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
            } else {
                File[] list = file.listFiles();
                for (int i = 0; i < list.length; i++) {
                    zipFile(zos, list[i], root, zipListener);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Callback that zipFile invokes for each regular file as it adds that file to the archive.
     */
    public interface ZipListener {
        void zipFile(File file);
    }

    /**
     * 递归打包文件或者文件夹，将所有文件放到zip文件中
     * @param outPath          目标zip文件路径
     * @param pathList         需要打包的文件路径
     * @param zipListener      回调接口
     * @throws IOException
     */
    public static boolean zipFolder(Context context, String outPath, List<File> pathList,
            ZipListener zipListener) throws IOException {
        // An empty list gives false without creating anything. Entry names are made relative to
        // the parent of the first listed file, so the listed files are meant to share that parent.
        if (pathList.size() <= 0) {
            return false;
        }
        outPath = new File(outPath).getAbsolutePath();
        String root = pathList.get(0).getParent();

        // Only the parent directory is created here; an existing output file is left for
        // renameOrMoveFile to replace.
        File outFile = new File(outPath);
        if (!outFile.exists()) {
            File dir = outFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        ZipOutputStream zos = null;
        File tmpFile = null;
        try {
            // The archive is built in a file named after Utils.currentTime in the output's
            // directory, so the output path never holds a partly written archive.
            tmpFile = new File(outFile.getParent() +"/"+ Utils.currentTime());
            zos = new ZipOutputStream(new FileOutputStream(tmpFile));
            for (int i = 0; i < pathList.size(); i++) {
                File file = pathList.get(i);
                zipFile(zos, file, root, zipListener);
            }
            zos.flush();
            zos.close();
            // 打开一次以校验生成的zip文件
            File rawFile = new File(tmpFile.getAbsolutePath());
            // Opening the result as a ZipFile throws if the archive cannot be read, which sends
            // control to the catch block and leaves the output untouched.
            ZipFile zipFile = new ZipFile(rawFile);
            zipFile.close();
            // renameOrMoveFile renames the file or falls back to copying it; after a copy the
            // temporary file still exists and the finally block deletes it.
            boolean moved = renameOrMoveFile(tmpFile, outFile);
            XLog.dbg("zipFolder: " + moved);
            return moved;
        } catch (IOException e) {
            XLog.errorCurrent(e);
            if (tmpFile != null && tmpFile.exists()){
                tmpFile.delete();
            }
            if (zos != null) {
                zos.close();
            }
            return false;
        }finally {
            if (tmpFile != null && tmpFile.exists()){
                tmpFile.delete();
            }
            if (zos != null) {
                zos.close();
            }
        }
    }

    /**
     * Returns whatever File.listFiles gives, including null for a path that cannot be listed.
     */
    public static File[] listFiles(File dir) {
        return dir.listFiles();
    }

    /**
     * Collects the absolute paths of the immediate subdirectories only; a root that cannot be
     * listed gives an empty list.
     */
    public static List<String> listDirs(File root) {
        List<String> folders = new ArrayList<>();
        File[] files = root.listFiles();
        if (files == null) {
            return folders;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                folders.add(file.getAbsolutePath());
            }
        }
        return folders;
    }

    /**
     * Collects regular files at any depth, depth-first in listing order, without including the
     * directories themselves.
     */
    public static List<File> listFileDeep(File root) {
        List<File> files = new ArrayList<>();
        File[] subfiles = root.listFiles();
        if (subfiles == null) {
            return files;
        }
        for (File file : subfiles) {
            if (file.isDirectory()) {
                files.addAll(listFileDeep(file));
            } else {
                files.add(file);
            }
        }
        return files;
    }


    /**
     * Deletes the tree bottom-up: recursion clears and removes each subdirectory, files are
     * deleted one by one, and dir itself goes last. The two note directories are refused by
     * absolute path, and deleting a directory named note or PanelManager.APP_NOTE_NAME is logged
     * with a stack dump first. Failed deletes are ignored.
     */
    public static void deleteDirectory(File dir) throws IOException {
        String absPath = dir.getAbsolutePath();
        String notePath = new File(PanelManager.NOTE_FILE_DIR).getAbsolutePath();
        String noteDirPath = new File(PanelManager.NOTE_DIR).getAbsolutePath();
        if (absPath.equals(notePath) || absPath.equals(noteDirPath)) {
            return;
        }
        if ("note".equals(dir.getName()) || PanelManager.APP_NOTE_NAME.equals(dir.getName())) {
            XLog.dbg("delete dir: " + absPath);
            Utils.dumpStack("delete", 5);
        }
        if (dir.exists()) {
            // A directory that cannot be listed is left in place.
            if (dir.listFiles() == null) {
                return;
            }
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                    file.delete();
                } else {
                    file.delete();
                }
            }
            dir.delete();
        }
    }

    /**
     * Returns the result of File.delete, or false when nothing exists at the path.
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    public static boolean deleteFile(File file) {
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Returns the segment after the last slash once a single trailing slash is dropped, so /a/b/
     * gives b. A path whose only slash is at index 0, such as /a, is returned whole.
     */
    public static String getFileName(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        path = removeLastSeparator(path);
        int index = path.lastIndexOf("/");
        if (index > 0 && index < path.length()) {
            return path.substring(index + 1);
        }
        return path;
    }

    /**
     * Moves a file or directory and returns the resulting absolute path, or null on failure. An
     * existing directory destination receives the source inside it under the source's name, so
     * moving /a/x.p onto the directory /b yields /b/x.p. Otherwise dstFile itself is the target
     * and its parents are created. If renameTo fails for a file, null is returned without any copy
     * fallback.
     */
    public static String moveFile(File srcFile, File dstFile) {
        if (srcFile.getAbsolutePath().equals(new File(PanelManager.NOTE_FILE_DIR).getAbsolutePath())) {
            return null;
        }
        if (!srcFile.exists()) {
            return null;
        }
        if (srcFile.isDirectory()) {
            // For a directory source, any existing dstFile, including a plain file, makes the
            // target dstFile/srcName.
            if (dstFile.exists()) {
                dstFile = new File(dstFile.getAbsolutePath() + "/" + srcFile.getName());
            } else {
                dstFile.getParentFile().mkdirs();
            }
            if (moveDirectory(srcFile, dstFile)) {
                return dstFile.getAbsolutePath();
            }
            return null;
        }
        if (dstFile.exists() && dstFile.isDirectory()) {
            String name = srcFile.getName();
            String path = dstFile.getAbsolutePath() + "/" + name;
            if (srcFile.renameTo(new File(path))) {
                return path;
            }
            return null;
        } else {
            dstFile.getParentFile().mkdirs();
            if (srcFile.renameTo(dstFile)) {
                return dstFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Moves a tree and refuses both note directories as source. In the merge case subdirectories
     * recurse, files are renamed into place, and srcDir is deleted last, which succeeds only if
     * every entry left it. The merge returns true whatever the individual renames did.
     */
    public static boolean moveDirectory(File srcDir, File dstDir) {
        if (!srcDir.exists()) {
            return false;
        }
        String noteDirPath = new File(PanelManager.NOTE_DIR).getAbsolutePath();
        if (srcDir.getAbsolutePath().equals(noteDirPath)) {
            return false;
        }
        if (srcDir.getAbsolutePath().equals(new File(PanelManager.NOTE_FILE_DIR).getAbsolutePath())) {
            return false;
        }
        // A missing destination is handled by org.apache.commons.io.FileUtils.moveDirectory; an existing one is merged entry by entry.
        if (!dstDir.exists()) {
            try {
                org.apache.commons.io.FileUtils.moveDirectory(srcDir, dstDir);
                return true;
            } catch (IOException e) {
                XLog.error("moveDirectory", e);
            }
            return false;
        }
        File[] files = srcDir.listFiles();
        for (File fileInSrc : files) {
            String path = dstDir.getAbsolutePath() + "/" + fileInSrc.getName();
            File fileInDst = new File(path);
            if (fileInSrc.isDirectory()) {
                moveDirectory(fileInSrc, fileInDst);
            } else {
                // The renameTo result is not checked, so a file that fails to move stays in
                // srcDir.
                fileInSrc.renameTo(fileInDst);
            }
        }
        srcDir.delete();
        return true;
    }

    public static boolean copyDirectory(PanelManager panelManager, File srcDir, File dstDir) {
        // Copies with no stop listener and no ignore list.
        return copyDirectory(panelManager, srcDir, dstDir, null);
    }

    public static boolean copyDirectory(PanelManager panelManager, File srcDir, File dstDir,
            CopyingFileListener copyingFileListener) {
        // Copies with a stop listener and no ignore list.
        return copyDirectory(panelManager, srcDir, dstDir, copyingFileListener, null);
    }

    /**
     * 复制文件夹
     * @param srcDir     源文件夹
     * @param dstDir     目标文件夹
     * @param copyingFileListener        复制监听器，此处用来判断是否停止复制
     * @param ignoreList  需要忽略复制的文件夹
     * @return  true: success
     */
    public static boolean copyDirectory(PanelManager panelManager, File srcDir, File dstDir,
            CopyingFileListener copyingFileListener, List<String> ignoreList) {
        //源文件夹与目标文件夹相同时，不复制
        if (srcDir.getAbsolutePath().equals(dstDir.getAbsolutePath())) {
            return false;
        }
        if (!srcDir.exists()) {
            return false;
        }
        // The destination is created before listing so each file copy has a directory to write
        // into.
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }
        try {
            // Each regular file is copied by type: .pdf and .png through Utils.copyPdfFile, audio
            // files through copyFile plus registration with AudioFileStore, and .p pages through
            // copyFile and then a reload that writes a new reserve. Everything else, including a
            // .p file when panelManager is null, goes through copyFile. Any exception stops the
            // copy with false and leaves the files already copied in place.
            File[] files = srcDir.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    // The listener is asked before each file, and false aborts the whole copy; the
                    // recursive calls below pass no listener.
                    if (copyingFileListener != null && !copyingFileListener.inProcessFile(
                            file.getAbsolutePath())) {
                        return false;
                    }
                    if (name.endsWith(".pdf")) {
                        Utils.copyPdfFile(file,
                                new File(dstDir.getAbsoluteFile() + "/" + file.getName()));
                    } else if (AudioRecorder.Companion.isAudioFile(name)) {
                        File fileTo = new File(dstDir.getAbsolutePath() + "/" + file.getName());
                        copyFile(file, fileTo);
                        AudioFileStore.Holder.INSTANCE.addAudioFile(fileTo.getAbsolutePath());
                    } else if (name.endsWith(".p") && panelManager != null){
                        File fileTo = new File(dstDir.getAbsolutePath() + "/" + file.getName());
                        copyFile(file, fileTo);

                        // The Page reads the copied file, so the new reserve built from two
                        // Utils.getUUID32 values is written to the copy only and never to the
                        // source.
                        Page page = Page.getInstance(panelManager);
                        page.setFilePath(fileTo.getAbsolutePath());
                        page.load();
                        // 为复制出的页面设置新的reserve
                        page.getPageInfo().reserve = Utils.getUUID32() + Utils.getUUID32();
                        page.save();
                    } else if (name.endsWith(".png")){
                        Utils.copyPdfFile(file,
                                new File(dstDir.getAbsolutePath() + "/" + file.getName()));
                    } else {
                        copyFile(file, new File(dstDir.getAbsolutePath() + "/" + file.getName()));
                    }
                } else if (file.isDirectory()) {
                    // Ignored names are matched against directory names at this level only; nested
                    // calls get no ignore list or listener, and their results are not checked.
                    if (ignoreList != null && ignoreList.contains(file.getName())) {
                        continue;
                    }
                    copyDirectory(panelManager, file, new File(dstDir.getAbsolutePath() + "/" + file.getName()));
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Return false from inProcessFile to stop copyDirectory before the given file is copied.
     */
    public interface CopyingFileListener {
        boolean inProcessFile(String path);
    }

    /**
     * Depth-first search that returns the absolute path of the first regular file named filename,
     * descending into subdirectories as it meets them in listing order. It returns null when
     * nothing matches or root does not exist.
     */
    public static String findFile(String root, String filename) {
        File dir = new File(root);
        if (dir.exists()) {
            for (File f : dir.listFiles()) {
                if (f.isDirectory()) {
                    String filePath = findFile(f.getAbsolutePath(), filename);
                    if (filePath != null) {
                        return filePath;
                    }
                } else {
                    String name = f.getName();
                    if (name.equals(filename)) {
                        return f.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries a rename first, and if that fails copies the content with copyFile and leaves src for
     * the caller to remove. A failed copy dumps the stack and gives FALSE.
     */
    public static Boolean renameOrMoveFile(File src, File dst) {
        if (src.renameTo(dst)) {
            return Boolean.TRUE;
        }
        try {
            FileUtils.copyFile(src, dst);
        } catch (Exception e) {
            Utils.dumpStack("renameOrMove: " + src.getAbsolutePath(), 3);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Creates the parent directories and then the file; it gives false if the file already existed
     * or creation threw, logging the error in the latter case.
     */
    public static boolean createNewFile(String newFilePath) {
        try {
            File file = new File(newFilePath);
            file.getParentFile().mkdirs();
            return file.createNewFile();
        } catch (Exception e) {
            XLog.error("createNewFile: " + newFilePath, e);
        }
        return false;
    }

    /**
     * Appends content to the file, creating it and its parent directories as needed. Null content
     * writes nothing and returns false, as does a failed mkdirs, while IO errors during writing
     * propagate to the caller.
     */
    public static boolean appendToFile(String path, String content) throws IOException {
        File file = new File(path);
        if (content == null) {
            return false;
        }
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                return false;
            }
        }
        FileWriter fileWriter = new FileWriter(path, true);
        fileWriter.write(content);
        fileWriter.flush();
        fileWriter.close();
        return true;
    }
}
