package com.obtenor.draw.transfers;

import android.content.Context;

import com.example.wifi_dircct.util.LogUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * describe: 传输工具类
 */

public class TransUtils {

    private static void zipFile(ZipOutputStream zos, File file, String absoluteBasePath, ZipListener zipListener) throws IOException {
        FileInputStream fis = null;
        try {
            // zipEntry的name为相对压缩文件的路径
            String entryName = file.getAbsolutePath().replace(absoluteBasePath, "");
            if (entryName.startsWith("/")) entryName = entryName.substring(1);
            String name = file.getName();

            if (file.isDirectory()) {
                // Directories add no entry of their own, so empty folders are not in the archive.
                File[] listFiles = file.listFiles();
                for (int i = 0; i < listFiles.length; i++) {
                    // 递归处理
                    zipFile(zos, listFiles[i], absoluteBasePath, zipListener);
                }
            } else {
                boolean ignore = false;
                if (zipListener != null) {
                    ignore = zipListener.zipPdf(file);
                }
                LogUtils.e("打包文件：" + file.getName() + " ignorePdf = " + ignore);
                // After this, "ignore" means "write the file". Only a .pdf for which the listener
                // returns true is skipped.
                if (file.getName().endsWith(".pdf") && ignore) {
                    ignore = false;
                    LogUtils.e("不打包PDF");
                } else ignore = true;
                if (ignore) {
                    // 读取文件内容
                    byte[] buf = new byte[4096];
                    fis = new FileInputStream(file);
                    zos.putNextEntry(new ZipEntry(entryName));
                    int len = 0;
                    while ((len = fis.read(buf)) != -1) {
                        zos.write(buf, 0, len);
                    }
                    if (zipListener != null) {
                        // Called after the data is written but before the entry is closed.
                        zipListener.zipFile(file);
                    }
                    zos.closeEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fis != null) fis.close();
        }
    }

    /**
     * 将文件列表打包成zip文件，先写入临时文件再移动到目标路径
     */
    public static boolean zipFolder(Context context, String zipFileString, List<File> sourceFiles, ZipListener zipListener) throws IOException {
        if (sourceFiles.size() <= 0) {
            return false;
        }
        zipFileString = new File(zipFileString).getAbsolutePath();
        // All entry names are relative to the parent of the first source file.
        String absoluteBasePath = sourceFiles.get(0).getParent();
        ZipOutputStream zos = null;
        File destFile = null;
        File tempFile = null;
        try {
            File zipFile = new File(zipFileString);
            if (!zipFile.exists()) {//创建一个父目录
                File pFile = zipFile.getParentFile();
                if (!pFile.exists()) {
                    pFile.mkdirs();
                }
            }
            // The archive is written to a temporary file in the destination folder and then moved,
            // so the target never holds a half-written zip.
            tempFile = new File(zipFile.getParent() + "/" + Utils.currentTime());
            zos = new ZipOutputStream(new FileOutputStream(tempFile));
            for (int i = 0; i < sourceFiles.size(); i++) {
                zipFile(zos, sourceFiles.get(i), absoluteBasePath, zipListener);
            }
            zos.flush();
            zos.close();
            File file = new File(tempFile.getAbsolutePath());
            // 校验生成的zip文件
            ZipFile zipfile = new ZipFile(file);
            zipfile.close();
            destFile = zipFile;
            boolean moved = FileUtils.renameOrMoveFile(tempFile, destFile);
            XLog.dbg("zipFolder: " + moved);
            if (!moved) {
                return false;
            }
        } catch (IOException e) {
            XLog.errorCurrent(e);
            return false;
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            if (zos != null) zos.close();
        }
        return true;
    }

    public interface ZipListener {

        /**
         * @return true if need ignore
         */
        boolean zipPdf(File file);

        void zipFile(File file);

    }
}
