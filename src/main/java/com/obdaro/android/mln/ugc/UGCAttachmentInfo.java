package com.obdaro.android.mln.ugc;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

/**
 * A photo or video the user attached to a story, copied to a local file
 */
public class UGCAttachmentInfo {

    public enum Type {
        PHOTO, VIDEO
    }

    private final String fileLocation;
    private final Type fileType;
    private final long fileSize;
    private final Optional<String> mimeType;

    public UGCAttachmentInfo(String fileLocation, Type fileType, long fileSize, Optional<String> mimeType) {
        this.fileLocation = fileLocation;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public Type getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * @return the mime type reported by the source, else a generic one for the type
     */
    public String getMimeType() {
        return mimeType.or(Type.VIDEO.equals(fileType) ? "video/*" : "image/*");
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("fileLocation", fileLocation)
                .add("fileType", fileType)
                .add("fileSize", fileSize)
                .add("mimeType", mimeType)
                .toString();
    }
}
