package com.britefen.net

import androidx.annotation.Keep
import com.huawei.cloud.services.drive.model.File
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import e.d.a.g0.o.n0
import e.d.a.g0.o.s
import e.d.a.g0.o.v
import e.k.a.a
import java.util.Date

/**
 * Keeps field names intact for the Gson output of toString.
 */
@Keep
class NetItem {
    /**
     * Every other constructor delegates here with null, so each starts from these defaults: empty
     * strings, zero length, no dates and not a directory.
     */
    constructor(dav: a?) {
        name = dav?.z() ?: ""
        displayname = dav?.t()
        contentType = dav?.o() ?: ""
        path = dav?.A() ?: ""
        modified = dav?.x()
        creation = dav?.q()
        isDirectory = dav?.E() ?: false
        length = dav?.n()?.toLong() ?: 0
    }

    constructor( path:String ) : this(null as a?){
        name = FileUtils.getFileName(path)
        displayname = FileUtils.getFileName(path)
        this.path = path
    }


    constructor(file: File) : this(null as a?) {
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

    constructor( fileMetadata: v ) : this(null as a?) {
        name = fileMetadata.a()
        displayname = fileMetadata.a()
        // Entries of type v are always folders with zero length, while entries of type s are
        // always files.
        isDirectory = true
        path = fileMetadata.b()
        id = fileMetadata.d()
        length = 0
    }


    constructor( fileMetadata: s ) : this(null as a?) {
        name = fileMetadata.a()
        displayname = fileMetadata.a()
        modified = fileMetadata.e()
        creation = fileMetadata.e()
        isDirectory = false
        path = fileMetadata.b()
        id = fileMetadata.d()
        length = fileMetadata.f().toLong()
    }

    var name = ""
    var displayname: String ?= null
    var contentType = ""
    var path = ""
    var length: Long = 0
    var modified : Date ?= null
    var creation : Date ?= null
    var isDirectory = false
    var id = ""
    var recycled = false

    constructor( metadata: n0 ) : this(null as a?) {
        displayname = metadata.a()
        // The first character is cut without a check, so b() must be non-empty or substring
        // throws; "/notes/a.txt" becomes "notes/a.txt".
        path = metadata.b()

        // drop the leading slash
        path = path.substring(1)
    }

    override fun toString(): String {
        return Utils.gsonToString(this)
    }
}
