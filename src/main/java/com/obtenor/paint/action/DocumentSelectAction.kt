/*
 * Lets the user select text on a document page by touch, then drag it out as plain text or hand it
 * to the panel manager. onTouch reads the PDF text layer of the page where the touch went down. It
 * snaps the first tap to a whole word with BreakIterator, moves the start or end index as handles
 * are dragged, and fills the shared DocumentSelector with the selected string and its rectangles.
 * When that page has no extractable text, or once an OCR hit has switched isTextInfo off, events
 * go to handleTouchWithOcr, which estimates character boxes from OCR line results. On touch-up the
 * selector is added to the layer's materials and passed to handleSelectedText, while the handle
 * bitmaps and the last OCR result live in the companion object and are shared by all instances.
 */
package com.obtenor.paint.action

import android.app.Activity
import android.content.ClipData
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep

import com.obtenor.ocr.DocumentPageOcrResult
import com.obtenor.ocr.OcrLineResult
import com.obtenor.paint.R
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.ocr.OcrHelper
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.others.ScanOcrDialog
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.clean

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.NoSuchAlgorithmException
import java.text.BreakIterator
import kotlin.math.abs

@Keep
class DocumentSelectAction : Action {
    /**
     * Angle written back onto every material by undo.
     */
    var beforeAngle: Float = 0f
    /**
     * Angle written onto every material by redo and doAction.
     */
    var afterAngle: Float = 0f

    /**
     * Distance from the touch to the top-left corner of the grabbed handle's rectangle, recorded
     * on the down event and applied to later move events: both axes are subtracted for the end
     * handle, while for the start handle X is added and Y subtracted.
     */
    private var offsetTagX: Float = 0f
    private var offsetTagY: Float = 0f
    /**
     * True after a down event landed inside the start handle's rectangle.
     */
    private var moveStartIndex: Boolean = false
    /**
     * True after a down event landed inside the end handle's rectangle.
     */
    private var moveEndIndex: Boolean = false
    /**
     * Set when a down with an existing selection missed both handles, or when a text drag starts;
     * handling() reports it, and the next steps use it to clear the old selection.
     */
    private var moveNothing: Boolean = false
    /**
     * Set once a drag-and-drop of the selected text has been started, so that later events of the
     * same gesture return false.
     */
    private var dragingText: Boolean = false
    /**
     * Becomes true once a text-mode drag has moved more than one character away from the down
     * character; after that, endCharIndex (or startCharIndex while the start handle is held)
     * follows the pointer one character at a time instead of keeping whole words.
     */
    private var freeIndex: Boolean = false

    //Text
    private var startCharIndex = -1 //可能大于endIndex
    /**
     * Rectangle of the first character of the word tapped first; later events copy it into
     * wordCharRect, so the emptiness check before drawing always refers to this anchor word.
     */
    private var startCharRect = RectF()
    /**
     * Exclusive word boundary after the first tapped word, used to keep that word selected when
     * the range is dragged backwards past it.
     */
    private var startStringEndIndex = -1 //可能小于startCharIndex
    /**
     * Character under the down touch, compared with later indices to decide when free
     * character-by-character selection begins.
     */
    private var downCharIndex = -1
    private var endCharIndex = -1
    private var endCharRect = RectF()

    //Image
    private var isTextInfo: Boolean = true
    /**
     * Anchor of an OCR selection; handle grabs may swap it with endImageSelect so that it always
     * names the end that stays fixed.
     */
    private var firstImageSelect: ImageSelectResult? = null
    /**
     * Moving end of an OCR selection, replaced on each move that hits a character or a line end.
     */
    private var endImageSelect: ImageSelectResult? = null

    /**
     * Drawable material that holds the selected text, its rectangles and the handle points; it is
     * added to the layer on touch-up and removed by release.
     */
    private val documentSelector: DocumentSelector

    /**
     * Builds a selector without a manager; this constructor loads no handle bitmaps.
     */
    constructor() : super() {
        documentSelector = DocumentSelector()
    }

    /**
     * Keeps only a weak reference to the manager and takes the current page and its current layer
     * as the action's target.
     */
    constructor(manager: PanelManager) {
        mManager = WeakReference(manager)
        page = panelManager.currentPage
        layer = page?.currentLayer()

        documentSelector = DocumentSelector(panelManager)

        // The handle bitmaps are static, so only the first instance whose leftSelect is still null
        // decodes both drawables; later instances reuse them.
        if (null == DocumentSelectAction.leftSelect) {
            panelManager.context.resources
            DocumentSelectAction.leftSelect = Utils.getBitmapFromDrawable(panelManager.context, R.drawable.ic_select_left)
            DocumentSelectAction.rightSelect = Utils.getBitmapFromDrawable(panelManager.context, R.drawable.ic_select_right)
        }
    }

    /**
     * Removes the selector from the layer's materials, so that it no longer belongs to the layer.
     */
    fun release() {
        layer?.materialList?.remove(documentSelector)
    }

    /**
     * Unions each material's rectangle before and after the angle change, so the returned dirty
     * area covers both the old and the new footprint; with no materials an empty Rect is returned.
     */
    override fun undo(manager: PanelManager): Rect {
        if (materials.isEmpty())
            return Rect()

        val r = Rect()
        for (material in materials) {
            r.union(material.rect())
            material.angle = beforeAngle
            r.union(material.rect())
        }

        return r
    }

    /**
     * Mirror of undo using afterAngle, again returning the union of the old and new bounds.
     */
    override fun redo(manager: PanelManager): Rect {
        if (materials.isEmpty())
            return Rect()

        val r = Rect()
        for (material in materials) {
            r.union(material.rect())
            material.angle = afterAngle
            r.union(material.rect())
        }

        return r
    }

    /**
     * Applies the rotated angle to a single material.
     */
    override fun doAction(manager: PanelManager, material: Material) {
        material.angle = afterAngle
    }

    override fun linkMaterial(lists: List<Material>) {
    }

