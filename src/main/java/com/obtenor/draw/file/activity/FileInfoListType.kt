package com.obtenor.draw.file.activity

import com.obtenor.meetingpad.data.file.model.FileInfo
import com.google.gson.reflect.TypeToken

/**
 * Concrete subclass that fixes the type argument of TypeToken to List<FileInfo>.
 */
class FileInfoListType : TypeToken<List<FileInfo>>()
