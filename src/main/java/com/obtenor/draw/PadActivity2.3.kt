package com.obtenor.draw

import android.app.Dialog
import android.view.View
import com.britefen.net.HuaweiDriveSyncManager
import com.britefen.net.ShareSyncManager
import com.britefen.net.WebDavSyncManager
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.baidusync.BaiduSyncManager
import com.obtenor.draw.dialog.CreateFolderDialog
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

