/*
 * A multi-line text material: a string with size, colors, font and style flags is wrapped by an
 * Android StaticLayout, and mRect is the unscaled box that layout fills. Most style setters
 * rebuild the layout at the current box width and then refresh the box height, so staticLayout and
 * mRect stay in step. Placement is a chain of moveMatrix, then the material ShapeMatrix offset and
 * scale, and, for drawing and touch lookup, the view ShapeMatrix; drawing, PDF export, hit tests
 * and point-to-character lookups all build this chain. State is saved as a JSON info object
 * followed by the move matrix, and readContentV2 rebuilds paint and layout from the stored width.
 * Fonts resolve under the note directory, with a bundled asset copied to data/base.ttf when that
 * file is absent or its length differs from a fixed value.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.core.NoteListUtils
import com.obtenor.paint.core.Page
import com.obtenor.paint.io.DisplaySettings
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.MaterialStorageInfo
import com.obtenor.paint.gson.MaterialStorageInfoShort
import com.obtenor.paint.gson.material.MultiTextInfo
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.serializable.ByteArrayOutput
import com.obtenor.paint.serializable.SerialInput
import com.obtenor.paint.serializable.SerialOutput
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.toRect
import com.obtenor.paint.utils.toRectF
import com.itextpdf.awt.geom.AffineTransform
import com.itextpdf.text.pdf.PdfContentByte
import com.itextpdf.text.pdf.BaseFont
import org.libreoffice.kit.LibreOfficeKit
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import com.itextpdf.text.BaseColor

@Keep
class MultiText : Text {

    /**
     * When true, the text is underlined whatever textUnderline says (see setLinker and
     * readContentV2), and _linkInfo is restored on load.
     */
    private var _linker: Boolean = false

    /**
     * Always written by writeContent, but readContentV2 restores it only when the linker flag is
     * set.
     */
    private var _linkInfo: LinkInfo? = null

    /**
     * Set by readContentV2 when the loaded color is 0, so writeContent then saves 0 again instead
     * of replacing it with opaque black.
     */
    private var oldTransparent = false

    /**
     * Unscaled layout box anchored at the origin; its width is the wrap width for every later
     * layout rebuild and its height follows the layout height.
     */
    private val mRect: Rect = Rect()

    private var _text: String = ""

    /**
     * Unscaled size; setTextSize clamps it to at least 3, and the scaled value comes from
     * getFinalTextSize.
     */
    private var _textSize = 10f

    /**
     * Either a path relative to PanelManager.NOTE_DIR or a family name; setTextInfo turns empty or
     * "Default" into builtInFont.
     */
    private var textFont= ""

    /**
     * Extra line spacing passed to every StaticLayout built here.
     */
    private var _spacingAdd = 0f

    /**
     * Null until a text constructor or readContentV2 builds it; the query helpers below return -1,
     * 0 or empty values while it is null.
     */
    private var staticLayout: StaticLayout? = null

    /**
     * Null after the no-argument and manager-only constructors; most setters check for null, but
     * setTextItalic requires it to exist.
     */
    private var textPaint: TextPaint? = null

    /**
     * 0 means no background box; any other value draws a rounded background and widens the bounds
     * reported by getActualRectF.
     */
    private var fillColor: Int = 0

    companion object {

        var defaultTextSize = 10f
            private set

        /**
         * Any font string starting with "data" makes loadTypeface load data/base.ttf, so this
         * default always resolves to the bundled file.
         */
        var builtInFont = "data/base.ttf"
            private set


        /**
         * Three cases: a "font/" path loads that file under NOTE_DIR and gives null when it is
         * missing; a "data" path loads data/base.ttf after restoring it from assets; anything else
         * is looked up as a family name. Any exception yields Typeface.DEFAULT. A null result
         * makes setTextFont leave the current font in place.
         */
        fun loadTypeface (manager: PanelManager?, font: String): Typeface? {
            return try {
                if (font.startsWith("font/")) {
                    val fontFile = File(PanelManager.NOTE_DIR + "/" + font)
                    if (fontFile.exists()) {
                        try {
                            Typeface.createFromFile(fontFile)
                        } catch (e: Exception) {
                            // A file that exists but cannot be parsed falls back to a family
                            // lookup using the font string itself.
                            Typeface.create(font, 400)
                        }
                    } else {
                        null
                    }
                } else {
                    if (font.startsWith("data")) {
                        var dataFont = File(PanelManager.NOTE_DIR + "/data/base.ttf")
                        // Copying needs the manager's context for assets; without a manager an
                        // existing file is used as is, and a missing one makes createFromFile
                        // throw, which the outer catch turns into Typeface.DEFAULT.
                        if (manager != null && (!dataFont.exists() || dataFont.length() != 8258776L)) {
                            if (!dataFont.exists()) {
                                FileUtils.checkAndCreateParent(dataFont)
                                // The file is created first so the output stream below opens an
                                // existing file even when the parent directory was just made.
                                dataFont.createNewFile()
                            }
                            val fontStream = FileOutputStream(dataFont)
                            LibreOfficeKit.copyFile(manager.context.assets.open("DroidSansChinese.ttf"), fontStream)
                        }
                        // The explicit return skips the family lookup; only a null result falls
                        // through to it.
                        val retFont = Typeface.createFromFile(dataFont)
                        if (retFont != null) {
                            return retFont
                        }
                    }
                    Typeface.create(font, 400)
                }
            } catch (e: Exception) {
                Typeface.DEFAULT
            }
        }
    }

    /**
     * The setter only stores the string; the layout and box keep the old text until updateText or
     * another rebuild runs.
     */
    var text: String
        get() = _text
        set(value) {
            _text = value
        }

    /**
     * Leaves paint and layout null, so the instance draws nothing until readContentV2 fills it.
     */
    constructor() : super() {
        id = Material.generateId(null)
    }

    /**
     * Wraps at 80% of the panel width, so a 1000-wide panel wraps at 800. x and y are divided by
     * the panel scale: x 300 at scale 2 gives offsetX 150. With acenterY the box moves up by 1.1
     * times the layout height.
     */
    constructor(
        manager: PanelManager,
        text: String,
        info: NoteUserData.TextInfo,
        x: Float,
        y: Float,
        acenterY: Boolean = false
    ) : super(manager) {
        this.text = text
        this._textSize = info.size.toFloat()
        this.color = info.color

        this.fillColor = info.textUnderColor
        id = Material.generateId(null)
        this.mManager = WeakReference(manager)
        _spacingAdd = manager.noteUserData.textInfo.spacingAdd;
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        if (this.color == 0) {
            this.color = 0xFF000000.toInt()
        }
        // Set after the black default so a zero color never reaches the paint.
        textPaint!!.color = this.color
        textPaint!!.style = Paint.Style.FILL
        textPaint!!.textSize = textSize
        // Runs once the paint exists so its bold, underline and italic flags reach the paint; the
        // layout it builds is replaced just below.
        setTextInfo(info)

        staticLayout  = StaticLayout(
            this.text, textPaint, (manager.width * 0.8).toInt(),
            Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false
        )

        // Box width: a single line gets 10% extra, so a 200-wide line gives a 220-wide box.
        // Several lines use the widest line, rounded up to an int.
        var maxLineWidth = staticLayout!!.width
        if (staticLayout!!.lineCount == 1) {
            maxLineWidth = (staticLayout!!.getLineWidth(0) * 1.1f).toInt()
        } else {
            maxLineWidth = 0
            for (index in 0 until staticLayout!!.lineCount) {
                val width = staticLayout!!.getLineWidth(index)
                if (width > maxLineWidth) {
                    maxLineWidth = Math.ceil(width.toDouble()).toInt()
                }
            }
        }
        // The measured width becomes the wrap width for every later rebuild: a single 200-wide
        // line gives a 220 box, so later rebuilds keep that line on one line while longer text
        // wraps at 220.
        mRect.set(0, 0, maxLineWidth, staticLayout!!.height)

        val shapeMatrix = ShapeMatrix()
        // The new ShapeMatrix is appended to the inherited shapeMatrixs list before
        // resetMoveMatrix runs.
        shapeMatrix.offsetX = x / manager!!.scale
        shapeMatrix.offsetY = y / manager!!.scale
        if (acenterY) {
            shapeMatrix.offsetY -= staticLayout!!.height * 1.1f
        }
        shapeMatrixs.add(shapeMatrix)
        resetMoveMatrix()
    }

    /**
     * Same flow as the TextInfo constructor, but it wraps at half the panel width (500 for a
     * 1000-wide panel), keeps the default font and style, has no fill color and no vertical shift.
     */
    constructor(manager:PanelManager, text: String, color: Int, textSize: Float, x: Float, y: Float) : super(manager) {
        this.text = text
        this._textSize = textSize
        this.color = color
        id = Material.generateId(null)
        this.mManager = WeakReference(manager)
        _spacingAdd = manager.noteUserData.textInfo.spacingAdd;
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        if (this.color == 0) {
            this.color = 0xFF000000.toInt()
        }
        textPaint!!.color = this.color
        textPaint!!.style = Paint.Style.FILL
        textPaint!!.textSize = textSize
        staticLayout  = StaticLayout(
            this.text, textPaint, manager.width/ 2,
        Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        var maxLineWidth = staticLayout!!.width
        if (staticLayout!!.lineCount == 1) {
            maxLineWidth = (staticLayout!!.getLineWidth(0) * 1.1f).toInt()
        } else {
            maxLineWidth = 0
            for (index in 0 until staticLayout!!.lineCount) {
                val width = staticLayout!!.getLineWidth(index)
                if (width > maxLineWidth) {
                    maxLineWidth = Math.ceil(width.toDouble()).toInt()
                }
            }
        }
        mRect.set(0, 0, maxLineWidth, staticLayout!!.height)
        val shapeMatrix = ShapeMatrix()
        shapeMatrix.offsetX = x / manager!!.scale
        shapeMatrix.offsetY = y / manager!!.scale
        shapeMatrixs.add(shapeMatrix)
        resetMoveMatrix()
    }

    /**
     * Leaves text, paint and layout unset, like the no-argument constructor.
     */
    constructor(manager: PanelManager) : super(manager) {
        id = Material.generateId(null)
    }

    override fun isColorable(): Boolean {
        return true
    }

    override fun isFillable(): Boolean {
        return true
    }

    /**
     * Checks the segment against the left, top, right and bottom edges in that order and returns
     * on the first edge PanelUtils.isIntersectLine reports.
     */
    private fun isCrossRect(rect:RectF, x1: Float, y1: Float, x2: Float, y2: Float):Boolean {
        var is1 = PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.left, rect.top, rect.left, rect.bottom)
        if (is1) {
            return is1
        }
        is1 =  PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.left, rect.top, rect.right, rect.top)
        if (is1) {
            return is1
        }
        is1 =  PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.right, rect.top, rect.right, rect.bottom)
        if (is1) {
            return is1
        }
        is1 =  PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.left, rect.bottom, rect.right, rect.bottom)
        return is1
    }

    /**
     * Tests each line's own rectangle, so a stroke through the empty space right of a short line
     * does not count.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val rects = getLineRects()
        for (rect in rects) {
            if (isCrossRect(rect, x1, y1, x2, y2)) {
                return true
            }
        }
        return false
    }

    override fun transform(matrix: Matrix) {
    }

    /**
     * Copies values into the existing shapeMatrix rather than replacing the reference.
     */
    override fun transform(shapeMatrix: ShapeMatrix) {
        this.shapeMatrix!!.set(shapeMatrix)
    }

    override fun doTransform(shape: ShapeMatrix) {
        super.doTransform(shape)
    }

    override fun undoTransform(shape: ShapeMatrix) {
        super.undoTransform(shape)
    }

    override fun isImageType(): Boolean {
        return true
    }

    /**
     * Builds the full chain: material offset plus scale, then view translate by -offset with
     * pre-scale. Example: material offset (100,50) scale 1 and view offset (20,10) scale 2 map
     * layout point (0,0) to (100,50), then to (2*100-20, 2*50-10) = (180,90).
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        val sX = shape.scaleX
        val sY = shape.scaleY

        val m = Matrix()

        var matrix = Matrix()
        matrix.postConcat(moveMatrix)

        m.reset()
        m.setTranslate(shapeMatrix!!.offsetX, shapeMatrix!!.offsetY)
        m.preScale(shapeMatrix!!.scaleX, shapeMatrix!!.scaleY)
        matrix.postConcat(m)

        m.reset()
        m.setTranslate(-shape.offsetX, -shape.offsetY)
        m.preScale(sX, sY)
        matrix.postConcat(m)

        canvas.save()
        val transform = canvas.matrix
        // The canvas's current matrix is applied last so outer canvas transforms still hold; save
        // and restore put it back afterwards.
        matrix.postConcat(transform)
        canvas.matrix = matrix

        val pattern = panelManager!!.searchPattern
        //画背景
         if (fillColor != 0) {
            val paint = Paint()
            val radius = NoteListUtils.dp(panelManager!!.context)
            paint.setColor(if (fillColor == 0) 0x2040C4FF else fillColor)
            paint.style = Paint.Style.FILL_AND_STROKE
            val rect = RectF(mRect)
            rect.left -= finalTextSize / 5
            rect.right += finalTextSize / 5
            canvas.drawRoundRect(rect, radius,  radius, paint)
        }

        // The pattern must match the whole text with line breaks removed, so "abc" highlights
        // "a\nbc" but not "abcd"; the highlight covers mRect without the fill widening.
        if (panelManager!!.isShowSearchHint && !pattern.isNullOrEmpty()) {
            val patternMatcher = Pattern.compile(pattern)
            if (patternMatcher.matcher(text.replace("\n", "")).matches()) {
                val paint = Paint()
                paint.color = 0x80FFEE58.toInt()
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawRect(mRect, paint)
            }
        }

        // Drawn last so the text sits above the background and the search highlight.
        staticLayout?.draw(canvas)
        canvas.restore()
    }

    /**
     * Resolves a font, then writes each layout line as a PDF text run plus optional background and
     * underline. The font is textFont under NOTE_DIR when it loads; else the system font path, or
     * data/base.ttf when that path is missing. A file that still does not exist draws nothing.
     */
    override fun drawToPdf(canvas: PdfContentByte, height:Float, shape:ShapeMatrix, page: Page) {
        if (staticLayout == null) {
            return
        }

        var fontFile = "/system/fonts/DroidSansChinese.ttf"
        var pdfFont: BaseFont? = null
        val font = PanelManager.NOTE_DIR + "/" + textFont
        val fontF = File(font)
        if (fontF.exists()) {
            try {
                pdfFont = BaseFont.createFont(font, "Identity-H", true)
            } catch (e: Exception) {
                // ignore
            }
        }

        // Reaching this branch also restores data/base.ttf from assets when possible, before the
        // system path is checked.
        if (pdfFont == null || !fontF.exists() || !fontF.isFile) {
            if (panelManager != null) {
                var dataFont = File(PanelManager.NOTE_DIR + "/data/base.ttf")
                if (!dataFont.exists() || dataFont.length() != 8258776L) {
                    if (!dataFont.exists()) {
                        FileUtils.checkAndCreateParent(dataFont)
                        dataFont.createNewFile()
                    }
                    val fontStream = FileOutputStream(dataFont)
                    LibreOfficeKit.copyFile(panelManager!!.context.assets.open("DroidSansChinese.ttf"), fontStream)
                }
            }
            val fontF = File(fontFile)
            if (!fontF.exists() && panelManager != null) {
                val dataFont = File(PanelManager.NOTE_DIR + "/data/base.ttf")
                if (!dataFont.exists() || dataFont.length() != 8258776L) {
                    if (!dataFont.exists()) {
                        FileUtils.checkAndCreateParent(dataFont)
                        dataFont.createNewFile()
                    }
                    val fontStream = FileOutputStream(dataFont)
                    LibreOfficeKit.copyFile(panelManager!!.context.assets.open("DroidSansChinese.ttf"), fontStream)
                }
                // Only when the system font is missing and a manager exists; without a manager
                // fontFile stays on the system path and the existence check below may end the
                // export.
                fontFile = dataFont.absolutePath
            }
        } else {
            fontFile = font
        }
        if (!File(fontFile).exists()) {
            return  // 文件不存在
        }

        // 文件损坏
        pdfFont = BaseFont.createFont(fontFile, "Identity-H", true)
        // A width of 0 or less for "0" is taken as an unusable font and triggers the switch to
        // data/base.ttf below.
        val stringWidth = pdfFont!!.getWidth("0") // 测试文件是否有效

        if (stringWidth <= 0) {
            var dataFont = File(PanelManager.NOTE_DIR + "/data/base.ttf")
            if (!dataFont.exists() || dataFont.length() != 8258776L) {
                if (!dataFont.exists()) {
                    FileUtils.checkAndCreateParent(dataFont)
                    dataFont.createNewFile()
                }
                val fontStream = FileOutputStream(dataFont)
                LibreOfficeKit.copyFile(panelManager!!.context.assets.open("DroidSansChinese.ttf"), fontStream)
            }
            fontFile = dataFont.absolutePath
            // This retry runs once; its result is used even if it also measures zero.
            pdfFont = BaseFont.createFont(fontFile, "Identity-H", true)
        }

        var sX = shape.scaleX
        var sY = shape.scaleY
        val m = Matrix()

        var matrix = Matrix()
        // Same chain as draw, but without a canvas matrix, so the mapped box is in view
        // coordinates with y growing downward.
        matrix.postConcat(moveMatrix)
        // Scale of moveMatrix combined with the material scale, without the view.
        val mRadius = getScale()

        m.reset()
        m.setTranslate(shapeMatrix!!.offsetX, shapeMatrix!!.offsetY)
        m.preScale(shapeMatrix!!.scaleX, shapeMatrix!!.scaleY)
        matrix.postConcat(m)

        m.reset()
        m.setTranslate(-shape.offsetX, -shape.offsetY)
        m.preScale(sX, sY)
        matrix.postConcat(m)

        // 画背景
        val rect = mRect.toRectF()
        matrix.mapRect(rect)
        val bx = rect.left
        // bx and by anchor every line and underline below.
        val by = rect.top
        // The background uses its own flip: the AffineTransform applies the view scale, the view
        // offset, then y to height - y. Example: material y 50, view offset 10, scale 2 and page
        // height 800 land at 800 - (100 - 10) = 710.
        if (fillColor != 0) {
            var fillColor = fillColor
            var color = if (DisplaySettings.isGreyAndInverse) {
                BaseColor(BitmapUtils.toGreyAndInverse(fillColor))
            } else {
                BaseColor(fillColor)
            }
            canvas.saveState()
            val pdfMatrix = AffineTransform()
            pdfMatrix.scale(1.0, -1.0)
            pdfMatrix.translate(0.0, -height.toDouble())
            pdfMatrix.translate(-shape.offsetX.toDouble(), -shape.offsetY.toDouble())
            pdfMatrix.scale(shape.scaleX.toDouble(), shape.scaleY.toDouble())
            canvas.transform(pdfMatrix)
            canvas.setColorFill(color)
            canvas.setColorStroke(color)
            // The radius is one dp times the view x scale; the box comes from rect(), the
            // material-space bounds that already include the fill widening.
            val radius = NoteListUtils.dp(panelManager!!.context) * sX
            val rrect = rect()
            canvas.roundRectangle(rrect.left.toFloat(), rrect.top.toFloat(), (rrect.right - rrect.left).toFloat(), (rrect.bottom - rrect.top).toFloat(), radius)
            canvas.fillStroke()
            canvas.restoreState()
        }

        // Example: text size 20 with a move and material scale of 1.5 gives fontSize 30; a view scale of
        // 2 gives fontWidth 60.
        var fontSize = mRadius * textSize
        var fontWidth = fontSize * shape.scaleX
        canvas.setFontAndSize(pdfFont, fontWidth)
        // PDF text rendering mode 2 fills and strokes glyphs for a bold look; the per-line
        // setLineWidth below replaces this width with fontSize / 80 before each showText.
        if (isTextBold) {
            canvas.setTextRenderingMode(2)
            canvas.setLineWidth(fontWidth / 80)
        } else {
            canvas.setTextRenderingMode(0)
        }
        var color = color
        // The same grey-and-inverse conversion as the background, so text and box change together.
        if (DisplaySettings.isGreyAndInverse) {
            color = BitmapUtils.toGreyAndInverse(color)
        }
        canvas.setColorFill(BaseColor(color))
        canvas.setColorStroke(BaseColor(color))
        canvas.beginText()
        for (index in 0 until staticLayout!!.getLineCount()) {

            // The baseline is placed one scaled font size below the line top: by 100, line top 24,
            // sY 2 and fontWidth 40 give 188, drawn at height - 188.
            val textRectY = by + staticLayout!!.getLineTop(index) * sY + fontWidth
            val textRectX = bx + staticLayout!!.getLineLeft(index) * sX
            // Offsets at x 0 and at lineWidth - 1, plus one, bound the line's characters: a
            // 50-wide line "hello" gives offset 4 at x 49, end 5, and substring "hello". The end
            // is clamped to the text length.
            val startOffset = staticLayout!!.getOffsetForHorizontal(index, 0.toFloat())
            var endOffset = staticLayout!!.getOffsetForHorizontal(
                index,
                (staticLayout!!.getLineWidth(index) - 1).toFloat()
            ) + 1
            if (endOffset > text.length) {
                endOffset = text.length
            }
            val lineStr = text.subSequence(startOffset, endOffset).toString()

            if (isTextItalic) {
                // A 0.2 shear in the text matrix slants the glyphs; the scale stays 1 because the
                // font size already carries the scale.
                canvas.setTextMatrix(1f, 0f, 0.2f, 1f, textRectX, height - textRectY)
            } else {
                canvas.setTextMatrix(1f, 0f, 0f, 1f, textRectX, height - textRectY)
            }
            canvas.setLineWidth(fontSize / 80)
            canvas.showText(lineStr)
        }
        canvas.endText()

        // Underlines sit a quarter font size below the baseline used above: with fontWidth 40 that
        // is 10 units lower. They use round joins and caps and a width of fontSize / 30.
        if (isTextUnderline) {
            for (index in 0 until staticLayout!!.getLineCount()) {
                val textRectY = by + staticLayout!!.getLineTop(index) * sY
                val textRectX = bx + staticLayout!!.getLineLeft(index) * sX

                canvas.newPath()
                canvas.setLineJoin(1)
                canvas.setLineCap(1)
                canvas.setLineWidth(fontSize / 30)
                val rightX = bx + staticLayout!!.getLineRight(index) * sX
                val rfontWidth = fontWidth / 4
                val y = height - textRectY - fontWidth - rfontWidth
                canvas.moveTo(textRectX, y)
                canvas.lineTo(rightX, y)
                canvas.stroke()
            }
        }
    }

    override fun getColor(): Int {
        return this.color
    }

    /**
     * Zero becomes opaque black; the layout is rebuilt only when the paint exists, and the box
     * height is left alone because color does not change line metrics.
     */
    override fun setColor(color: Int) {
        this.color = color
        if (color == 0) {
            this.color = 0xFF000000.toInt()
        }

        if (textPaint != null) {
            textPaint!!.color = this.color
            staticLayout = StaticLayout(this.text, textPaint, mRect.width(),
                Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        }
    }

    /**
     * No rebuild is needed, but the value changes whether getActualRectF widens the bounds.
     */
    override fun setFillColor(color: Int) {
        fillColor = color
    }

    /**
     * Returns with nothing changed when loadTypeface gives null. Otherwise it rewraps at the
     * current box width and refreshes only the height.
     */
    fun setTextFont(font: String) {
        val textFont = loadTypeface(panelManager, font) ?: return
        this.textFont = font
        if (textPaint != null) {
            textPaint!!.typeface = textFont
        }

        staticLayout = StaticLayout(this.text, textPaint, mRect.width(),
            Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    override fun getTextFont(): String {
        return textFont
    }

    /**
     * Loads the typeface again on each call and never returns null.
     */
    override fun getTypeface(): Typeface? {
        val font = textFont
        val textFont = loadTypeface(panelManager, font)
        if (textFont != null) {
            return textFont
        }
        return Typeface.DEFAULT
    }

    /**
     * Sizes under 3 are raised to 3, so 2 becomes 3; the width stays and the height follows the
     * new layout.
     */
    override fun setTextSize(textSize: Float) {
        var textSize = textSize
        if (textSize < 3) {
            textSize = 3f
        }
        this._textSize = textSize
        if (textPaint != null) {
            textPaint!!.textSize = textSize
        }
        staticLayout = StaticLayout(this.text, textPaint, this.mRect.width(),
            Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    override fun getTextSize(): Float {
        return _textSize
    }

    override fun setTextBold(isBold: Boolean) {
        textBold = isBold
        if (textPaint != null) {
            textPaint!!.isFakeBoldText = isBold
        }
        staticLayout = StaticLayout(this.text, textPaint, this.mRect.width(),
            Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    /**
     * The paint must already exist; the width stays and the height is refreshed.
     */
    override fun setTextItalic(italic: Boolean) {
        textItalic = italic
        setItalicPaint(textPaint!!, italic)
        staticLayout = StaticLayout(this.text, textPaint, this.mRect.width(),
            Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    /**
     * Here the paint's underline flag follows isUnderline alone, while setLinker and readContentV2
     * combine it with the linker flag.
     */
    override fun setTextUnderline(isUnderline: Boolean) {
        textUnderline = isUnderline
        if (textPaint != null) {
            textPaint!!.isUnderlineText = isUnderline
        }
        staticLayout = StaticLayout(this.text, textPaint, mRect.width(),
            Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    /**
     * Copies every TextInfo field, then calls setTextFont last because that call rebuilds the
     * layout with the flags and spacing set just above.
     */
    fun setTextInfo(info: NoteUserData.TextInfo) {
        color = info.color
        fillColor = info.textUnderColor
        val font = info.font
        textFont = font
        if (font.isEmpty() || "Default" == textFont) {
            textFont = builtInFont
        }
        textBold = info.isBold
        textItalic = info.isItalic
        textUnderline = info.isUnderline

        textPaint?.let {
            it.isFakeBoldText = textBold
            it.isUnderlineText = textUnderline
            setItalicPaint(it, textItalic)
        }

        _spacingAdd = info.spacingAdd

        setTextFont(textFont)
    }

    /**
     * Ignored until a layout exists. The new text wraps at the current box width, so adding a line
     * grows the height by one line while the width stays.
     */
    override fun updateText(text: String) {
        if (staticLayout == null) {
            return
        }

        this.text = text
        staticLayout = StaticLayout(this.text, textPaint, mRect.width(),
            Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    /**
     * Only stores the string; layout and box stay as they were.
     */
    fun updateTextInfo(text: String) {
        this.text = text
    }

    /**
     * Tests each line rectangle after rounding to integers, so the space right of short lines
     * never counts.
     */
    override fun intersect(dst: Rect): Boolean {
        val rectfs = getLineRects()
        for (rect in rectfs) {
            if (PanelUtils.isRectImpact(dst, rect.toRect())) {
                return true
            }
        }
        return false
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        for (rect in getLineRects()) {
            if (rect.contains(x, y)) {
                return true
            }
        }
        return false
    }

    /**
     * Rounds getActualRectF through PanelUtils.rectFtoRect.
     */
    override fun rect(): Rect {
        return getActualRect()
    }

    override fun getActualRect(): Rect {
        val rect = Rect()
        return PanelUtils.rectFtoRect(actualRectF, rect, 2)
    }

    /**
     * Material-space bounds of the whole box through moveMatrix and the material ShapeMatrix,
     * without the view. With a fill color the box widens by finalTextSize / 5 truncated: size 22
     * gives 4.4, so 4 units each side.
     */
    override fun getActualRectF(): RectF {
        val rect = RectF()
        var matrix = Matrix()
        var m = Matrix()

        matrix.postConcat(moveMatrix)
        m.reset()
        m.setTranslate(shapeMatrix!!.offsetX, shapeMatrix!!.offsetY)
        m.preScale(shapeMatrix!!.scaleX, shapeMatrix!!.scaleY)
        matrix.postConcat(m)

        val txtRect = Rect(mRect)
        if (fillColor != 0) {
            val offset = finalTextSize / 5
            txtRect.left -= offset.toInt()
            txtRect.right += offset.toInt()
        }
        PanelUtils.rectToRectF(txtRect, rect, 0f)
        matrix.mapRect(rect)
        return rect
    }

    /**
     * The JSON string goes first and the move-matrix bytes from writeContent follow; readObject
     * reads them back in this order.
     */
    override fun writeObject(out: SerialOutput): Boolean {
        val byteOutput = ByteArrayOutput()
        val stringBuffer = writeContent(byteOutput)
        Utils.writeOutputStreamString(out, stringBuffer)
        out.write(byteOutput.toByteArray())
        return true
    }

    /**
     * Saves the box width so a reload wraps at the same width. A color of 0 is written as opaque
     * black unless it was loaded as 0. An id of 0 is replaced first so the stored id is never 0.
     */
    override fun writeContent(output: SerialOutput?): String? {
        saveMoveMatrix(output)
        val info = MultiTextInfo()
        info.width = getTextWidth()
        info.color = color
        val color = this.color
        if (!oldTransparent && color == 0) {
            info.color = -0x1000000
        }
        info.fillColor = fillColor
        info.text = text
        info.textSize = textSize
        info.bold = isTextBold
        info.font = textFont
        info.spacingAdd = _spacingAdd
        info.italic = isTextItalic
        info.underline = isTextUnderline
        info.isLinker = getLinker()
        info.linkInfo = _linkInfo
        info.font = getTextFont()
        if (getId() == 0) {
            setId(Material.generateId(panelManager))
        }
        info.id = getId()
        return Utils.gsonToString(info)
    }

    override fun readObject(input: SerialInput): Boolean {
        val info = MaterialStorageInfo()
        info.setInfo(Utils.readInputStreamString(input))
        return readContentV2(input, info.toShort())
    }

    /**
     * Returns false for null info or unparsable JSON. Otherwise it restores fields, builds a fresh
     * paint, loads the font only when one is named, and wraps at the stored width. It then reads
     * the move matrix from input, so the stream must be positioned just after the JSON string.
     */
    override fun readContentV2(input: SerialInput?, info: MaterialStorageInfoShort?): Boolean {
        if (info == null) {
            return false
        }
        val content = Utils.stringToGson(info.getI(), MultiTextInfo::class.java)
        if (content == null) {
            return false
        }

        if (content is MultiTextInfo) {
            val contentInfo = content
            if (contentInfo.id == 0) {
                contentInfo.id = generateId(panelManager)
            }
            text = contentInfo.text
            _textSize = contentInfo.textSize
            color = contentInfo.color
            // Called before the new paint exists, so the underline from the linker flag is applied
            // when the paint is set up below.
            setLinker(contentInfo.isLinker)
            textFont = contentInfo.font
            _spacingAdd = contentInfo.spacingAdd

            setFillColor(contentInfo.fillColor)

            if (getLinker()) {
                _linkInfo = contentInfo.linkInfo
            }
            id = contentInfo.id
            textBold = contentInfo.bold
            textItalic = contentInfo.italic
            textUnderline = contentInfo.underline

            textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

            // Recording a loaded 0 stops writeContent from saving it back as black.
            if (color == 0) {
                oldTransparent = true
            }

            textPaint!!.color = color
            textPaint!!.style = Paint.Style.FILL
            textPaint!!.textSize = textSize
            textPaint!!.isFakeBoldText = textBold
            // Linked text is always underlined, even when the underline flag is off.
            textPaint!!.isUnderlineText = textUnderline or getLinker()

            if (!contentInfo.font.isNullOrEmpty()) {
                // A font that fails to load leaves the paint on its default typeface, while
                // textFont keeps the stored name.
                val loadFont = loadTypeface(panelManager, contentInfo.font)
                loadFont?.let {
                    textPaint!!.typeface = it
                }
            }

            setItalicPaint(textPaint!!, textItalic)

            staticLayout = StaticLayout(text, textPaint, contentInfo.width.toInt(),
                Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)

            // The box height comes from the new layout, and its width is the stored width
            // truncated to an integer.
            mRect.set(0, 0, contentInfo.width.toInt(), staticLayout!!.height)

            setMoveMatrix(input)
            resetMoveMatrix()

            return true
        }
        return false
    }

    override fun getContent(): String {
        return _text
    }

    override fun getEditableText(): String {
        return text
    }

    /**
     * Layout-unit bounds of one line, or an empty Rect when the line is out of range or there is
     * no layout.
     */
    fun getLineRect(line: Int): Rect {
        val lineRect = Rect()
        if (staticLayout != null && line >= 0 && line < staticLayout!!.lineCount) {
            staticLayout!!.getLineBounds(line, lineRect)
        }
        return lineRect
    }

    /**
     * Passes its argument to getPrimaryHorizontal, which takes a character offset, and returns
     * that x in layout units; -1 without a layout.
     */
    fun getOffsetHorizontal(line: Int): Float {
        return if (staticLayout == null) {
            -1f
        } else staticLayout!!.getPrimaryHorizontal(line)
    }

    /**
     * Returns [line, offset] for a view point, or [-1, -1]. The point is made relative to the
     * mapped box, then scaled back by box size ratios: a 200-wide box shown 400 wide gives 0.5, so
     * 100 view units become 50 layout units. An offset equal to the text length is allowed, for a
     * caret after the last character.
     */
    fun getTextIndex(x: Float, y: Float, shape: ShapeMatrix): IntArray {
        if (staticLayout == null) {
            return intArrayOf(-1, -1)
        }

        var sX = shape.scaleX
        var sY = shape.scaleY
        var m = Matrix()
        var matrix = Matrix()
        matrix.postConcat(moveMatrix)
        m.reset()
        m.setTranslate(shapeMatrix!!.offsetX, shapeMatrix!!.offsetY)
        m.preScale(shapeMatrix!!.scaleX, shapeMatrix!!.scaleY)
        matrix.postConcat(m)

        m.reset()
        m.setTranslate(-shape.offsetX, -shape.offsetY)
        m.preScale(sX, sY)
        matrix.postConcat(m)

        val rf = mRect.toRectF()
        matrix.mapRect(rf)

        val top = y - rf.top
        val left = x - rf.left

        val rwidth = mRect.width() / rf.width()
        val rheight = mRect.height() / rf.height()
        val rtop = top * rheight
        val line = staticLayout!!.getLineForVertical(rtop.toInt())
        val pos = staticLayout!!.getOffsetForHorizontal(line, left * rwidth)

        if (pos < 0 || pos > text.length) {
            return intArrayOf(-1, -1)
        }

        return intArrayOf(line, pos)
    }

    /**
     * Same mapping as getTextIndex, but returns the single character at the offset, so an offset
     * at or past the end gives an empty string.
     */
    fun getTextByPosition(x: Float, y: Float, shape: ShapeMatrix): String {
        if (staticLayout == null) {
            return ""
        }

        var sX = shape.scaleX
        var sY = shape.scaleY
        var m = Matrix()
        var matrix = Matrix()
        matrix.postConcat(moveMatrix)
        m.reset()
        m.setTranslate(shapeMatrix!!.offsetX, shapeMatrix!!.offsetY)
        m.preScale(shapeMatrix!!.scaleX, shapeMatrix!!.scaleY)
        matrix.postConcat(m)

        m.reset()
        m.setTranslate(-shape.offsetX, -shape.offsetY)
        m.preScale(sX, sY)
        matrix.postConcat(m)

        val rf = mRect.toRectF()
        matrix.mapRect(rf)

        val top = y - rf.top
        val left = x - rf.left

        val rwidth = mRect.width() / rf.width()
        val rheight = mRect.height() / rf.height()
        val rtop = top * rheight
        val line = staticLayout!!.getLineForVertical(rtop.toInt())
        val pos = staticLayout!!.getOffsetForHorizontal(line, left * rwidth)

        if (pos < 0 || pos >= text.length) {
            return ""
        }

        return text[pos].toString()
    }

    /**
     * row is an x position in layout units within the given line.
     */
    fun getOffsetForLine(line: Int, row: Float): Int {
        if (staticLayout == null) {
            return -1
        }

        return staticLayout!!.getOffsetForHorizontal(line, row)
    }

    /**
     * The box width, which writeContent saves as the wrap width.
     */
    override fun getTextWidth(): Float {
        return mRect.width().toFloat()
    }

    override fun getFillColor(): Int {
        return fillColor
    }

    /**
     * 文本字号
     */
    override fun getFinalTextSize(): Float {
        // Example: size 10 under a total scale of 1.5 gives 15.
        return textSize * getScale()
    }

    /**
     * Maps a unit radius through moveMatrix and the material ShapeMatrix only; a uniform scale of
     * 2 with an identity moveMatrix returns 2.
     */
    override fun getScale():Float {
        var matrix = Matrix()
        var m = Matrix()
        matrix.postConcat(moveMatrix)
        m.reset()
        m.setTranslate(shapeMatrix!!.offsetX, shapeMatrix!!.offsetY)
        m.preScale(shapeMatrix!!.scaleX, shapeMatrix!!.scaleY)
        matrix.postConcat(m)
        return matrix.mapRadius(1f)
    }
    /**
     * 文本框
     */
    fun getTextRectF(): RectF {
        val textRect = RectF()
        var matrix = Matrix()
        var m = Matrix()

        matrix.postConcat(moveMatrix)
        m.reset()
        m.setTranslate(shapeMatrix!!.offsetX, shapeMatrix!!.offsetY)
        m.preScale(shapeMatrix!!.scaleX, shapeMatrix!!.scaleY)
        matrix.postConcat(m)

        var rect = Rect(mRect)
        staticLayout?.let {
            var temp = Rect()
            var rect2 = Rect()
            for (index in 0 until it.lineCount) {
                it.getLineBounds(index, temp)
                temp.right = (temp.left + staticLayout!!.getLineRight(index)).toInt()
                // Android's Rect.union copies the first non-empty rectangle into an empty one, so
                // the empty start adds nothing.
                rect2.union(temp)
            }
            rect.set(rect2)
        }
        PanelUtils.rectToRectF(rect, textRect, 0f)
        matrix.mapRect(textRect) //映射出矩形
        return textRect
    }

    /**
     * Layout-unit right edge of a line, or -1 when out of range or without a layout.
     */
    fun getLineRight(line: Int): Float {
        return if (staticLayout == null || line < 0 || line >= staticLayout!!.lineCount) {
            -1f
        } else staticLayout!!.getLineRight(line)
    }

    fun getTextRectF2(): RectF {
        return getActualRectF()
    }

    val lineCount: Int
        get() = if (staticLayout == null) {
            0
        } else staticLayout!!.lineCount

    /**
     * Offset just past the last visible character of the line, or -1 when out of range or without
     * a layout.
     */
    fun getLineVisibledEnd(line: Int): Int {
        return if (staticLayout == null || line < 0 || line >= staticLayout!!.lineCount) {
            -1
        } else staticLayout!!.getLineVisibleEnd(line)
    }

    /**
     * Height of the first line only, or 0 without a layout.
     */
    fun getTextLineHeight(): Int {
        if (staticLayout == null) {
            return 0
        }

        val temp = Rect()
        staticLayout!!.getLineBounds(0, temp)
        return temp.height()
    }

    /**
     * Rewraps at the given width and uses it as the box width with no 10% margin; 150.5 becomes
     * 150.
     */
    fun setTextWidth(width: Float) {
        staticLayout = StaticLayout(
            this.text, textPaint, width.toInt(),
            Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false
        )
        mRect.set(0, 0, width.toInt(), staticLayout!!.height)
    }

//    SpacingAdd——行间距

    override fun setSpacingAdd(spacingAdd: Float) {
        // Equal values are skipped so a repeated setting does not rebuild the layout.
        if (Utils.isFloatEqual(_spacingAdd, spacingAdd)) {
            return
        }
        _spacingAdd = spacingAdd
        staticLayout = StaticLayout(text, textPaint, mRect.width(),
            Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        mRect.set(0, 0, mRect.width(), staticLayout!!.height)
    }

    override fun getSpacingAdd(): Float {
        return _spacingAdd
    }

    /**
     * Height of the given line, or 0 when out of range or without a layout.
     */
    fun getTextLineHeight(line: Int): Int {
        if (staticLayout == null || line < 0 || line >= staticLayout!!.lineCount) {
            return 0
        }

        val rect = Rect()
        staticLayout!!.getLineBounds(line, rect)
        return rect.height()
    }

    /**
     * Underline becomes linker OR textUnderline; the layout is rebuilt only when the paint exists,
     * and the box height is left as is.
     */
    fun setLinker(linker: Boolean) {
        _linker = linker

        if (textPaint != null) {
            textPaint!!.isUnderlineText = linker or textUnderline
            staticLayout = StaticLayout(text, textPaint!!, mRect.width(),
                Layout.Alignment.ALIGN_NORMAL, 1f, _spacingAdd, false)
        }
    }

    fun getLinker(): Boolean {
        return _linker;
    }

    fun setLinkInfo(linkInfo: LinkInfo?) {
        _linkInfo = linkInfo
    }

    fun getLinkInfo(): LinkInfo? {
        return _linkInfo
    }

    /**
     * Per-line rectangles in material space, each running from the line's bounds left to its right
     * edge, mapped through moveMatrix and the material ShapeMatrix. It gives an empty list without
     * a layout, and the hit tests above rely on it.
     */
    fun getLineRects():List<RectF> {
        var matrix = Matrix()
        var m = Matrix()

        matrix.postConcat(moveMatrix)
        m.reset()
        m.setTranslate(shapeMatrix!!.offsetX, shapeMatrix!!.offsetY)
        m.preScale(shapeMatrix!!.scaleX, shapeMatrix!!.scaleY)
        matrix.postConcat(m)

        val txtRect = Rect(mRect)
        val mlist = ArrayList<RectF>();

        staticLayout?.let {

            for (index in 0 until it.lineCount) {
                val rect = Rect()
                val mrect = RectF()
                it.getLineBounds(index, rect)
                rect.right = (rect.left + staticLayout!!.getLineRight(index)).toInt()
                PanelUtils.rectToRectF(rect, mrect, 0f)
                matrix.mapRect(mrect)
                mlist.add(mrect)
            }
        }

        return mlist
    }

    override fun intersectRegion(region: Region): Boolean {
        return false
    }

    /**
     * Each line rectangle is converted to screen positions by the manager, and true is returned
     * once the region contains any one of them.
     */
    override fun isInRegion(manager: PanelManager, region: Region): Boolean {
        for (rect in getLineRects()) {
            if (PanelUtils.regionContainsRect(region, manager.rectToScreenPos(rect.toRect()))) {
                return true
            }
        }
        return false
    }
}