    fun getDocumentSelector(): DocumentSelector {
        return documentSelector
    }

    /**
     * Scales a rectangle from OCR image coordinates (mPageRect gives the image size) to page size,
     * axis by axis. Example: image width 1000, page width 500, left 200 becomes 100.
     */
    private fun pageToImageRect(
        mImageRect: RectF, mPageRect: RectF,
        pageWidth: Float, pageHeight: Float
    ): RectF {
        val r = RectF(mImageRect)
        r.left *= pageWidth / mPageRect.width()
        r.right *= pageWidth / mPageRect.width()
        r.top *= pageHeight / mPageRect.height()
        r.bottom *= pageHeight / mPageRect.height()
        return r
    }

    /**
     * Lets callers know that the last down event missed both handles or began a text drag.
     */
    fun handling(): Boolean {
        return moveNothing
    }

    /**
     * Text-layer selection, run once per MotionEvent. A down with a selection first tests the
     * handles and the selected area, then either starts a text drag, hides the handles while one
     * is dragged, or clears the selection. A down without a selection anchors a word. Moves extend
     * the range, and up registers the selector with the layer.
     */
    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        if (!isTextInfo)
            return handleTouchWithOcr(event)

        val panelManager = panelManager

        // Works on the page where the gesture began, not on the manager's current page, so a drag
        // that crosses pages keeps its page.
        val touchPageIndex = panelManager.touchDownPage
        val p = panelManager.getPage(touchPageIndex)
                ?: return false
        val pdfDocument = panelManager.getDocument(p) ?: return false
        val pageMatrix = p.pageMatrix(panelManager)

        val pageActualWidth = panelManager.getFixedPageWidth(pdfDocument, p)
        val pageActualHeight = panelManager.getFixedPageHeight(pdfDocument, p)
        val pageIndex = p.pageIndex()
        // The text page is opened on every event and closed in the finally block, including on
        // each early return.
        val pdfTextPage = pdfDocument.openPageText(pageIndex) ?: return false

        // Converts screen coordinates to page-image coordinates with the page's matrix before any
        // hit test.
        var eventX = panelManager.toImagePosX(event.x, pageMatrix)
        var eventY = panelManager.toImagePosY(event.y, pageMatrix)

