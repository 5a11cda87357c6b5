package com.obtenor.draw

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.MessageDialog
import com.obtenor.paint.PaintView
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.zhouyou.view.seekbar.SignSeekBar

