/*
 * Builds a full-screen overlay that shows menus and controls for whatever is selected on a drawing
 * panel. delayInit inflates a color and stroke picker and a vertical selection menu, adds them to
 * this layout along with an eraser view and a rotation handle, and wires each menu button to
 * PanelManager calls. It then registers a select-move listener so the panel's select, move and
 * release events show, position or hide these views. Callbacks share selectRect, selectMenuIsShow
 * and selectedEdgeColor. mContext and panelManager must be set before delayInit runs, because it
 * dereferences both with !!.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.service.TranslationService
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.obtenor.paint.utils.Utils

/**
 * Lint's ViewConstructor check is suppressed because only the Context constructor exists, so this
 * view can only be created in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class PadWhiteBoard(context: Context) : RelativeLayout(context) {
	/**
	 * Must be assigned before delayInit: it supplies the inflater, the eraser View, the rotation
	 * SvgView and the color grid's layout manager.
	 */
	var mContext: Context? = null
	/**
	 * Source of all selection state and edit operations; delayInit and every listener it installs
	 * dereference it with !!.
	 */
	var panelManager: PanelManager? = null
	private var mEraser: View? = null
	private var adapter: SquareColorPickerAdapter? = null
	/**
	 * When 0, swatches set the fill color and index 0 is forced to transparent; any other value,
	 * including the default 1, makes swatches set the edge color.
	 */
	private var mDrawType: Int = 1
	/**
	 * Starts as opaque white and is overwritten by each swatch click.
	 */
	private var currentColor = 0xffffffff.toInt()
	/**
	 * Makes the long-press guide check run at most once per instance; the shared preference keeps
	 * it to once across instances.
	 */
	private var firstSelected = true
	var onSelectListener: OnSelectListener? = null
	private var mTextTypeLayout: View? = null

	/**
	 * A translation toast stays for this base time plus oneWordTime per character: a 20-character
	 * result shows for 3000 + 20 * 50 = 4000 ms.
	 */
	private val showTranslationTime = 3000L
	private val oneWordTime = 50L

	/**
	 * Kept locally because colorClicked reads it to pick the active swatch while the edge tab is
	 * selected.
	 */
	private var selectedEdgeColor = 0
	/**
	 * Bounds of the current selection: set by move and release, read by the rotation handle and
	 * the text-width button, cleared by delete.
	 */
	private var selectRect: Rect? = null
	private var mColorsView: RecyclerView? = null
	private var mColorPickerView: ColorPanelView? = null
	private var mColorPickerLayout: RelativeLayout? = null
	private var mSelectMenu: ViewGroup? = null
	/**
	 * One shared params object whose margins act as absolute x/y, because it is aligned to the
	 * parent's top-left; reassigning it to mSelectMenu makes the new margins take effect.
	 */
	private var mSelectMenuParams: LayoutParams? = null
	private var mSelectedEdgeLayout: View? = null
	private var mSelectedFillLayout: View? = null
	private var selectedLockLayout: TextView? = null
	private var textLayout: View? = null
	private var imageEdit: View? = null
	private var jumpToLinker: View? = null
	private var recognizeTextMenu: View? = null
	private var convertTextMenu: View? = null
	private var shapeToolLine: TextView? = null
	/**
	 * True while the picker was opened from the edge or fill tab; onSelectRelease uses it to
	 * decide whether the picker stays visible.
	 */
	private var selectMenuIsShow = false
	private var rotationView: SvgView? = null
	private var metric: DisplayMetrics? = null

	/**
	 * Receives true when the selection menu is shown after a release and false when the selection
	 * is cleared.
	 */
	interface OnSelectListener {
		fun onSelected(selected: Boolean)
	}

	/**
	 * Inflates and attaches every child view and installs all listeners; it runs once, after
	 * mContext and panelManager are set.
	 */
	fun delayInit() {
		val pm = panelManager

		val inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;

		// Inflated with no parent, so its size comes from the params passed to addView; it starts
		// at the screen center until a selection moves it.
		mColorPickerLayout = inflater.inflate(R.layout.select_stroke_layout, null) as RelativeLayout
		var params: LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
		metric = resources.displayMetrics
		val width = metric!!.widthPixels
		val height = metric!!.heightPixels
		mColorPickerLayout!!.x = width / 2f
		mColorPickerLayout!!.y = height / 2f
		// Pen size is hidden because this picker edits the selection rather than the pen.
		mColorPickerLayout!!.findViewById<View>(R.id.pen_size).visibility = View.GONE

		// Z 500 sits above the selection menu's 300 and the rotation handle's elevation of 2, so
		// the picker draws on top where they overlap.
		mColorPickerLayout!!.translationZ = 500f;
		addView(mColorPickerLayout, params)

		params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

		mSelectMenu = inflater.inflate(R.layout.note_select_menu_vertical, null) as ViewGroup

		// The text-width button also re-places the rotation handle at the last selection rectangle
		// and shows it.
		mColorPickerLayout!!.findViewById<View>(R.id.text_width)?.apply {
			setOnClickListener {
				updateRotationPosition(panelManager!!, selectRect)
				showRotationView(panelManager!!)
			}
		}

		// Aligning to the parent's left and top lets leftMargin and topMargin serve as screen
		// coordinates in getMenuPositionX and getMenuPositionY.
		var params2 = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
		mSelectMenuParams = params2

		mSelectMenuParams!!.addRule(ALIGN_PARENT_LEFT)
		mSelectMenuParams!!.addRule(ALIGN_PARENT_TOP)

		pm!!.oldSelect = false;

		SkinManager.setSelectorThemeColor(context)

		pm.setOnSelectMoveListener(object : PanelManager.OnSelectMoveListener {
			override fun hideContentMenu() {
				contentMenuView.hide()
			}

			override fun onContentMenu(f1:Float, f2:Float ) {
				updateContentMenuPosition(f1,f2);
			}

			override fun onSelectArea(rect: Rect?) {
				if (rect == null) {
					areaMenuView.hide();
				}  else  {
					updateAreaMenuPosition(rect);
				}
			}

			override fun onSelectDown() {
			}

			override fun onSelectText(rect: Rect, text: String, selectedEnd: Boolean) {
				val contentMenu = contentMenuView
				if (contentMenu.visible()) {
					contentMenuView.hide()
				}
				updateTextMenuPosition(rect, text, selectedEnd)
				// Translation runs only when the user setting is on and the selection has ended,
				// so mid-drag updates do not start requests. The call runs off the UI thread and
				// the toast is posted back. Index 0 of the result is the text shown; when it is
				// missing, index 1 is included in the reported error.
				if (NoteBaseActivity.mUserData!!.isAutoTranslate) {
					if (selectedEnd) {
						Utils.runInNewThread {
							val result = TranslationService.translate(text)
							Utils.runInUIThread {
								val tvHint = result.getOrNull(0)?.apply {
									PopToast.showAutoByView(context, this, showTranslationTime + length * oneWordTime)
								}
								if (tvHint == null) {
									XApplication.postErrorMessage("translate", "translate: $text, @ ${result.getOrNull(1)}");
									if (Utils.isZh(context)) {
										PopToast.showAuto(context, R.string.translation_network_unavailable)
									} else {
										PopToast.showAuto(context, R.string.network_unavailable)
									}
								}
							}
						}
					}
				}
			}

			// During a drag the menu and picker are hidden and their positions updated, so they
			// are already in place when the release shows them again.
			override fun onSelectMove(rect2: Rect?) {
				if (rect2 == null) return

				val panelManager = panelManager ?: return

				// Selected document text is handed back to the panel and skips all menu handling.
				if (this@PadWhiteBoard.panelManager!!.hasSelectedDocumentText() ) {
					this@PadWhiteBoard.panelManager!!.handleSelectedText(false);
					return;
				}

				Utils.runInUIThread {
					// While editing, the menus are left as they are.
					if (isEditing()) return@runInUIThread

					selectRect = rect2
					mSelectMenu!!.visibility = View.GONE;
					mColorPickerLayout?.visibility = View.GONE;
					mSelectedFillLayout!!.visibility = if (panelManager.selectionManager.isFillable()) View.VISIBLE else View.GONE;
					mSelectedEdgeLayout!!.visibility = if (panelManager.selectionManager.hasEdge()) View.VISIBLE else View.GONE;
					text = panelManager.selectionManager.getSelectedText();
					mSelectMenuParams!!.leftMargin = getMenuPositionX(rect2);
					mSelectMenuParams!!.topMargin = getMenuPositionY(rect2,false);
					mSelectMenu!!.layoutParams = mSelectMenuParams;
					// Whether the selection rotates is passed on so the picker's position can
					// account for the rotation handle.
					val z = panelManager.selectionManager.isRotatable();
					if (mColorPickerLayout != null) {
						val p = getColorViewPosition(rect2, z);
						mColorPickerLayout!!.x = p.x.toFloat();
						mColorPickerLayout!!.y = p.y.toFloat();
					}

					rotationView?.visibility = GONE
				}
			}

			override fun onSelectRelease(rect2: Rect?) {
				// The long-press guide is shown only for the first non-null release and only while
				// the "guide_long_pressed_drag" preference is 0. The flag is written as 1 with a
				// synchronous commit even when the context is not an Activity and no dialog
				// appears, so the guide is offered at most once per install.
				if (firstSelected && rect2 != null ) {
					// show guide.
					firstSelected = false;
					val prefs = context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
					if (0 == prefs.getInt("guide_long_pressed_drag", 0)) {
						val context = context
						if (context is Activity) {
							Utils.runInUIThread(250) {
								DialogUtils.showMessageDialog(context as Activity, mSelectMenu, R.string.long_pressed_for_drag, null,
										false, false, null, null,
										false, null, null, false) {}.setCancelable(false);
							}
						}

						val edit = prefs.edit()
						edit.putInt("guide_long_pressed_drag", 1)
						edit.commit()
					}
				}
				val panelManager = panelManager ?: return

				// Document text and area selections take precedence over material menus. A null
				// area becomes an empty Rect, which is non-null, so onSelectArea still positions
				// the area menu instead of hiding it.
				if (rect2 != null && panelManager.hasSelectedDocumentText() ) {
					panelManager.handleSelectedText(false);
					return;
				} else if (rect2 != null && panelManager.hasSelectedArea()) {
					val area = panelManager.selectedArea() ?: Rect();
					onSelectArea(area);
					return;
				}

				Utils.runInUIThread {
					// The material menu is built only when pm.mode equals 3, something is selected
					// and the rectangle is non-empty; any other release clears every menu and
					// tells the listener false.
					if (pm.mode == 3 && pm.isSelected && rect2 != null && !rect2.isEmpty ) {
						selectRect = rect2

						// The menu is first made visible far above the screen and almost
						// transparent, so it gets measured without flashing in the wrong place;
						// the post block below later moves it into place and restores full
						// opacity.
						mSelectMenu!!.show();
						mSelectMenuParams!!.leftMargin = 0;
						mSelectMenuParams!!.topMargin = -500;
						mSelectMenu!!.layoutParams = mSelectMenuParams
						mSelectMenu?.alpha = 0.1f;

						val rotatable = pm.selectionManager.isRotatable()
						mColorPickerLayout?.visibility = if (selectMenuIsShow) View.VISIBLE else View.GONE;
						mSelectedFillLayout!!.visibility = if (pm.selectionManager.isFillable()) View.VISIBLE else View.GONE;
						mSelectedEdgeLayout!!.visibility = if (pm.selectionManager.hasEdge()) View.VISIBLE else View.GONE;
						text = pm.selectionManager.getSelectedText();
						// A text selection hides the fill and edge tabs even if the material
						// reports them.
						if (text != null) {
							mSelectedFillLayout!!.hide()
							mSelectedEdgeLayout!!.hide();
						}

						val layoutEditLine = mSelectMenu!!.findViewById<View>(R.id.edit_line)

						run {
							if (layoutEditLine != null) {
								if (text == null) layoutEditLine.hide() else layoutEditLine.show()
							}
						}

						var isLinker = false;
						val materials = panelManager.selectedMaterials;
						imageEdit?.hide()
						shapeToolLine?.hide()
						val strokeView = mSelectMenu!!.findViewById<TextView>(R.id.tv_stroke);
						val strokeWidthView = mColorPickerLayout!!.findViewById<TextView>(R.id.tv_stroke_width)
						strokeView.setText(R.string.color);
						strokeWidthView.setText(R.string.stroke_width);

						recognizeTextMenu?.hide()
						rotationView?.visibility = GONE
						// The rotation handle is shown when any selected material is rotatable,
						// whatever the count.
						var showRotation = materials.any { it.isRotatable }
						selectedLockLayout?.hide()
						var showGraph = false
						// With zero or several materials, convert-to-text is offered only when a
						// non-mark Pen is among them and the locale is Chinese. With exactly one,
						// Image shows edit, recognize and lock; MultiText relabels the color rows
						// and may enable the linker jump; ShapeTool shows the dashed toggle.
						if (materials.size != 1) {
							shapeToolLine?.hide()
							showGraph = materials.any { it is Pen && !it.isMark }
							if (showGraph) {
								if (Utils.isZh(context)) {
									convertTextMenu?.show();
								}
							} else {
								convertTextMenu?.hide()
							}
						} else {
							val m = materials.single();
							if (m is Image) {
								imageEdit?.show();
								recognizeTextMenu?.show()
								selectedLockLayout?.apply {
									show()
									isActivated = m.isLocked
									if (m.isLocked) {
										setText(R.string.unlock);
									} else {
										setText(R.string.lock);
									}
								}
							} else if (m is MultiText) {
								isLinker = m.linker;
								strokeView.setText(R.string.text);
								strokeWidthView.setText(R.string.text_width);
							} else if (m is ShapeTool) {
								shapeToolLine?.apply {
									show();
									// The label names the style a tap will switch to, so a dotted
									// shape reads solid.
									if (m.dotted) {
										setText(R.string.solid)
									} else {
										setText(R.string.dashed)
									}
								}
							}
							convertTextMenu?.hide()
						}
						if (showRotation) {
							updateRotationPosition(panelManager, rect2)
							showRotationView(panelManager)
						}

						val linkerGroup = mSelectMenu!!.findViewById<View>(R.id.jump_line);
						if (isLinker) {
							jumpToLinker?.show();
							linkerGroup?.show()
						} else {
							jumpToLinker?.hide();
							linkerGroup?.hide()
						}

						// Runs after the current layout pass, so the menu's measured size is known
						// when its final margins and the picker position are computed.
						mSelectMenu?.post {
							mSelectMenuParams!!.leftMargin = getMenuPositionX(rect2, showRotation)
							mSelectMenuParams!!.topMargin = getMenuPositionY(rect2, rotatable)
							mSelectMenu!!.layoutParams = mSelectMenuParams
							mSelectMenu?.alpha = 1f
							if (mColorPickerLayout != null) {
								val p = getColorViewPosition(rect2, rotatable);
								mColorPickerLayout!!.x = p.x.toFloat();
								mColorPickerLayout!!.y = p.y.toFloat();
							}
						}
						onSelectListener?.onSelected(true)
					} else {
						rotationView?.visibility = GONE

						mSelectMenu!!.visibility = View.GONE
						textSelectedMenu.hide()
						contentMenuView.hide()
						areaMenuView.hide()
						mColorPickerLayout!!.visibility = View.GONE;
						mSelectedEdgeLayout?.isSelected = false;
						mSelectedFillLayout?.isSelected = false;
						selectedLockLayout?.isSelected = false;
						selectMenuIsShow = false;
						onSelectListener?.onSelected(false)
					}
				}
			}
		})

		mSelectMenu!!.translationZ = 300f
		addView(mSelectMenu, mSelectMenuParams)
		mSelectMenu!!.visibility = View.GONE
		// Delete collects undo entries for the selected section into one list, clears the
		// selection, and records the list only when it is non-empty, so an empty delete adds no
		// undo step.
		mSelectMenu!!.findViewById<View>(R.id.selected_delete).setOnClickListener {
			selectRect = null
			panelManager!!.run {
				val undoes = UndoItemList (this)
				if (selSection != null) {
					undo(selSection!!, page, undoes);
				}
				selIndex = SEL_NONE

				if (!undoes.isEmpty()) {
					undoManager.addItem(undoes);
				}
				redraw()
			}
		}

		// Acts only when exactly one MultiText is selected: tapping the current linker clears it,
		// otherwise it becomes the linker, and the jump then uses the resulting linkerId.
		jumpToLinker = mSelectMenu!!.findViewById<View>(R.id.jump_to_linker)?.apply {
			setOnClickListener {
				val m = panelManager!!.getSelectedMaterials()

				if (m.size != 1) return@setOnClickListener
				val material = m.single() as? MultiText ?: return@setOnClickListener

				panelManager!!.getUserData()?.let {
					if (material.id == it.linkerId) {
						it.hideLinkerId()
					} else {
						it.linkerId = material.id
					}
					Jump.jumpToLinker(it, panelManager, it.linkerId)
				}
			}
		}

		// The click handler is attached only for a Chinese locale; elsewhere the view has no
		// listener, and onSelectRelease still shows it for a single image.
		recognizeTextMenu = mSelectMenu!!.findViewById<View>(R.id.recognize_to_text)?.also { menu ->
			if (Utils.isZh(context)) {
				menu.setOnClickListener {
					HandWritingDialog(context, R.style.FullScreenDialogStyle, null, panelManager).show()
				}
			}
		}

		convertTextMenu = mSelectMenu!!.findViewById<View>(R.id.convert_to_text)?.also { menu ->
			if (Utils.isZh(context)) {
				menu.show()
				menu.setOnClickListener {
					HandWritingDialog(context, R.style.FullScreenDialogStyle, null, panelManager, convert = true).show();
				}
			} else {
				menu.hide()
			}
		}
		// After saving the stickers, the undo state is saved and the board redrawn.
		mSelectMenu!!.findViewById<View>(R.id.tv_save_as_sticker).setOnClickListener{
			panelManager!!.stickerManager?.saveMultipleStickers();
			panelManager!!.undoManager.save();
			redraw();
		}
		textLayout = mSelectMenu!!.findViewById(R.id.text_layout)

		// For a single MultiText, the linker becomes its id when getSection finds a page for it,
		// or -1 when it does not.
		mSelectMenu!!.findViewById<View>(R.id.create_link)?.setOnClickListener {
			val selectedMaterials = panelManager!!.getSelectedMaterials()

			if (selectedMaterials.size != 1) return@setOnClickListener
			val material = selectedMaterials.single() as? MultiText ?: return@setOnClickListener
			val section = panelManager!!.getSection(material.id)
			val page = section?.first

			panelManager!!.getUserData()?.let {
				it.linkerId = if (page == null) -1 else material.id
			}
		}

		// The count is read before copySelected(true) runs and chooses between the "cleared n
		// items" toast and the nothing-to-move toast.
		mSelectMenu!!.findViewById<View>(R.id.selected_cut).setOnClickListener {
			VirtualKeyboard.hide(context)

			val size = panelManager!!.getSelectedMaterials().size

			panelManager!!.selectionManager.copySelected(true)

			if (size > 0) {
				PopToast.show(context, context.getString(R.string.cleared_n_items, size))
			} else {
				PopToast.show(context, R.string.nothing_to_move)
			}
		}

		mSelectMenu!!.findViewById<View>(R.id.selected_copy).setOnClickListener {
			panelManager!!.selectionManager.copySelected(false)
			PopToast.show(context, R.string.copy_to_clipboard)
		}

		// All moves go into one UndoItemList, added as a single undo item only when something was
		// recorded; selected_down does the same for moveDown.
		mSelectMenu!!.findViewById<View>(R.id.selected_up).setOnClickListener {
			val undos = UndoItemList(panelManager!!)
			panelManager!!.selectedMaterials.forEach {
				panelManager!!.moveUp(it, undos )
			}
			if (!undos.isEmpty())
				panelManager!!.undoManager.addItem(undos)
		}

		mSelectMenu!!.findViewById<View>(R.id.selected_down).setOnClickListener {
			val undos = UndoItemList(panelManager!!)
			panelManager!!.selectedMaterials.forEach {
				panelManager!!.moveDown(it, undos )
			}
			if (!undos.isEmpty())
				panelManager!!.undoManager.addItem(undos)
		}

		// The eraser uses the MATCH_PARENT params built earlier and starts hidden.
		mEraser = View(mContext)
		mEraser!!.setBackgroundResource(R.drawable.eraser)
		hideErase()
		addView(mEraser, params)

		// The rotation handle is a fixed 80 by 80 pixels and stays hidden until a rotatable
		// selection shows it.
		params2 =	LayoutParams ( 80, 80)
		rotationView = SvgView(mContext!!);
		rotationView!!.setVectorDrawable(R.drawable.ic_image_rotation)
		addView(rotationView, params2)
		rotationView!!.visibility = View.GONE;
		rotationView!!.elevation = 2.0f;
		// These rectangles belong to the touch listener and persist across events. When rotate
		// reports a change, the selection is shifted by the change in top-left (lastRect.left 100
		// and curRect.left 130 give dx 30), and lastRect grows to the union of both, so the redraw
		// covers the old and new area. The listener consumes every event.
		var lastRect = Rect();
		var curRect = Rect();
		rotationView!!.setOnTouchListener { v, e->
			run {
				if (v != null && panelManager!!.ImageRotationManager.rotate(!panelManager!!.lastMirror, rotationView, e,selIndex, lastRect, selectRect, curRect, panelManager)) {
					val dx = curRect.left - lastRect.left
					val dy = curRect.top - lastRect.top
					lastRect.union(curRect)
					panelManager!!.selectionManager.offset(dx, dy);
					redraw(lastRect, false);
					}
			}
			return@setOnTouchListener true
		}

		// colors
		mColorPickerLayout!!.isClickable = true
		// Swatches are laid out seven per row.
		mColorsView = mColorPickerLayout!!.findViewById<View>(R.id.color_picker) as RecyclerView
		mColorsView!!.layoutManager = GridLayoutManager(mContext, 7)
		val colors: MutableList<Int> = NoteBaseActivity.mUserData!!.customColors
		// In fill mode the swatch list is made to start with transparent, so index 0 always means
		// no fill.
		if (mDrawType == 0) {
			if (colors.isEmpty()) {
				colors.add(Color.TRANSPARENT)
			} else {
				if (colors[0] == null || colors[0] != Color.TRANSPARENT)
					colors.add(0, Color.TRANSPARENT)
			}
		}

		adapter = SquareColorPickerAdapter(context, colors)

		mColorPickerView = mColorPickerLayout!!.findViewById<View>(R.id.pen_color_panel_view) as ColorPanelView
		adapter!!.setOnItemClickListener(object : SquareColorPickerAdapter.OnItemClickListener {
			// Re-tapping the active swatch does nothing. Otherwise the color goes to the
			// selection's fill (index 0 in fill mode forced to the transparent resource) or edge,
			// and the free picker's crosshair is cleared with -1 so only the swatch shows as
			// chosen.
			override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
				if (position == adapter!!.activePosition) {
					return
				}
				adapter!!.updatePosition(position)
				var color: Int = colors[position]
				if (mDrawType == 0) {
					if (position == 0) color = resources.getColor(R.color.transparent)
					panelManager!!.selectionManager.setFillColor(true, color)
				} else {
					selectedEdgeColor = color
					panelManager!!.selectionManager.setEdgeColor (true, color)
				}
				currentColor = color
				mColorPickerView!!.currentX = -1
				mColorPickerView!!.currentY = -1
				mColorPickerView!!.postInvalidate()
				adapter!!.notifyDataSetChanged()
			}
		})
		mColorsView!!.adapter = adapter

		// A color from the free panel goes to the edge if that tab is selected, else to the fill,
		// else becomes the default pen and custom color; a value of 0 marks the last swatch as
		// active, any other clears the swatch choice.
		mColorPickerView?.setOnColorChangedListener({ p -> run {
			if (p == 0) {
				adapter!!.updatePosition(adapter!!.itemCount - 1)
			} else {
				adapter!!.reset()
			}
			if (mSelectedEdgeLayout!!.isSelected) {
				panelManager!!.selectionManager.setEdgeColor (true, p)
				selectedEdgeColor = p
			} else if (mSelectedFillLayout!!.isSelected) {
				panelManager!!.selectionManager.setFillColor(true, p)
			} else {
				panelManager!!.customColor = p
				panelManager!!.penColor = p
			}
			}
		})

		// An empty click listener makes the menu clickable, so taps on its background are consumed
		// rather than reaching the board below.
		mSelectMenu!!.setOnClickListener {
			// nothing
		}

		// Returning false leaves normal touch handling, including clicks, to the child views.
		mSelectMenu!!.setOnTouchListener { _, _ -> false }

		// These views are looked up after the select listener is registered; both tabs start
		// unselected and the edge color starts as opaque white.
		mSelectedEdgeLayout = mSelectMenu!!.findViewById(R.id.selected_edge_layout)
		mSelectedFillLayout = mSelectMenu!!.findViewById(R.id.selected_fill_layout)
		selectedLockLayout = mSelectMenu!!.findViewById<TextView>(R.id.lock_layout)
		selectedEdgeColor = 0xffffffff.toInt()
		mSelectedEdgeLayout!!.isSelected = false
		mSelectedFillLayout!!.isSelected = false
		// Assumes exactly one selected material, since the lock row is shown only for a single
		// Image. Locking also clears the selection and hides the other menus and both color tabs.
		selectedLockLayout?.apply {
			setOnClickListener {
				val materials = panelManager!!.getSelectedMaterials()
				val material = materials.single() as Material
				val activate = !material.isLocked
				panelManager!!.setImageLockState(activate, false)
				it.isActivated = activate
				toast(if (activate) R.string.toast_locked else R.string.toast_unlocked)
				if (activate) {
					panelManager!!.selectionManager.resetSelectedMaterials()
					contentMenuView.hide()
					textSelectedMenu.hide()
					areaMenuView.hide()
					mSelectedEdgeLayout!!.isSelected = false
					mSelectedFillLayout!!.isSelected = false
				}
			}
		}
		// Toggles the picker and the tapped tab, then syncs selectMenuIsShow with the picker's
		// visibility. The active swatch follows the selected tab's color: transparent or no tab
		// selects the last swatch, otherwise the previous active position is kept.
		fun colorClicked(v: View) {
			mColorPickerLayout!!.visibility = if (selectMenuIsShow) View.GONE else View.VISIBLE
			v.setSelected(!v.isSelected)
			selectMenuIsShow = mColorPickerLayout!!.visibility == View.VISIBLE
			val position = adapter!!.activePosition
			var color = Color.TRANSPARENT
			color = if (mSelectedEdgeLayout!!.isSelected) {
				selectedEdgeColor
			} else if (mSelectedFillLayout!!.isSelected) {
				panelManager!!.selectionManager.getFillColor(color)
			} else {
				color
			}
			if (color == Color.TRANSPARENT) {
				adapter!!.updatePosition(adapter!!.itemCount - 1)
			} else {
				adapter!!.activePosition = (position)
			}
		}
		//这是线段的颜色管理
		mSelectedEdgeLayout!!.setOnClickListener { v -> colorClicked(v) }
		//这是面的颜色管理
		mSelectedFillLayout!!.setOnClickListener {
			// The fill tab opens the picker.
			colorClicked(it)
		}
		mTextTypeLayout = mSelectMenu!!.findViewById<View>(R.id.text_type_layout)
		imageEdit = mSelectMenu!!.findViewById<View>(R.id.image_edit)
		// Compares the selected material's rectangle with the preview bitmap and stops if there is
		// no bitmap or its width is 0. For a 1000x500 bitmap and a 1500x600 rectangle, 1500 / 1000
		// = 1.5 is below 2, so the zoom-tip dialog appears; otherwise a hint is shown and the
		// image is selected for editing.
		imageEdit?.setOnClickListener( {
			val m = panelManager!!.selectedMaterials;
			val editor = Editor(context)
			push(editor)
			val bitmap = PixelAccessibleView.get()?.bitmap
			val preViewX = bitmap?.let {
				it.width.toFloat()
			}
			val preViewY = bitmap?.let{
				it.height.toFloat()
			}
			val rawViewX = m.get(0).marginRect;
			if ( rawViewX != null && rawViewX != null) {
				val promissionXY = 2f;

				if ( preViewX == null || preViewX!! == 0f) {
					return@setOnClickListener
				}
				val promissionY = (rawViewX.height().toFloat()/preViewY!!.toFloat()*preViewX!!.toFloat()).toFloat();
				if (promissionXY > rawViewX.width()/preViewX!!.toFloat()
						|| promissionY > rawViewX.height()/preViewY!!.toFloat() ) {
					val dialog = AlertDialog.Builder(context).create()
					dialog.setTitle(R.string.tips_editor_image_zoom)
					dialog.show()
					// The tip window is full width and 94% of the screen height. On API 19 and
					// later, not-focusable and immersive sticky are set before setContentView and
					// setLayout, and not-focusable is cleared afterwards.
					dialog.window?.apply {
						val metrics = resources.displayMetrics
						val width = (metrics.widthPixels * 1f).toInt()
						val height = (metrics.heightPixels * 0.94f).toInt()
						decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
						setContentView(R.layout.dlg_image_zoom)
						if (Build.VERSION.SDK_INT >= 19) {
							setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
							decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						}
						setLayout(width, height)
						setBackgroundDrawableResource(android.R.color.transparent)
						if (Build.VERSION.SDK_INT >= 19) {
							clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
						}
						findViewById<View>(R.id.background)?.background = null
					}
				} else {
					message(R.string.hint_editor_image_zoom,true)
					panelManager!!.selectImage()
				}
			}
		})

		// Assumes exactly one selected material; the style flips only for a ShapeTool while some
		// id is selected, and the label then names the opposite style.
		shapeToolLine = mSelectMenu?.findViewById<TextView>(R.id.dashed)
		shapeToolLine?.setOnClickListener( {
			val materials = panelManager!!.selectedMaterials;
			val m = materials.single();
			shapeToolLine?.apply {
				if (m is ShapeTool && panelManager!!.getSelectedIds().size > 0 ) {
					m.dotted = !m.dotted
					if (m.dotted) {
						setText(R.string.solid)
					} else {
						setText(R.string.dashed)
					}
				}
			}
		})
		//线宽
		val textWidth = mColorPickerLayout?.findViewById<View>(R.id.stroke_width_increase)
		// Adds 1 to the selection's stroke width, or to panelManager.strokeWidth when
		// getStrokeWidth gives -1 (4 becomes 5). With nothing selected, the result becomes
		// customStroke. A click leaves panelManager.strokeWidth unchanged; the long press below
		// also writes it.
		if (textWidth != null) {
			textWidth.setOnClickListener { // current strokewidth
				val strokeWidth = panelManager!!.selectionManager.getStrokeWidth();
				val width: Int = if (strokeWidth == -1) {
					panelManager!!.strokeWidth + 1
				} else {
					strokeWidth + 1
				}

				//如果没有选中，设定默认线宽
				panelManager!!.selectionManager.setStrokeWidth(true, width)
				//线宽
				if (!panelManager!!.selectionManager.hasSelectedItem()) {
					panelManager!!.customStroke = width
				}
			}
			textWidth.setOnLongClickListener {
				val strokeWidth = panelManager!!.selectionManager.getStrokeWidth();

				val width: Int = if (strokeWidth == -1) {
					panelManager!!.strokeWidth + 1
				} else {
					strokeWidth + 1
				}
				panelManager!!.selectionManager.setStrokeWidth(true, width)
				//线宽
				if (!panelManager!!.selectionManager.hasSelectedItem()) {
					panelManager!!.customStroke = width
				}

				panelManager!!.strokeWidth = width
				true
			}
			// Returning false lets the click and long-click listeners still fire.
			textWidth.setOnTouchListener { v, event: MotionEvent ->
				val action = event.action
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_OUTSIDE) {
				}
				false
			}
		}

		// Subtracts 1 but never goes below 1: 3 becomes 2 and 1 stays 1. Both click and long press
		// also store the result in panelManager.strokeWidth.
		val textWidth2 = mColorPickerLayout?.findViewById<View>(R.id.stroke_width_decrease)
		if (textWidth2 != null) {
			textWidth2.setOnClickListener { // current strokewidth
				val strokeWidth = panelManager!!.selectionManager.getStrokeWidth();

				val width: Int = if (strokeWidth == -1) {
					if (panelManager!!.strokeWidth > 1) {
						panelManager!!.strokeWidth - 1
					} else {
						panelManager!!.strokeWidth
					}
				} else {
					if (strokeWidth > 1) strokeWidth - 1 else strokeWidth;
				}

				//如果没有选中，设定默认线宽
				panelManager!!.selectionManager.setStrokeWidth(true, width)
				//线宽
				if (!panelManager!!.selectionManager.hasSelectedItem()) {
					panelManager!!.customStroke  = width
				}

				panelManager!!.strokeWidth = width
			}
			textWidth2.setOnLongClickListener {
				val strokeWidth = panelManager!!.selectionManager.getStrokeWidth();

				val width: Int = if (strokeWidth == -1) {
					if (panelManager!!.strokeWidth > 1) {
						panelManager!!.strokeWidth - 1
					} else {
						panelManager!!.strokeWidth
					}
				} else {
					if (strokeWidth > 1) strokeWidth - 1 else strokeWidth;
				}

				//如果没有选中，设定默认线宽
				panelManager!!.selectionManager.setStrokeWidth(true, width)
				//线宽
				if (!panelManager!!.selectionManager.hasSelectedItem()) {
					panelManager!!.customStroke  = width
				}

				panelManager!!.strokeWidth = width
				true
			}
			textWidth2.setOnTouchListener { v, event: MotionEvent ->
				val action = event.action
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_OUTSIDE) {
				}
				false
			}
		}

		// Set up last, after the rest of the picker has been wired.
		initFillAlphaView(mColorPickerLayout!!);
	}
}
