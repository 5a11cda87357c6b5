/*
 * Builds and wires the pad's shape tool: the shape picker list, the shape settings dialog with
 * stroke and fill swatches, stroke width and opacity seek bars, and a checkbox that keeps shape
 * colors separate from the pen. Every handler writes its choice to the panel managers from
 * BaseActivity.getPanelManagers() and to the shared mUserData shape settings, then persists it
 * through saveNoteUserData. initShapeView must run before showShapes, because showShapes reuses
 * the ShapeAdapter that initShapeView installs on mShapeList. showShapes calls updateShapeViews,
 * which pads the saved color lists through initColors and sends swatch clicks to setShapeColor or
 * to the color pickers.
 */
package com.obtenor.draw.padActivityFeatures

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity.Companion.mUserData
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.setPenWidthColor
import com.obtenor.draw.setPanelMode
import com.obtenor.draw.showShapeFillColorPicker
import com.obtenor.draw.showShapePenColorPicker
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.BothSpaceItemDecoration
import com.obtenor.draw.views.adapter.ShapeAdapter
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.paint.PaintView
import com.obtenor.paint.drawable.ShapeMaterial
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.zhouyou.view.seekbar.SignSeekBar

/**
 * Holds no state of its own. Every function is in the companion object and works on the
 * PadActivity passed in and on the global mUserData.
 */
