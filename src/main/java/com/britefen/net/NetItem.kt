/*
 * NetItem turns entries from several storage sources into one mutable record: WebDAV resources,
 * Huawei Drive files, Dropbox folder and file metadata, or a bare path. Each secondary constructor
 * first delegates to the DavResource constructor with null, which leaves the defaults: empty
 * strings, false, zero and null dates. It then overwrites only the fields its source supplies.
 */
package com.britefen.net

import androidx.annotation.Keep
import com.huawei.cloud.services.drive.model.File
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import com.dropbox.core.v2.files.Metadata
import com.github.sardine.DavResource
import java.util.Date

@Keep
class NetItem {
    /**
     * When dav is null every field falls back to its default, and a missing contentLength becomes
     * a length of 0.
     */
    constructor(dav: DavResource?) {
        name = dav?.name ?: ""
        displayname = dav?.displayName
        contentType = dav?.contentType ?: ""
        path = dav?.path ?: ""
        modified = dav?.modified
        creation = dav?.creation
        isDirectory = dav?.isDirectory ?: false
        length = dav?.contentLength?.toLong() ?: 0
    }

    /**
     * Only the name and path fields are filled, so length stays 0 and isDirectory stays false.
     */
    constructor( path:String ) : this(null as DavResource?){
        name = FileUtils.getFileName(path)
        displayname = FileUtils.getFileName(path)
        this.path = path
    }


    constructor(file: File) : this(null as DavResource?) {
        // Name keeps the last segment from getFileName, while path below strips every occurrence
        // of root plus slash; with root "R", "R/notes/a.txt" becomes "notes/a.txt".
        name = FileUtils.getFileName(file.fileName)
        displayname = FileUtils.getFileName(file.fileName)

        modified = Date(file.editedTime.value)
        creation = Date(file.createdTime.value)
        isDirectory = DriveHelper.isFolder(file)
        // path relative to the root folder
        path = file.fileName.replace(HuaweiAuthHelper.rootFolderPath() + "/", "")
        id = file.id
        length = file.size.toLong()
        contentType = file.mimeType
        recycled = file.recycled
    }

    constructor( fileMetadata: FolderMetadata ) : this(null as DavResource?) {
        // Folders get no dates here, so modified and creation stay null.
        name = fileMetadata.name
        displayname = fileMetadata.name
        // Entries of type FolderMetadata are always folders with zero length, while entries of type FileMetadata are
        // always files.
        isDirectory = true
        path = fileMetadata.pathDisplay
        id = fileMetadata.id
        length = 0
    }


    constructor( fileMetadata: FileMetadata ) : this(null as DavResource?) {
        name = fileMetadata.name
        displayname = fileMetadata.name
        // Only serverModified is read, so it fills both dates.
        modified = fileMetadata.serverModified
        creation = fileMetadata.serverModified
        isDirectory = false
        path = fileMetadata.pathDisplay
        id = fileMetadata.id
        length = fileMetadata.size.toLong()
    }

    var name = ""
    var displayname: String ?= null
    var contentType = ""
    var path = ""
    var length: Long = 0
    var modified : Date ?= null
    var creation : Date ?= null
    var isDirectory = false
    /**
     * Stays empty for WebDAV and path-only items, since only the Huawei and Dropbox constructors
     * set it.
     */
    var id = ""
    var recycled = false

    /**
     * isDirectory and length are never set here, so they stay false and 0 whatever the entry
     * actually is.
     */
    constructor( metadata: Metadata ) : this(null as DavResource?) {
        name = metadata.name
        displayname = metadata.name
        // The first character is cut without a check, so pathDisplay must be non-empty or substring
        // throws; "/notes/a.txt" becomes "notes/a.txt".
        path = metadata.pathDisplay

        // drop the leading slash
        path = path.substring(1)
    }

    override fun toString(): String {
        return Utils.gsonToString(this)
    }
}
