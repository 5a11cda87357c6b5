package com.obtenor.draw

import android.app.Dialog
import android.view.View
import android.widget.RadioGroup
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.MessageDialog
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import java.io.File