        try {
            if (!event.isDown) { // 拖动控制点时按偏移修正位置
                if (moveEndIndex) {
                    eventX -= offsetTagX
                    eventY -= offsetTagY
                } else if (moveStartIndex) {
                    eventX += offsetTagX
                    eventY -= offsetTagY
                }
            } else { //点到<控制点和位置无依据，清空所有控制点>
                moveNothing = false
                dragingText = false
                if (startCharIndex >= 0) {
                    panelManager.handleSelectedRelease(null)
                }
            }

            // The fifth argument to findCharIndex grows from 10 to 2000 for move and up events
            // while a selection exists.
            var offset = 10
            if (!event.isDown and (startCharIndex >= 0)) {
                offset = 2000
            }
            //探测当前点
            val index = pdfTextPage.findCharIndex(
                pageActualWidth.toDouble(),
                pageActualHeight.toDouble(),
                eventX.toDouble(),
                eventY.toDouble(),
                offset.toDouble(),
                10.toDouble()
            )

            val pageText: String = pdfTextPage.allText()

            // This reassignment matters only inside this branch, because onTouch returns early
            // whenever isTextInfo is false.
            if (index >= 0)
                isTextInfo = true

            // A page with no text in its text layer tries OCR on the down event; if that finds
            // nothing, handling continues below with no character found.
            if ((pageText.isEmpty() == true) and event.isDown) {
                if (handleTouchWithOcr(event)) {
                    return true
                }
            }

            // With a selection present, the down event is tested in order against the start
            // handle, the end handle, the selected text, and finally treated as a miss.
            if (event.isDown && (startCharIndex >= 0)) {
                //有矩形选区
                val touchX = event.x
                val touchY = event.y

                val leftCircleHeight: Float =
                    DocumentSelectAction.leftSelect?.height?.toFloat() ?: 0f
                run {
                    //start move
                    val left = documentSelector.startPoint.x
                    val bottom = documentSelector.startPoint.y
                    val leftCircleWidth: Float = DocumentSelectAction.leftSelect?.width?.toFloat() ?: 0f
                    val rect = RectF(
                        left - leftCircleWidth, bottom, left,
                        bottom + leftCircleHeight
                    )
                    // All three flags are cleared before testing, so state from an earlier gesture
                    // cannot carry over.
                    moveStartIndex = false
                    moveEndIndex = false
                    moveNothing = false
                    if (rect.contains(eventX, eventY)) {
                        moveStartIndex = true
                        moveEndIndex = false
                        moveNothing = false
                        offsetTagX = eventX - rect.left
                        offsetTagY = eventY - rect.top
                    }
                }

                if (!moveStartIndex) {//end move
                    // The end handle's rectangle sits right of endPoint, with its top-left corner
                    // on that point.
                    val left = documentSelector.endPoint.x
                    val bottom = documentSelector.endPoint.y
                    val rightCircleWidth: Float = DocumentSelectAction.rightSelect?.width?.toFloat() ?: 0f
                    val rightCircleHeight: Int = DocumentSelectAction.rightSelect?.height ?: 0
                    val rect = RectF(left, bottom, left + rightCircleWidth, bottom + rightCircleHeight)
                    if (rect.contains(eventX, eventY)) {
                        moveStartIndex = false
                        moveEndIndex = true
                        moveNothing = false

                        offsetTagX = eventX - rect.left
                        offsetTagY = eventY - rect.top
                    } else
                        moveNothing = true
                }

                //drag
                if (!moveStartIndex and !moveEndIndex) {
                    // 点在任一选中矩形（外扩半个行高）内时拖动文字
                    val inSelection = documentSelector.selectedRects.any {
                        // Example: a selected rectangle 20 high is grown by 10 on every side
                        // before the containment test.
                        val padding = it.height() / 2
                        RectF(
                            it.left - padding, it.top - padding,
                            it.right + padding, it.bottom + padding
                        ).contains(eventX, eventY)
                    }
                    if (inSelection) {
                        // The drag shadow is a one-line TextView capped at 100 dp and ellipsized
                        // at the end; it is attached to the window's root view and waited on until
                        // laid out, because DragShadowBuilder draws the view at its measured size.
                        val textView = TextView(panelManager.context)
                        val text = documentSelector.selectedText
                        textView.text = text
                        textView.maxLines = 1
                        textView.maxWidth = Utils.dpiTopixel(panelManager.context, 100)
                        textView.ellipsize = TextUtils.TruncateAt.END

                        moveNothing = true
                        dragingText = true
                        if (panelManager.context is Activity) {
                            val root = (panelManager.context as Activity).window?.decorView?.rootView as ViewGroup?
                            if (root != null) {
                                root.addView(
                                    textView,
                                    ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )
                                )
                                textView.viewTreeObserver.addOnGlobalLayoutListener(
                                    object :
                                        ViewTreeObserver.OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            // The listener removes itself first, so one layout
                                            // pass starts exactly one drag.
                                            textView.viewTreeObserver.removeOnGlobalLayoutListener(
                                                this
                                            )
                                            val shadowBuilder = View.DragShadowBuilder(textView)

                                            val data = ClipData.newPlainText("text", text)
                                            try {
                                                // startDragAndDrop exists from API 24 (N); older
                                                // devices use the deprecated startDrag. The manager
                                                // is passed as local state, and DRAG_FLAG_GLOBAL
                                                // lets the drag cross window boundaries.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                    textView.startDragAndDrop(
                                                        data,
                                                        shadowBuilder,
                                                        panelManager,
                                                        View.DRAG_FLAG_GLOBAL
                                                    )
                                                else
                                                    textView.startDrag(
                                                        data,
                                                        shadowBuilder,
                                                        panelManager,
                                                        View.DRAG_FLAG_GLOBAL
                                                    )
                                            } catch (e: Exception) {
                                            }
                                            // The temporary view is detached once the drag has
                                            // been started.
                                            root.removeView(textView)
                                        }
                                    })
                                // moveNothing and dragingText stay set, so the rest of this
                                // gesture returns false at the dragingText check.
                                return true
                            }
                        }
                    }
                }

                //遮罩控制点
                if (!moveNothing) {
                    // A handle was grabbed: the selector is marked not valid, and the area around
                    // it, padded by the handle height in image units, is redrawn so that the layer
                    // copy disappears while the handle moves.
                    documentSelector.unvalid()
                    val rect = documentSelector.rect()
                    rect.outset(panelManager.toImageWidth(leftCircleHeight, pageMatrix).toInt())
                    panelManager.reDrawWidthPadding(rect)
                    panelManager.drawScreen()

                    // 保持页面切换过来时位置不变
                    panelManager.setPageIndexOnly(panelManager.touchDownPage, p.pageMatrix(panelManager))
                    return true
                }
            }

            // A down that missed both handles and the selected text ends the old selection. When
            // no character lies under the touch, false is returned and nothing new is selected;
            // otherwise the area is redrawn and the indices reset, so the code below starts a
            // fresh selection here.
            if (moveNothing) {
                if (dragingText)
                    return false
                if (index < 0)
                    return false

                //清空控制点等
                documentSelector.unvalid()
                val leftCircleHeight: Int = DocumentSelectAction.leftSelect?.height?:0
                val rect = documentSelector.rect()
                rect.outset(panelManager.toImageWidth(leftCircleHeight.toFloat(), pageMatrix).toInt())
                panelManager.reDrawWidthPadding(rect)
                panelManager.drawScreen()

                startCharIndex = -1
                downCharIndex = -1
                endCharIndex = -1
                moveNothing = false
            }

            if (event.isDown) {
                // 保持页面切换过来时位置不变
                panelManager.setPageIndexOnly(panelManager.touchDownPage, p.pageMatrix(panelManager))
            }

            if (isTextInfo) {
                if ((index >= 0) and pageText.isNotEmpty()) {
                    // following(index) returns the first word boundary after the character and
                    // previous() steps back to the word's start. Example: in "foo bar", index 5
                    // gives ind 7 and start 4, the word "bar".
                    val boundary = BreakIterator.getWordInstance()
                    boundary.setText(pageText)
                    val ind = boundary.following(index)
                    val start = boundary.previous()
                    val wordCharRect = pdfTextPage.charRect(start, pageActualWidth.toDouble(), pageActualHeight.toDouble())
                    // Zero-width characters are given a width of 1 so the isEmpty check before
                    // drawing does not skip them.
                    if (wordCharRect.width() < 1f)
                        wordCharRect.right = wordCharRect.left + 1

                    // Only the first event of a selection sets the anchor; later events reuse the
                    // stored anchor rectangle.
                    if (startCharIndex < 0) {
                        startCharRect.set(wordCharRect)
                        downCharIndex = index
                        startCharIndex = start
                    } else
                        wordCharRect.set(startCharRect)
                    // On the first event the selection is the whole tapped word, ending at ind -
                    // 1.
                    if (endCharIndex < 0) {
                        endCharIndex = ind - 1
                        startStringEndIndex = ind
                    } else if (freeIndex) {
                        if (moveStartIndex) {
                            startCharIndex = index
                        } else if (moveEndIndex) {
                            endCharIndex = index
                        } else
                            endCharIndex = index
                    } else {
                        // Before free selection, small jitter keeps the word selection. Example:
                        // down on character 5, a move to 6 changes nothing, while a move to 7 sets
                        // the end to 7 and switches to free selection.
                        if (abs(index - downCharIndex) > 1) {
                            endCharIndex = index
                            freeIndex = true
                        }
                    }

                    //draw selection
                    if (!wordCharRect.isEmpty) {
                        val endCharRect = pdfTextPage.charRect(endCharIndex, pageActualWidth.toDouble(), pageActualHeight.toDouble())
                        if (endCharRect.width() < 1f)
                            endCharRect.right = endCharRect.left + 1

                        val canvas = panelManager.workingCanvas

                        // The indices are ordered into s..e, since startCharIndex may lie after
                        // endCharIndex.
                        var s = startCharIndex
                        var e = endCharIndex
                        if (s > e) {
                            val tag = e
                            e = s
                            s = tag
                        }
                        // When the drag went backwards past the anchor, the end becomes the
                        // last char before the boundary stored after the first tapped word, so
                        // that word stays selected. Example: word at 6..10 in an 11-char text gives
                        // startStringEndIndex 11; dragging to 2 gives s=2, e=10.
                        if (s != startCharIndex)
                            e = startStringEndIndex - 1
                        // The end is clamped to the last character of the page text and is never
                        // allowed below the start, so substring(s, e + 1) stays in range.
                        if (e > pageText.length - 1)
                            e = pageText.length - 1
                        else if (e < s)
                            e = s
                        documentSelector.selectedText = pageText.substring(s, e + 1)
                        documentSelector.startCharIndex = s
                        documentSelector.endCharIndex = e

                        //画文字选中矩形
                        val count = pdfTextPage.selectRange(s, e - s + 1)
                        documentSelector.selectedRects.clear()
                        for (j in 0 until count) {
                            val rect = pdfTextPage.rectAt(j, pageActualWidth.toInt(), pageActualHeight.toInt())
                            if (rect != null)
                                documentSelector.selectedRects.add(rect)
                        }
                        // During the gesture the selection is painted on the working canvas; on up
                        // it is instead registered as a layer material below.
                        if (!event.isUp) {
                            with(canvas) {
                                clean()
                                documentSelector.draw(this, pageMatrix)
                            }
                            panelManager.drawScreen()
                        }
                    }
                } else {
                    // No character is under the pointer: the existing selection is repainted
                    // unchanged.
                    if (startCharIndex >= 0) {
                        with(panelManager.workingCanvas) {
                            clean()
                            documentSelector.draw(this, pageMatrix)
                        }
                    }
                }
                // The dirty area is widened by the handle bitmaps converted to image units: to the
                // left for the left handle, and to the right and bottom for the right handle.
                if (event.isUp) {
                    val rect = documentSelector.rect()
                    DocumentSelectAction.leftSelect?.run {
                        rect.left -= panelManager.toImageWidth(width.toFloat()).toInt()
                    }
                    DocumentSelectAction.rightSelect?.run {
                        rect.bottom += panelManager.toImageWidth(height.toFloat()).toInt()
                        rect.right += panelManager.toImageWidth(width.toFloat())
                            .toInt()
                    }

                    documentSelector.valid()
                    val materials = layer!!.materialList
                    // The selector is added to the layer once, tagged with the page where the
                    // gesture began.
                    if (materials.contains(documentSelector).not()) {
                        documentSelector.selectedPageIndex = touchPageIndex
                        layer!!.materialList.add(documentSelector)
                    }

                    panelManager.reDrawWidthPadding(rect)
                    panelManager.handleSelectedText(
                        documentSelector.rect(),
                        documentSelector.selectedText,
                        true
                    )
                    panelManager.drawScreen()
                }
            }

        } finally {
            pdfDocument.closePageText(pdfTextPage)
        }

        return startCharIndex >= 0
    }

    /**
     * One OCR hit: index is the character within line.label, rect is that character's box in page
     * coordinates, and lineIndex is the line's position in the labels list, or one past it for a
     * line-end hit.
     */
    inner class ImageSelectResult(
        val index: Int,
        val line: OcrLineResult,
        val rect: RectF,
        val lineIndex: Int
    )

    /**
     * Rebuilds the box of character charIndex in the line already held by select and returns null
     * when the index falls outside the label. Each character gets a weight from
     * Utils.getCharLength, compared with the previous character, and one unit of width is the line
     * width divided by the summed weights. Example: weights totalling 10 on a 200-wide line give
     * 20 per unit. The box is then scaled from image size to page size.
     */
    private fun findImageSelected(
        select: ImageSelectResult, charIndex: Int,
        pageWidth: Float, pageHeight: Float, imageWidth: Float, imageHeight: Float
    ): ImageSelectResult? {
        if ((charIndex >= 0) && (charIndex < select.line.label.length)) {
            val line = select.line
            val label = line.label

            //计算每个字符的长度
            var wordLength = 0
            (0..label.length - 1).forEach { index ->
                label[index].run {
                    wordLength += if (index == 0)
                        Utils.getCharLength(this, this)
                    else
                        Utils.getCharLength(this, label[index - 1])
                }
            }
            val wordWidth = line.rect.width() / wordLength.toFloat()
            val tagRect = RectF()
            val char = label[charIndex]
            val charLength = Utils.getCharLength(char, if (charIndex == 0) char else label[charIndex - 1])
            tagRect.left = line.rect.left + charIndex * wordWidth
            tagRect.right = tagRect.left + charLength * wordWidth
            tagRect.top = line.rect.top
            tagRect.bottom = line.rect.bottom

            val widthScale = pageWidth / imageWidth
            tagRect.left *= widthScale
            tagRect.right *= widthScale
            val heightScale = pageHeight / imageHeight
            tagRect.top *= heightScale
            tagRect.bottom *= heightScale
            XLog.dbg("R: $tagRect, from ${select.line.rect}")
            return ImageSelectResult(charIndex, line, tagRect, select.lineIndex)
        }
        return null
    }

    /**
     * Hit-tests a page point against OCR lines and returns the first match. The point is first
     * scaled into OCR image coordinates. Example: image width 2000, page width 1000, x 300 becomes
     * 600. Inside a line's rectangle, characters are walked with a running weight offset and the
     * box containing the point is scaled back to the page. With findSuccessor, a point level with
     * a line and right of its left edge, above the next line or with no next line, returns the
     * whole line as its last character.
     */
    private fun findImageSelected(
        dResult: DocumentPageOcrResult,
        mX: Float, mY: Float, pageWidth: Float, pageHeight: Float,
        findSuccessor: Boolean
    ): ImageSelectResult? {
        //Is Char Position
        var sss = ""
        dResult.labels.forEach {
            sss += it.label
        }
        val imageX = dResult.rect.width() / pageWidth * mX
        val imageY = dResult.rect.height() / pageHeight * mY

        dResult.labels.forEachIndexed { index, line ->
            if (line.rect.contains(imageX, imageY)) {
                val label = line.label

                //计算每个字符的长度
                var wordLength = 0
                (0..label.length - 1).forEach { index ->
                    label[index].run {
                        wordLength += if (index == 0)
                            Utils.getCharLength(this, this)
                        else
                            Utils.getCharLength(this, label[index - 1])
                    }
                }
                val wordWidth = line.rect.width() / wordLength.toFloat()
                var charOffset = 0
                label.forEachIndexed { j, it ->
                    val tagRect = RectF()
                    val charLength = Utils.getCharLength(it, if (j == 0) it else label[j - 1])
                    tagRect.left = line.rect.left + charOffset * wordWidth
                    tagRect.right = tagRect.left + charLength * wordWidth
                    charOffset += charLength
                    tagRect.top = line.rect.top
                    tagRect.bottom = line.rect.bottom

                    if (tagRect.contains(imageX, imageY)) {
                        tagRect.left *= pageWidth / dResult.rect.width()
                        tagRect.right *= pageWidth / dResult.rect.width()
                        tagRect.top *= pageHeight / dResult.rect.height()
                        tagRect.bottom *= pageHeight / dResult.rect.height()

                        return ImageSelectResult(j, line, tagRect, index)
                    }
                }
                // The point is inside this line but in no character box, so the search stops
                // without checking later lines.
                return null

            } else if (findSuccessor and (line.rect.top < imageY) and (imageY < line.rect.bottom)
                and (imageX > line.rect.left)
            ) {
                var flag = false
                // The whole-line result applies only when no later line lies between this line and
                // the point.
                if (dResult.labels.getOrNull(index + 1) == null)
                    flag = true
                else if (dResult.labels[index + 1].rect.top > imageY)
                    flag = true

                if (flag) {
                    val tagRect = RectF(line.rect)
                    tagRect.left *= pageWidth / dResult.rect.width()
                    tagRect.right *= pageWidth / dResult.rect.width()
                    tagRect.top *= pageHeight / dResult.rect.height()
                    tagRect.bottom *= pageHeight / dResult.rect.height()
                    return ImageSelectResult(line.label.length - 1, line, tagRect, index + 1)
                }
            }

        }
        return null
    }

    /**
     * OCR-based counterpart of onTouch. A down either tests the handles and the selected area of
     * an existing selection, or looks up OCR for the page and anchors the word under the touch.
     * Moves extend the range from firstImageSelect across lines, and up registers the selector.
     * Returns false when no usable page, OCR result or anchor exists.
     */
    private fun handleTouchWithOcr(event: MotionEvent): Boolean {
        val panelManager = panelManager

        val touchPageIndex = panelManager.touchDownPage
        val p = panelManager.getPage(touchPageIndex)
            ?: return false
        // Only document pages can carry OCR results.
        if (!p.isDocumentPage())
            return false
        val doc = panelManager.getDocument(p) ?: return false
        val pageMatrix = p.pageMatrix(panelManager)

        val pageActualWidth = panelManager.getFixedPageWidth(doc, p)
        val pageActualHeight = panelManager.getFixedPageHeight(doc, p)

        var eventX = panelManager.toImagePosX(event.x, pageMatrix)
        var eventY = panelManager.toImagePosY(event.y, pageMatrix)
        val touchEventManager = panelManager.touchEventManager


        if (!event.isDown) { // 拖动控制点时按偏移修正位置
            if (moveEndIndex) {
                eventX -= offsetTagX
                eventY -= offsetTagY
            } else if (moveStartIndex) {
                eventX += offsetTagX
                eventY -= offsetTagY
            }
        } else { //点到<控制点和位置无依据，清空所有控制点>
            // The "already prompted" state is tied to one note path, so opening another note lets
            // the OCR prompt appear again.
            if (touchEventManager.promptedNotePath() != panelManager.notePath)
                touchEventManager.setOcrPrompted(false)
            moveNothing = false
            dragingText = false
            if (firstImageSelect != null) {
                panelManager.handleSelectedRelease(null)
            }
        }

        if ((event.isDown) and (firstImageSelect != null)) { //点到<控制点和位置无依据，清空所有控制点>
            //有矩形选区
            endImageSelect ?: return false

            val touchX = event.x
            val touchY = event.y

            val leftCircleHeight: Float =
                DocumentSelectAction.leftSelect?.height?.toFloat() ?: 0f
            run {
                //start move
                val left = documentSelector.startPoint.x
                val bottom = documentSelector.startPoint.y
                val leftCircleWidth: Float = DocumentSelectAction.leftSelect?.width?.toFloat() ?: 0f
                val rect = RectF(
                    left - leftCircleWidth, bottom, left,
                    bottom + leftCircleHeight
                )
                moveStartIndex = false
                moveEndIndex = false
                moveNothing = false
                if (rect.contains(eventX, eventY)) {
                    moveStartIndex = true
                    moveEndIndex = false
                    moveNothing = false

                    // 拖动起点时以靠后的一端作为固定端
                    if (firstImageSelect!!.lineIndex < endImageSelect!!.lineIndex) {
                        val tagI = firstImageSelect
                        firstImageSelect = endImageSelect
                        endImageSelect = tagI
                    } else if ((firstImageSelect!!.lineIndex == endImageSelect!!.lineIndex)
                        and (firstImageSelect!!.index <= endImageSelect!!.index)
                    ) {
                        val tagI = firstImageSelect
                        firstImageSelect = endImageSelect
                        endImageSelect = tagI
                    }

                    offsetTagX = eventX - rect.left
                    offsetTagY = eventY - rect.top
                }
            }

            if (!moveStartIndex) {//end move
                val left = documentSelector.endPoint.x
                val bottom = documentSelector.endPoint.y
                val rightCircleWidth: Float = DocumentSelectAction.rightSelect?.width?.toFloat() ?: 0f
                val rightCircleHeight: Int = DocumentSelectAction.rightSelect?.height ?: 0
                val rect = RectF(left, bottom, left + rightCircleWidth, bottom + rightCircleHeight)
                if (rect.contains(eventX, eventY)) {
                    moveStartIndex = false
                    moveEndIndex = true
                    // Grabbing the end handle orders the pair so that firstImageSelect is the
                    // earlier end and stays fixed while the end moves.
                    if (firstImageSelect!!.lineIndex > endImageSelect!!.lineIndex) {
                        val tagI = firstImageSelect
                        firstImageSelect = endImageSelect
                        endImageSelect = tagI
                    } else if ((firstImageSelect!!.lineIndex == endImageSelect!!.lineIndex)
                        and (firstImageSelect!!.index > endImageSelect!!.index)
                    ) {
                        val tagI = firstImageSelect
                        firstImageSelect = endImageSelect
                        endImageSelect = tagI
                    }
                    moveNothing = false

                    offsetTagX = eventX - rect.left
                    offsetTagY = eventY - rect.top
                } else
                    moveNothing = true
            }

            //drag
            if (!moveStartIndex and !moveEndIndex) {
                // Here the drag area is the selector's whole rectangle grown by 5 dp, rather than
                // each line rectangle grown by half its height as in the text path.
                val rect = documentSelector.rect()
                rect.outset(Utils.dpiTopixel(panelManager.context, 5))
                if (rect.contains(eventX.toInt(), eventY.toInt())) {
                    val textView = TextView(panelManager.context)
                    val text = documentSelector.selectedText
                    textView.text = text
                    textView.maxLines = 1
                    textView.maxWidth = Utils.dpiTopixel(panelManager.context, 100)
                    textView.ellipsize = TextUtils.TruncateAt.END

                    moveNothing = true
                    dragingText = true

                    if (panelManager.context is Activity) {
                        val root = (panelManager.context as Activity).window?.decorView?.rootView as ViewGroup?
                        if (root != null) {
                            root.addView(
                                textView,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                            )
                            textView.viewTreeObserver.addOnGlobalLayoutListener(
                                object :
                                    ViewTreeObserver.OnGlobalLayoutListener {
                                    override fun onGlobalLayout() {
                                        textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                        val shadowBuilder = View.DragShadowBuilder(textView)

                                        val data = ClipData.newPlainText("text", text)
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                            textView.startDragAndDrop(
                                                data,
                                                shadowBuilder,
                                                panelManager,
                                                View.DRAG_FLAG_GLOBAL
                                            )
                                        else
                                            textView.startDrag(
                                                data,
                                                shadowBuilder,
                                                panelManager,
                                                View.DRAG_FLAG_GLOBAL
                                            )
                                        root.removeView(textView)
                                    }
                                })
                            return true
                        }
                    }
                }
            }

            //遮罩控制点
            if (!moveNothing) {
                // A handle was grabbed: the layer copy is hidden and the selection is drawn on the
                // working canvas using the manager's shapeMatrix.
                documentSelector.unvalid()
                val rect = documentSelector.rect()
                rect.outset(panelManager.toImageWidth(leftCircleHeight, pageMatrix).toInt())
                panelManager.reDrawWidthPadding(rect)
                documentSelector.draw(
                    panelManager.workingCanvas,
                    panelManager.shapeMatrix
                )
                panelManager.drawScreen()

                // 保持页面切换过来时位置不变
                panelManager.setPageIndexOnly(panelManager.touchDownPage, p.pageMatrix(panelManager))
                return true
            }

        }
        // OCR lookup runs only on a down with no anchor or after a missed down, and only when
        // PanelUtils.isChinese holds. A missed down drops the old anchor first.
        if (event.isDown and ((firstImageSelect == null) or moveNothing) and PanelUtils.isChinese) {
            if (moveNothing)
                firstImageSelect = null
            var dResult: DocumentPageOcrResult? = null

            val path = File(doc.path).absolutePath
            // The cached result is reused only when both the page index and the document's
            // absolute path match.
            DocumentSelectAction.dResult.let {
                if (it != null) {
                    if ((it.index == p.pageIndex()) and (it.path == path))
                        dResult = it
                }
            }
            // With no cached result, OCR is requested synchronously with the manager marked busy.
            // If nothing comes back and this path is neither ignored nor already prompted,
            // ScanOcrDialog is shown.
            if (dResult == null) {
                panelManager.busy = true
                dResult = OcrHelper.getPageOcrResult(
                    panelManager.context,
                    panelManager,
                    File(doc.path),
                    p.pageIndex(),
                    true
                )
                if ((dResult == null) and (touchEventManager.ocrIgnoredPaths().contains(doc.path)
                        .not()) and !touchEventManager.isOcrPrompted()
                ) {
                    val dialog =
                        ScanOcrDialog(
                            panelManager
                        )
                    // Cancel can add the path to the ignore list; it then requests OCR on a
                    // background thread and stores the result only if nothing has been cached in
                    // the meantime.
                    dialog.cancelListener = View.OnClickListener {
                        if (dialog.isNever())
                            touchEventManager.ocrIgnoredPaths().add(doc.path)
                        Utils.runInNewThread {
                            val result = OcrHelper.getPageOcrResult(
                                panelManager.context,
                                panelManager,
                                File(doc.path),
                                p.pageIndex(),
                                false
                            )
                            if ((result != null) and (DocumentSelectAction.dResult == null)) {
                                DocumentSelectAction.dResult = result
                            }
                        }
                    }
                    // Confirm requests OCR on a background thread, overwrites the cached result,
                    // shows the scan_done toast on the UI thread and then clears busy.
                    dialog.confirmListener = View.OnClickListener {
                        panelManager.busy = true
                        Utils.runInNewThread {
                            DocumentSelectAction.dResult = OcrHelper.getPageOcrResult(
                                panelManager.context,
                                panelManager,
                                File(doc.path),
                                p.pageIndex(),
                                false
                            )
                            Utils.runInUIThread {
                                Toast.makeText(
                                    panelManager.context, R.string.scan_done, Toast
                                        .LENGTH_SHORT
                                ).show()
                            }
                            panelManager.busy = false
                        }
                    }
                    dialog.show()
                }
                // Busy is cleared as soon as the synchronous attempt returns or the dialog is
                // shown; the confirm path sets it again for its own background work.
                panelManager.busy = false
            }

            if (dResult != null) {
                DocumentSelectAction.dResult = dResult
                findImageSelected(
                    dResult!!,
                    eventX, eventY, pageActualWidth, pageActualHeight,
                    false
                )
                    ?.let {
                        // An OCR hit switches this action to OCR mode, so later events go straight
                        // to handleTouchWithOcr. The anchor's text becomes the word around the
                        // tapped character, while its rectangle stays that single character's box.
                        isTextInfo = false
                        val boundary = BreakIterator.getWordInstance()
                        boundary.setText(it.line.label)
                        val ind = boundary.following(it.index)
                        val start = boundary.previous()

                        firstImageSelect = it//record
                        documentSelector.selectedRects.clear()
                        documentSelector.selectedRects.add(it.rect)
                        try {
                            documentSelector.selectedText =
                                it.line.label.subSequence(start, ind).toString()
                        } catch (e: Exception) {
                        }
                        return true
                    }
            }
            // No OCR data or no character under the touch: nothing is selected.
            return false
        }

        // A down that missed the handles without triggering an OCR lookup clears the end and
        // repaints, keeping the anchor.
        if (moveNothing) {
            if (dragingText || firstImageSelect == null)
                return false
            documentSelector.unvalid()
            val leftCircleHeight: Int = DocumentSelectAction.leftSelect?.height?:0
            val rect = documentSelector.rect()
            rect.outset(panelManager.toImageWidth(leftCircleHeight.toFloat(), pageMatrix).toInt())
            panelManager.reDraw()
            panelManager.drawScreen()

            endImageSelect = null
            moveNothing = false
        }

        if (event.isDown) {
            // 保持页面切换过来时位置不变
            panelManager.setPageIndexOnly(panelManager.touchDownPage, p.pageMatrix(panelManager))
        }

        val dpiToImage = panelManager.shapeMatrix
        // Without an anchor there is nothing to extend.
        val firstJob = firstImageSelect ?: return false

        // Reads the companion's cached result, which the dialog's background threads may also have
        // written. findSuccessor is on, so a pointer past the end of a line selects through that
        // line's end.
        dResult?.let { ocrResult ->
            findImageSelected(ocrResult, eventX, eventY, pageActualWidth, pageActualHeight, true)
                ?.let {
                    documentSelector.selectedRects.clear()
                    val startRect = RectF(firstJob.rect)
                    documentSelector.selectedRects.add(startRect)

                    endImageSelect = it

                    // Factors from OCR image size to page size, used to scale line edges that are
                    // not part of a character box.
                    var widthScale = pageActualWidth / ocrResult.rect.width()
                    var heightScale = pageActualHeight / ocrResult.rect.height()
                    // Same line: dragging forward spans from the anchor's left to the pointer
                    // character, for example label "abcdef" with anchor 1 and pointer 4 gives
                    // "bcde". Dragging backward gives the pointer box cut at the anchor's left
                    // plus the anchor box itself.
                    if (it.lineIndex == firstJob.lineIndex) {
                        val endRect = RectF(it.rect)
                        try {
                            if (firstJob.index <= it.index) {
                                endRect.left = startRect.left
                                documentSelector.selectedRects.clear()
                                documentSelector.selectedRects.add(endRect)
                                documentSelector.selectedText =
                                    it.line.label.substring(firstJob.index, it.index + 1)
                            } else {
                                endRect.right = startRect.left
                                documentSelector.selectedRects.clear()
                                documentSelector.selectedRects.add(endRect)
                                documentSelector.selectedRects.add(startRect)
                                documentSelector.selectedText =
                                    it.line.label.substring(it.index, firstJob.index + 1)
                            }
                        } catch (e: Exception) {
                        }
                    } else if (it.lineIndex > firstJob.lineIndex) {
                        val endRect = RectF(it.rect)
                        documentSelector.selectedRects.clear()
                        documentSelector.selectedRects.add(
                            RectF(
                                firstJob.rect.left, firstJob.rect.top,
                                firstJob.line.rect.right * widthScale, firstJob.rect.bottom
                            )
                        )
                        var text = firstJob.line.label.substring(firstJob.index)
                        var prevLine = firstJob.line

                        try {
                            (firstJob.lineIndex + 1..it.lineIndex - 1).forEach { i ->
                                val line = ocrResult.labels[i]
                                prevLine = line
                                var lastLine = firstJob.line
                                if (i != firstJob.index + 1)
                                    lastLine = ocrResult.labels[i - 1]

                                // Lines are joined with a space when the gap above a line is under
                                // half its height, otherwise with a newline. Example: previous
                                // bottom 100, top 105, height 20 gives a gap of 5 under 10, so a
                                // space.
                                var tag = if (line.rect.top - lastLine.rect.bottom
                                    < line.rect.height() / 2
                                ) {
                                    " ${line.label}"
                                } else {
                                    "\n${line.label}"
                                }
                                text += tag

                                documentSelector.selectedRects.add(
                                    pageToImageRect(
                                        line.rect, ocrResult.rect, pageActualWidth,
                                        pageActualHeight
                                    )
                                )
                            }
                            // The pointer line's text up to its character is added only when it
                            // differs from the last line already appended.
                            if (it.line != prevLine) {
                                if (endRect.top - prevLine.rect.bottom
                                    < endRect.height() / 2
                                ) {
                                    text += " ${it.line.label.substring(0, it.index + 1)}"
                                } else {
                                    text += "\n${it.line.label.substring(0, it.index + 1)}"
                                }
                            }
                        } catch (e: Exception) {
                            // On an indexing failure the error is logged and whatever text was
                            // built so far is kept.
                            XLog.error("DSA: ${e.localizedMessage}")
                        }

                        documentSelector.selectedText = text
                        documentSelector.selectedRects.add(
                            RectF(
                                it.line.rect.left * widthScale, endRect.top, endRect.right, endRect.bottom
                            )
                        )
                    } else {
                        documentSelector.selectedRects.clear()
                        documentSelector.selectedRects.add(
                            RectF(
                                it.rect.left, it.rect.top,
                                it.line.rect.right * widthScale, it.rect.bottom
                            )
                        )
                        var text = it.line.label.substring(it.index)
                        var prevLine = firstJob.line

                        try {
                            (it.lineIndex + 1..firstJob.lineIndex - 1).forEach { i ->
                                val line = ocrResult.labels[i]
                                prevLine = line
                                var lastLine = firstJob.line
                                if (i != firstJob.index + 1)
                                    lastLine = ocrResult.labels[i - 1]

                                var tag = if (line.rect.top - lastLine.rect.bottom
                                    < line.rect.height() / 2
                                ) {
                                    " ${line.label}"
                                } else {
                                    "\n${line.label}"
                                }
                                text += tag

                                documentSelector.selectedRects.add(
                                    pageToImageRect(
                                        line.rect, ocrResult.rect, pageActualWidth,
                                        pageActualHeight
                                    )
                                )
                            }
                            if (firstJob.line != prevLine) {
                                if (firstJob.rect.top - prevLine.rect.bottom
                                    < firstJob.rect.height() / 2
                                ) {
                                    text += " ${firstJob.line.label.substring(0, firstJob.index + 1)}"
                                } else {
                                    text += "\n${firstJob.line.label.substring(0, firstJob.index + 1)}"
                                }
                            }
                        } catch (e: Exception) {
                            XLog.error("DSA: ${e.localizedMessage}")
                        }
                        documentSelector.selectedText = text
                        documentSelector.selectedRects.add(
                            RectF(
                                firstJob.line.rect.left * widthScale,
                                firstJob.rect.top, firstJob.rect.right, firstJob.rect.bottom
                            )
                        )
                    }
                } ?: run {
                // With no hit while moving, the current selection stays as it is; on up the code
                // still falls through to finish the selection.
                if (!event.isUp)
                    return true
            }
        }

        // The working canvas is cleared on every event. On up the selector becomes a layer
        // material and the manager is notified before returning; otherwise the selection is
        // painted on the canvas and the screen is refreshed.
        panelManager.workingCanvas.apply {
            clean()

            if (event.isUp) {
                documentSelector.valid()
                val rect = documentSelector.rect()
                DocumentSelectAction.leftSelect?.run {
                    rect.left -= panelManager.toImageWidth(width.toFloat()).toInt()
                }
                DocumentSelectAction.rightSelect?.run {
                    rect.bottom += panelManager.toImageWidth(height.toFloat()).toInt()
                    rect.right += panelManager.toImageWidth(width.toFloat())
                        .toInt()
                }

                val materials = layer!!.materialList
                if (materials.contains(documentSelector).not()) {
                    documentSelector.selectedPageIndex = touchPageIndex
                    layer!!.materialList.add(documentSelector)
                }

                panelManager.reDrawWidthPadding(rect)
                panelManager.handleSelectedText(
                    documentSelector.rect(),
                    documentSelector.selectedText,
                    true
                )
                return true
            } else {
                documentSelector.draw(this, pageMatrix)
                panelManager.drawScreen()
            }
        }

        return true
    }

    companion object {
        /**
         * The single cached OCR page result, shared by every instance and written both from the
         * touch thread and from the dialog's background threads.
         */
        var dResult: DocumentPageOcrResult? = null

        /**
         * Handle bitmaps decoded once by the first manager-backed constructor and shared by every
         * instance.
         */
        var leftSelect: Bitmap? = null
        var rightSelect: Bitmap? = null

        /**
         * Loads a stored OCR result from OCR_DIR, in a file named "ocr" plus the MD5 of
         * "path.index". Returns null when the file is missing or cannot be read or parsed.
         */
        fun restoreModel(path: String, index: Int): DocumentPageOcrResult? {
            val ocrPath = PanelManager.OCR_DIR + "/ocr" +
                    Utils.getMD5("$path.$index")
            if (File(ocrPath).exists()) {
                return try {
                    val rr = Utils.stringToGson(Utils.readFromFile(ocrPath), DocumentPageOcrResult::class.java)
                    rr as? DocumentPageOcrResult
                } catch (e: Exception) {
                    null
                }
            }
            return null
        }

        /**
         * Writes an OCR result to the same file name used by restoreModel. A null result is stored
         * as an empty placeholder with index 0, an empty rectangle, no lines and the given path.
         */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun saveModel(dResult: DocumentPageOcrResult?, pdfPath: String, index: Int) {
            val ocrPath = PanelManager.OCR_DIR + "/ocr" +
                    Utils.getMD5("$pdfPath.$index")
            // When dResult is null the let block writes the placeholder and returns from
            // saveModel.
            dResult ?: let {
                Utils.writeToFile(
                    ocrPath, Utils.gsonToString(
                        DocumentPageOcrResult(
                            0, RectF(),
                            mutableListOf<OcrLineResult>(), pdfPath
                        )
                    )
                )
                return
            }

            Utils.writeToFile(ocrPath, Utils.gsonToString(dResult))
        }
    }

}
