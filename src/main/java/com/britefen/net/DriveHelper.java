package com.britefen.net;

import com.huawei.cloud.services.drive.model.File;

/**
 * Huawei Drive entry types.
 */
public final class DriveHelper {
    public static final String FOLDER_MIME_TYPE = "application/vnd.huawei-apps.folder";

    private DriveHelper() {
    }

    public static boolean isFolder(File file) {
        return isFolder(file.getMimeType());
    }

    public static boolean isFolder(String mimeType) {
        return FOLDER_MIME_TYPE.equals(mimeType);
    }
}
