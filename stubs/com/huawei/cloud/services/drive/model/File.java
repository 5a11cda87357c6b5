// Stand-in for Huawei Drive SDK's com.huawei.cloud.services.drive.model.File (served by no registry):
// the metadata of one Drive entry.
package com.huawei.cloud.services.drive.model;

import com.huawei.cloud.base.util.DateTime;

public class File {
    private String fileName;
    private String id;
    private String mimeType;
    private Long size;
    private Boolean recycled;
    private DateTime editedTime;
    private DateTime createdTime;

    public String getFileName() { return fileName; }
    public File setFileName(String fileName) { this.fileName = fileName; return this; }
    public String getId() { return id; }
    public File setId(String id) { this.id = id; return this; }
    public String getMimeType() { return mimeType; }
    public File setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
    public Long getSize() { return size; }
    public File setSize(Long size) { this.size = size; return this; }
    public Boolean getRecycled() { return recycled; }
    public File setRecycled(Boolean recycled) { this.recycled = recycled; return this; }
    public DateTime getEditedTime() { return editedTime; }
    public File setEditedTime(DateTime editedTime) { this.editedTime = editedTime; return this; }
    public DateTime getCreatedTime() { return createdTime; }
    public File setCreatedTime(DateTime createdTime) { this.createdTime = createdTime; return this; }
}