class ShapeFeatures {
    companion object {
        /**
         * Binds an opacity seek bar to the stroke alpha. Only user drags change the panels and the
         * saved shapeInfo.alpha. Programmatic setProgress calls reach only the save call at the
         * end.
         */
        fun alphaProgress(activity: PadActivity, progress: SignSeekBar, text: TextView) {
            progress.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
                override fun onProgressChanged(
                    bar: SignSeekBar?,
                    progressValue: Int,
                    progressFloat: Float,
                    fromUser: Boolean
                ) {
                    if (fromUser) {
                        // Maps the 0..100 percentage to 0..255. For example, 50 gives 255*50/100 =
                        // 127, plus 1 = 128, and 100 gives 256, which the clamp below lowers to
                        // 255.
                        var alpha = 255 * progressValue / 100 + 1
                        if (alpha > 255) {
                            alpha = 255
                        }
                        if (alpha < 0) {
                            alpha = 0
                        }
                        // Every panel manager gets the same alpha, so all panels draw shapes at
                        // one opacity.
                        for (panelManager in BaseActivity.getPanelManagers()) {
                            panelManager.strokeAlpha = alpha
                        }
                        mUserData!!.shapeInfo.alpha = alpha
                        // Refreshes the percentage label from the clamped alpha rather than from
                        // the raw progress value.
                        valueText(text, alpha)
                        activity.saveNoteUserData()
                    }
                    activity.saveNoteUserData()
                }

                override fun getProgressOnActionUp(
                    bar: SignSeekBar?,
                    progressValue: Int,
                    progressFloat: Float
                ) {
                }

                override fun getProgressOnFinally(
                    bar: SignSeekBar?,
                    progressValue: Int,
                    progressFloat: Float,
                    fromUser: Boolean
                ) {
                }
            })
        }

        /**
         * Tops up mUserData's shapeColors and shapeFillColors to four entries each, using the
         * matching preset slots. Entries already stored are never replaced. Slot 0 of both presets
         * is transparent, and the draw-type rules elsewhere in this file rely on index 0.
         */
        fun initColors(activity: Activity) {
            val presetShapeColor = intArrayOf(
                Color.TRANSPARENT,
                activity.getColor(R.color.color4),
                activity.getColor(R.color.color9),
                activity.getColor(R.color.color11)
            )
            val presetShapeFillColor = intArrayOf(
                Color.TRANSPARENT,
                activity.getColor(R.color.color6),
                activity.getColor(R.color.color8),
                activity.getColor(R.color.color11)
            )
            // Fill up the missing preset entries, up to four of each
            val shapeColorCount = mUserData?.shapeColors?.size
            // Appends presets from the first missing index through index 3. For example, a list
            // holding two colors gets preset[2] and preset[3], a list already holding four or more
            // is left as it is, and a null mUserData adds nothing.
            if (shapeColorCount != null && shapeColorCount <= 3) {
                for (i in shapeColorCount..3) {
                    mUserData?.shapeColors?.add(presetShapeColor[i])
                }
            }
            val shapeFillColorCount = mUserData?.shapeFillColors?.size
            if (shapeFillColorCount != null && shapeFillColorCount <= 3) {
                for (i in shapeFillColorCount..3) {
                    mUserData?.shapeFillColors?.add(presetShapeFillColor[i])
                }
            }
        }

        /**
         * Creates the shape list view on first use, then on every call reinstalls the shape button
         * handler and a new ShapeAdapter. Call it again after the toolbar orientation changes so
         * the list direction follows.
         */
        fun initShapeView(activity: PadActivity) {
            // The inflation, the shape arrays and the initial sub-mode happen only once per
            // activity, because afterwards mShapeListView is non-null.
            if (activity.mShapeListView == null) {
                val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                activity.mShapeListView = inflater.inflate(R.layout.shape_list_layout, null) as ViewGroup
                activity.mShapeList =
                    activity.mShapeListView?.findViewById<View>(R.id.shape_list_view) as RecyclerView

                // Icon order defines list positions. The adapter's click position indexes
                // shapeTypes, so the two arrays must stay the same length and in the same order.
                activity.shapeIds = intArrayOf(
                    R.drawable.ic_shape_line,
                    R.drawable.ic_shape_dash_line,
                    R.drawable.ic_shape_bezier,
                    R.drawable.ic_shape_arrow,
                    R.drawable.ic_shape_both_arrow,
                    R.drawable.ic_shape_rectangle,
                    R.drawable.ic_shape_circle,
                    R.drawable.ic_shape_pentagram,
                    R.drawable.ic_shape_triangle,
                    R.drawable.ic_shape_right_triangle,
                    R.drawable.ic_shape_cube,
                    R.drawable.ic_shape_sphere,
                    R.drawable.ic_shape_cylinder,
                    R.drawable.ic_shape_cone,
                    R.drawable.ic_shape_triangular_pyramid,
                    R.drawable.ic_shape_triangular_prism,
                    R.drawable.ic_shape_pyramid,
                    R.drawable.ic_shape_half_sphere
                )
                // Shape type ids, in the same order as shapeIds
                activity.shapeTypes = intArrayOf(
                    4, 5, 21, 6, 7, 0, 1, 20, 2, 3, 13, 10, 8, 12, 16, 15, 17, 9
                )
                activity.mShapeListView?.setVisibility(View.GONE)
                // Starts every panel on the first listed shape type so a shape is already selected
                // before the user picks one.
                for (panelManager in BaseActivity.getPanelManagers()) {
                    panelManager.setSubMode(activity.shapeTypes[0])
                }
                activity.shapePenView?.setOnClickListener { v2 ->
                    SensorsDataAutoTrackHelper.trackViewOnClick(v2)
                }
            }
            // Clicking the shape button clears the current pen box tool, opens the shape dialog
            // and switches the active panel into shape mode with the right colors.
            activity.mShapeButton!!.setOnClickListener { v ->
                var colors: Boolean
                // Passing null detaches the pen box selection, so the shape settings below come
                // from mUserData and not from a saved tool.
                activity.penBox?.updateCurrentToolInfo(null)
                activity.showShapes(v)
                // Falls back to an alpha of 10 when no shape info exists. The branches below may
                // overwrite this value.
                BaseActivity.getActivatedPanelManager()?.strokeAlpha = mUserData?.shapeInfo?.alpha ?: 10
                val activatedPanelManager = BaseActivity.getActivatedPanelManager()
                if (activatedPanelManager != null) {
                    // Color and mode are read before setPanelMode(5), so mode still holds the mode
                    // the panel was in before the click.
                    val penColor = activatedPanelManager.penColor
                    val mode = activatedPanelManager.mode
                    // panel mode 5 is the shape drawing mode
                    activity.setPanelMode(5)
                    // colors is true when shape colors follow the pen, meaning shapeInfo exists
                    // and is not independent.
                    if (mUserData != null && mUserData!!.shapeInfo != null && !mUserData!!.shapeInfo.isIndependent) {
                        colors = true
                    } else {
                        colors = false
                    }
                    if (colors) {
                        // In follow-pen mode every panel takes the active pen color with a
                        // transparent fill, so shapes start as outlines.
                        for (panelManager in BaseActivity.getPanelManagers()) {
                            panelManager.penColor = penColor
                            panelManager.fillColor = Color.TRANSPARENT
                        }
                        // Caps the stroke at the pixel width of pen size 5, so a thick pen does
                        // not carry over into shapes.
                        if (activatedPanelManager.penWidth > activity.penWidthToPixel(5f)) {
                            activatedPanelManager.penWidth = activity.penWidthToPixel(5f)
                        }
                        activatedPanelManager.strokeAlpha = 255
                    } else if (mode != 5 && mUserData != null) {
                        val penWidth = mUserData!!.shapeInfo.strokeWidth
                        // getOrNull guards against a saved index beyond the list. In that case the
                        // panels keep their current stroke color, width and alpha.
                        val color: Int? = mUserData!!.shapeColors.getOrNull(mUserData!!.shapeColorIndex)
                        if (color != null) {
                            for (panelManager in BaseActivity.getPanelManagers()) {
                                panelManager.penColor = color
                                panelManager.penWidth = penWidth
                                panelManager.strokeAlpha = mUserData!!.shapeInfo.alpha
                            }
                        }
                        val fillColor: Int? =
                            mUserData!!.shapeFillColors.getOrNull(mUserData!!.shapeFillColorIndex)
                        if (fillColor != null) {
                            for (panelManager in BaseActivity.getPanelManagers()) {
                                panelManager.fillColor = fillColor
                            }
                        }
                    }
                }
                // Closes the eraser box so it does not stay open next to the shape dialog.
                if (activity.eraseBox != null) {
                    activity.eraseBox!!.hide()
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
            // One ShapeData is built per icon, carrying only the matching shape type id.
            val shapeDataList = arrayListOf<ShapeAdapter.ShapeData>()
            for (i in activity.shapeIds.indices) {
                val shapeData = ShapeAdapter.ShapeData()
                shapeData.shapeType = activity.shapeTypes[i]
                shapeDataList.add(shapeData)
            }
            // The list runs across the toolbar: a vertical toolbar gets a horizontal list, and a
            // horizontal toolbar gets a vertical one.
            val lm = LinearLayoutManager(activity)
            if (activity.isHVToolbarVertical) {
                lm.orientation = LinearLayoutManager.HORIZONTAL
            } else {
                lm.orientation = LinearLayoutManager.VERTICAL
            }
            activity.mShapeList!!.layoutManager = lm
            val adapter = ShapeAdapter(
                activity, shapeDataList)
            activity.mShapeList!!.adapter = adapter
            // mShapeList survives repeated calls, so the decoration is added only once to avoid
            // stacking spacing.
            if (activity.mShapeList!!.itemDecorationCount == 0) {
                activity.mShapeList!!.addItemDecoration(
                    BothSpaceItemDecoration(
                        activity.resources.getDimensionPixelSize(R.dimen.default_padding)
                    )
                )
            }
            // Selecting an item switches every panel to that position's shape type through
            // setShapeMode.
            adapter.setOnItemClickListener { itemView: View?, position: Int ->
                activity.setShapeMode(
                    activity.shapeTypes[position]
                )
            }
        }

        /**
         * Handles a tap on stroke swatch index. A second tap on an already selected swatch other
         * than the first opens the pen color picker. Otherwise the swatch is selected, its color
         * goes to every panel and to shapeInfo, and the draw type is recomputed.
         */
        fun setShapeColor(
            padActivity: PadActivity,
            view: SvgView,
            colorViews: List<SvgView>,
            index: Int
        ) {
            // Matches initColors' stroke presets. It is used when the saved list is too short to
            // hold index.
            val defaultShapeColor = intArrayOf(
                Color.TRANSPARENT,
                padActivity.getColor(R.color.color4),
                padActivity.getColor(R.color.color9),
                padActivity.getColor(R.color.color11)
            )
            // Slot 0 is the transparent "no stroke" choice, so it never opens a picker, even when
            // it is already selected.
            if (index != 0 && view.isActivated) {
                padActivity.showShapePenColorPicker(view, index)
                return
            }
            for (colorView in colorViews) {
                colorView.setActivated(false)
            }
            view.setActivated(true)
            for (manager in BaseActivity.getPanelManagers()) {
                // Repeated for each manager. With index -1, as sent by updateShapeViews in shared
                // mode, size < 0 is false, and getOrNull(-1) in the else branch yields null, so
                // only the draw type below is reapplied.
                if (mUserData!!.shapeColors.size < index + 1) {
                    val penColor = defaultShapeColor.getOrNull(index)
                    if (penColor != null) {
                        manager.setPenColor(penColor, false)
                        mUserData?.shapeInfo?.color = penColor
                        setPenWidthColor(padActivity, view, penColor)
                        if (mUserData != null) mUserData!!.shapeColorIndex = index
                        padActivity.saveNoteUserData()
                    }
                } else {
                    // Uses the user's stored color for this slot, which may have been changed
                    // earlier through the picker.
                    val penColor: Int? = mUserData?.shapeColors?.getOrNull(index)
                    if (penColor != null) {
                        manager?.setPenColor(penColor, false)
                        mUserData?.shapeInfo?.color = penColor
                        setPenWidthColor(padActivity, view, penColor)
                        if (mUserData != null) mUserData!!.shapeColorIndex = index
                        padActivity.saveNoteUserData()
                    }
                }
                // Stroke slot 0 (transparent) means fill only, and fill slot 0 (transparent) means
                // stroke only. Anything else draws both. For example, stroke index 2 with fill
                // index 0 gives stroke.
                if (mUserData != null) {
                    if (mUserData!!.shapeColorIndex == 0) {
                        manager.setDrawShapeType(ShapeMaterial.DrawType.fill)
                    } else if (mUserData!!.shapeFillColorIndex == 0) {
                        manager.setDrawShapeType(ShapeMaterial.DrawType.stroke)
                    } else {
                        manager.setDrawShapeType(ShapeMaterial.DrawType.fillStroke)
                    }
                }
            }
        }

        /**
         * Inflates and shows the shape settings dialog anchored at v. inPenBox switches the footer
         * to a remove button and makes shape, width and color changes update the pen box's current
         * tool. fillInPen is not read here.
         */
        fun showShapes(
            activity: PadActivity,
            v: View,
            inPenBox: Boolean = false,
            fillInPen: Boolean = false
        ) {
            val contentView = activity.inflaterLayout(R.layout.shape_select_layout)
            val shapeList = contentView.findViewById<RecyclerView>(R.id.shape_list_view)
            val penWidthSeekbar = contentView.findViewById<SignSeekBar>(R.id.pen_width_seekbar)
            val fillClarity = contentView.findViewById<SignSeekBar>(R.id.shape_fill_clarity)
            SkinManager.setSignSeekbarTheme(activity, penWidthSeekbar)
            SkinManager.setSignSeekbarTheme(activity, fillClarity)
            val alphaValue = contentView.findViewById<TextView>(R.id.shape_fill_clarity_value)
            val removeButton = contentView.findViewById<SvgView>(R.id.add_to_penbox)
            val remove = contentView.findViewById<SvgView>(R.id.remove)
            val remove_layout = contentView.findViewById<View>(R.id.ll_remove)
            val collection_layout = contentView.findViewById<View>(R.id.ll_collection)
            // Integer percentage of the saved alpha. For example, 128*100/255 = 50.
            val shapeClarity = mUserData!!.shapeInfo.alpha * 100 / 255
            if (alphaValue != null) {
                // Uses the same label format as valueText, so the text stays the same after the
                // first drag.
                val opacity = PaintView.context.getString(R.string.opacity)
                alphaValue.text =
                    opacity + String.format(": %2d%%", shapeClarity)
            }
            val shapeColor1 = contentView.findViewById<View>(R.id.shape_color1) as SvgView
            val shapeColor2 = contentView.findViewById<View>(R.id.shape_color2) as SvgView
            val shapeColor3 = contentView.findViewById<View>(R.id.shape_color3) as SvgView
            val shapeColor4 = contentView.findViewById<View>(R.id.shape_color4) as SvgView
            val shapeColors: MutableList<SvgView> =
                mutableListOf(shapeColor1, shapeColor2, shapeColor3, shapeColor4)
            val shapeFillColor1 = contentView.findViewById<View>(R.id.fill_color1) as SvgView
            val shapeFillColor2 = contentView.findViewById<View>(R.id.fill_color2) as SvgView
            val shapeFillColor3 = contentView.findViewById<View>(R.id.fill_color3) as SvgView
            val shapeFillColor4 = contentView.findViewById<View>(R.id.fill_color4) as SvgView
            val shapeFillColors: MutableList<SvgView> = mutableListOf(
                shapeFillColor1,
                shapeFillColor2,
                shapeFillColor3,
                shapeFillColor4
            )
            val independentLayout = contentView.findViewById<View>(R.id.shape_independent_layout)
            val independent = contentView.findViewById<CheckBox>(R.id.shape_independent)
            SkinManager.setCheckBoxTheme(activity, independent)
            // The checkbox reflects the saved flag only when a panel is active. Otherwise it keeps
            // its layout default.
            if (BaseActivity.getActivatedPanelManager() != null) {
                independent.isChecked = mUserData!!.shapeInfo.isIndependent
            }
            // Toggling independence saves the flag at once and rebuilds the swatches, because the
            // two modes show different swatch sets.
            independent.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                mUserData!!.shapeInfo.isIndependent = isChecked
                activity.saveNoteUserData()
                activity.updateShapeViews(shapeColors, shapeFillColors)
                SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)
            }
            // The whole row toggles the checkbox. That change fires the listener above, so the
            // flag is saved only once, there.
            independentLayout.setOnClickListener { v2: View? ->
                val isChecked: Boolean = !independent.isChecked
                independent.isChecked = isChecked
                SensorsDataAutoTrackHelper.trackViewOnClick(v2)
            }
            // Pen box dialogs offer removal of the tool, and toolbar dialogs offer adding it to
            // the pen box.
            if (inPenBox) {
                collection_layout.hide()
                remove_layout.show()
            } else {
                collection_layout.show()
                remove_layout.hide()
            }
            // The dialog shows the shapes in a grid of six columns.
            shapeList.layoutManager = WrapContentGridLayoutManager(activity, 6)
            // The adapter object from mShapeList, set up in initShapeView, is reused. Its click
            // listener is replaced here so a pick also updates the pen box tool when inPenBox is
            // set.
            if (activity.mShapeList != null && activity.mShapeList!!.adapter != null) {
                val adapter =
                    activity.mShapeList!!.adapter as ShapeAdapter?
                adapter!!.setOnItemClickListener { itemView, position ->
                    activity.setShapeMode(activity.shapeTypes[position])
                    if (inPenBox) {
                        val penBox = activity.penBox
                        if (penBox != null) {
                            val savedToolInfo = penBox.currentToolInfo
                            if (savedToolInfo != null) {
                                // getOrNull keeps an out-of-range position from throwing. The
                                // saved shape type changes only when the tool already carries
                                // shapeData.
                                val shapeType = activity.shapeTypes.getOrNull(position)
                                if (shapeType != null && savedToolInfo.shapeData != null) {
                                    savedToolInfo.shapeData?.shapeType = shapeType
                                }
                                activity.penBox?.updateCurrentToolInfo(savedToolInfo)
                            }
                        }
                    }
                }
                shapeList.adapter = adapter
            }
            // contentView is inflated fresh on each call, so one decoration per dialog is enough
            // here.
            shapeList.addItemDecoration(
                BothSpaceItemDecoration(
                    activity.resources.getDimensionPixelSize(R.dimen.default_padding_x2)
                )
            )
            val shapeColor: MutableList<Int>? = mUserData?.shapeColors
            // True only when mUserData exists and its shapeColors list is empty, checked before
            // updateShapeViews can pad it through initColors.
            val isShapeColorsPassed = shapeColor?.isEmpty() ?: false
            activity.updateShapeViews(shapeColors, shapeFillColors)
            val activatedPanelManager = BaseActivity.getActivatedPanelManager()
            if (activatedPanelManager != null) {
                // Outside shape mode, the width slider shows the saved shape stroke width and the
                // draw type is derived from the saved indices. Inside shape mode, it shows the
                // panel's live width.
                if (activatedPanelManager.mode != 5) {
                    var penWidth: Float =
                        activatedPanelManager.penWidth
                    if (mUserData != null && mUserData!!.shapeInfo != null) {
                        penWidth = mUserData!!.shapeInfo.strokeWidth
                    }
                    // The stored width is in pixels. pixelToPenWidth converts it back to the
                    // slider's pen-size scale.
                    penWidthSeekbar.setProgress(activity.pixelToPenWidth(penWidth).toFloat())
                    if (mUserData != null) {
                        if (mUserData!!.shapeColorIndex == 0) {
                            activatedPanelManager.setDrawShapeType(ShapeMaterial.DrawType.fill)
                        } else if (mUserData!!.shapeFillColorIndex == 0) {
                            activatedPanelManager.setDrawShapeType(ShapeMaterial.DrawType.stroke)
                        } else {
                            activatedPanelManager.setDrawShapeType(ShapeMaterial.DrawType.fillStroke)
                        }
                    }
                } else {
                    penWidthSeekbar.setProgress(
                        activity.pixelToPenWidth(
                            activatedPanelManager.penWidth
                        ).toFloat()
                    )
                }
                if (mUserData != null && mUserData!!.shapeInfo != null) {
                    // Float division keeps fractional percentages on the slider. For example,
                    // alpha 128 gives about 50.2.
                    fillClarity.setProgress(mUserData!!.shapeInfo.alpha * 100 / 255f)
                }
            }
            // User drags set the same pixel width on every panel and store it as the shape stroke
            // width, so the next shape-mode entry restores it.
            penWidthSeekbar.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
                override fun onProgressChanged(
                    bar: SignSeekBar?,
                    progressValue: Int,
                    progressFloat: Float,
                    fromUser: Boolean
                ) {
                    if (fromUser) {
                        for (manager in BaseActivity.getPanelManagers()) {
                            manager.penWidth = activity.penWidthToPixel(progressFloat)
                        }
                        mUserData!!.shapeInfo.strokeWidth = activity.penWidthToPixel(progressFloat)
                        activity.saveNoteUserData()
                    }
                }

                override fun getProgressOnActionUp(
                    bar: SignSeekBar?,
                    progressValue: Int,
                    progressFloat: Float
                ) {
                }

                override fun getProgressOnFinally(
                    bar: SignSeekBar?,
                    progressValue: Int,
                    progressFloat: Float,
                    fromUser: Boolean
                ) {
                }
            })
            // The fill opacity slider shares the alpha logic used by the standalone opacity
            // control.
            alphaProgress(activity, fillClarity, alphaValue)
            // The view is named removeButton, but tapping it saves the shape tool into the pen
            // box.
            removeButton.setOnClickListener { v2 ->
                activity.saveToolToPenBox(ToolsInfo.ToolsType.TYPE_SHAPE)
                SensorsDataAutoTrackHelper.trackViewOnClick(v2)
            }
            // Declared before the remove listener so the lambda reads whatever dialog is assigned
            // later. If no dialog is shown it stays null, and dismiss is skipped.
            var dialog: Dialog? = null
            if (remove != null) {
                remove.setOnClickListener { v2 ->
                    activity.penBox?.removeTool()
                    dialog?.dismiss()
                    SensorsDataAutoTrackHelper.trackViewOnClick(v2)
                }
            }
            // In the pen box, a position of left or right sets the flag. Elsewhere, the toolbar's
            // vertical orientation does. The value is passed to DialogUtils.showDialog.
            var isLeft = if (inPenBox) {
                activity.penBox?.position === PenBoxData.Position.left ||
                activity.penBox?.position === PenBoxData.Position.right
            } else {
                activity.isHVToolbarVertical
            }
            val dialogPanelManager = BaseActivity.getActivatedPanelManager()
            // The dialog opens only with an active panel and either an empty shapeColors list or
            // the panel already in shape mode.
            if (dialogPanelManager != null &&
                (isShapeColorsPassed || dialogPanelManager.mode == 5)
            ) {
                // The lambda runs when the dialog is dismissed. In the pen box, it copies the
                // active panel's final width, colors and alpha into the current tool.
                dialog = DialogUtils.showDialog(activity, contentView, v, isLeft) { dialogInterface: DialogInterface? ->
                    if (inPenBox) {
                        val penBox = activity.penBox
                        if (penBox != null) {
                            val savedToolInfo = penBox.currentToolInfo
                            if (savedToolInfo != null) {
                                // A missing panel falls back to width 0, while the fill color is
                                // asserted non-null.
                                savedToolInfo.penWidth = BaseActivity.getActivatedPanelManager()?.penWidth ?: 0f
                                savedToolInfo.penColor = BaseActivity.getActivatedPanelManager()?.penColor
                                savedToolInfo.fillColor = BaseActivity.getActivatedPanelManager()?.fillColor!!
                                savedToolInfo.alpha =
                                    BaseActivity.getActivatedPanelManager().strokeAlpha
                                activity.penBox?.updateCurrentToolInfo(savedToolInfo)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Fills the four stroke and four fill swatches for the current mode. Independent mode
         * shows every swatch with its stored color and click handler. Shared mode hides all but
         * the last of each group, which then shows and edits the panel's live colors.
         */
        fun updateShapeViews(
            activity: PadActivity,
            colorViews: List<SvgView>,
            fillColorViews: List<SvgView>
        ) {
            val manager = BaseActivity.getActivatedPanelManager()
            if (manager != null) {
                // The mode is read from the active manager's noteUserData, while the colors and
                // indices below come from mUserData.
                if (manager.noteUserData.shapeInfo.isIndependent) {
                    val oldWidth = manager.noteUserData.shapeInfo.strokeWidth
                    // Ensures four stored colors in each list so every swatch has a color to
                    // paint.
                    initColors(activity)
                    // Each swatch's vector path named "path" is tinted with the stored color at
                    // the same index.
                    for (i in 0..colorViews.size - 1) {
                        val colorView : SvgView? = colorViews.getOrNull(i)
                        var path : RichPath? = colorView?.findRichPathByName("path")
                        if (path != null) {
                            val color: Int? = mUserData?.shapeColors?.getOrNull(i)
                            if (color != null) {
                                path.setFillColor(color)
                            }
                        }
                    }
                    for (colorView in colorViews) {
                        colorView.setActivated(false)
                        colorView.show()
                    }
                    // Highlights the saved selection. An index past the end highlights nothing.
                    val colorView = colorViews.getOrNull(mUserData!!.shapeColorIndex)
                    colorView?.setActivated(true)
                    for (i in 0..colorViews.size - 1) {
                        val colorView = colorViews.getOrNull(i)
                        if (colorView != null) {
                            // i is captured per swatch, so each click reports its own slot to
                            // setShapeColor.
                            colorView.setOnClickListener { v: View? ->
                                setShapeColor(
                                    activity,
                                    colorView,
                                    colorViews,
                                    i
                                )
                                SensorsDataAutoTrackHelper.trackViewOnClick(v)
                            }
                        }
                    }
                    for (fillView in fillColorViews) {
                        fillView.setActivated(false)
                        fillView.show()
                    }
                    val fillColorView = fillColorViews.getOrNull(mUserData!!.shapeFillColorIndex)
                    fillColorView?.setActivated(true)
                    for (i in 0..fillColorViews.size - 1) {
                        val colorView = fillColorViews.getOrNull(i)
                        if (colorView != null) {
                            colorView.setOnClickListener { v: View? ->
                                if (colorView.isActivated && i != 0) {
                                    activity.showShapeFillColorPicker(
                                        colorView,
                                        i,
                                        ShapeMaterial.DrawType.fillStroke
                                    )
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v)
                                    return@setOnClickListener
                                }
                                for (fillView in fillColorViews) {
                                    fillView.setActivated(false)
                                }
                                colorView.setActivated(true)
                                // The fill colour and the draw type below go to every panel manager.
                                if (mUserData != null) mUserData!!.shapeFillColorIndex = i
                                val fillColor : Int? = mUserData?.shapeFillColors?.getOrNull(i)
                                if (fillColor != null) {
                                    for (panelManager in BaseActivity.getPanelManagers()) {
                                        panelManager.fillColor = fillColor
                                    }
                                }
                                activity.saveNoteUserData()
                                // Recomputes the draw type with the same rule as setShapeColor,
                                // now using the new fill index.
                                if (mUserData != null) {
                                    for (panelManager in BaseActivity.getPanelManagers()) {
                                        if (mUserData!!.shapeColorIndex == 0) {
                                            panelManager.setDrawShapeType(ShapeMaterial.DrawType.fill)
                                        } else if (mUserData!!.shapeFillColorIndex == 0) {
                                            panelManager.setDrawShapeType(ShapeMaterial.DrawType.stroke)
                                        } else {
                                            panelManager.setDrawShapeType(ShapeMaterial.DrawType.fillStroke)
                                        }
                                    }
                                }
                                SensorsDataAutoTrackHelper.trackViewOnClick(v)
                            }
                            // Tints the fill swatch with its stored color, matching what was done
                            // for the stroke swatches.
                            val path : RichPath? = colorView.findRichPathByName("path")
                            if (path != null) {
                                val color : Int? = mUserData?.shapeFillColors?.getOrNull(i)
                                if (color != null) {
                                    path.setFillColor(color)
                                }
                            }
                        }
                    }
                } else {
                    // size - 2 stops before the last view, so only the final swatch of each group
                    // stays visible.
                    for (i in 0..colorViews.size - 2) {
                        colorViews.getOrNull(i)?.hide()
                    }
                    val colorView = colorViews.lastOrNull()
                    if (colorView != null) {
                        // Index -1 tells setShapeColor there is no stored slot. A tap on the
                        // selected swatch opens the pen picker. Otherwise only the selection and
                        // draw type change.
                        colorView.setOnClickListener { v: View? ->
                            setShapeColor(
                                activity,
                                colorView,
                                colorViews,
                                -1
                            )
                            SensorsDataAutoTrackHelper.trackViewOnClick(v)
                        }
                        val colorPath : RichPath? = colorView.findRichPathByName("path")
                        // Shows the panel's current pen color, since shared mode has no stored
                        // swatch colors.
                        colorPath?.setFillColor(manager.penColor)
                    }
                    for (i in 0..fillColorViews.size - 2) {
                        fillColorViews.getOrNull(i)?.hide()
                    }
                    val fillColorView = fillColorViews.lastOrNull()
                    if (fillColorView != null) {
                        // Index -1 likewise tells the fill picker there is no stored fill slot.
                        fillColorView.setOnClickListener { v: View? ->
                            activity.showShapeFillColorPicker(
                                fillColorView,
                                -1,
                                ShapeMaterial.DrawType.fillStroke
                            )
                            SensorsDataAutoTrackHelper.trackViewOnClick(v)
                        }
                        val fillPath : RichPath? = fillColorView.findRichPathByName("path")
                        fillPath?.setFillColor(manager.fillColor)
                    }
                }
            }
        }

        /**
         * Formats an alpha of 0..255 as a whole percentage with integer division. For example, 128
         * gives 50, and %2d pads single digits, so 10 gives " 3%".
         */
        fun valueText(text: TextView, alphaValue: Int) {
            val alpha = alphaValue * 100 / 255
            val opacity = PaintView.context.getString(R.string.opacity)
            text.text = opacity + String.format(": %2d%%", alpha)
        }
    }
}
