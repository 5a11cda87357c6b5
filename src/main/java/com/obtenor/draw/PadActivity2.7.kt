/*
 * Holds file-private, process-wide colour picker state: an optional square picker adapter, an
 * optional colour panel view and the current colour as an Int.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.padActivityFeatures.Export
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.widget.AppWidget
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import f.a.p.d_2
import java.io.File

/**
 * Top-level and private, so only this file can reach it and one copy is shared for the whole
 * process; null until assigned.
 */
private var adapter: SquareColorPickerAdapter? = null
private var mColorPickerView: ColorPanelView? = null

/**
 * Plain Int starting at 0 before any assignment.
 */
private var currentColor = 0

