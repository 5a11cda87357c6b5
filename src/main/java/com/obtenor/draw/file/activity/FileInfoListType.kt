package com.obtenor.draw.file.activity

import com.obtenor.meetingpad.data.file.model.FileInfo
import e.f.b.x.a

/**
 * Concrete subclass that fixes the type argument of a to List<FileInfo>.
 */
class FileInfoListType : a<List<FileInfo>>()
