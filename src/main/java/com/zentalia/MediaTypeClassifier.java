package com.zentalia;

/**
 * Sorts a MIME type into the media store collection a received file belongs to.
 */
final class MediaTypeClassifier {
    static final int MEDIA_TYPE_OTHER = 0;
    static final int MEDIA_TYPE_AUDIO = 1;
    static final int MEDIA_TYPE_IMAGE = 8;
    static final int MEDIA_TYPE_VIDEO = 14;

    private MediaTypeClassifier() {
    }

    static int getMediaType(String mime) {
        if (mime == null) return MEDIA_TYPE_OTHER;
        if (mime.startsWith("audio/")) return MEDIA_TYPE_AUDIO;
        if (mime.startsWith("image/")) return MEDIA_TYPE_IMAGE;
        if (mime.startsWith("video/")) return MEDIA_TYPE_VIDEO;
        return MEDIA_TYPE_OTHER;
    }
}
