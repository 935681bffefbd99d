/*
 * Draws a minesweeper grid from two arrays indexed [row][column], one of cell values and one of
 * cell states, and turns touches into row and column callbacks. The caller must call setArrays,
 * setZoomLayout and setInterface before layout or touches, because zoomLayout and
 * gameFieldInterface are lateinit. On a layout pass with zero size, the view posts a resize to the
 * zoom layout's width, keeping the x:y ratio. On the next pass with a real size, initView computes
 * cellSize, caps the zoom and scales the tile. onDrawForeground reads both arrays on every frame,
 * and onTouchEvent maps pixel positions to cells by dividing by cellSize.
 */
package com.ixnenor.minesweeper.custom_view

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.ixnenor.minesweeper.R
import com.ixnenor.minesweeper.utils.FieldState
import com.otaliastudios.zoom.ZoomLayout
import kotlin.math.max

class GameField : View {
    /**
     * x is the column count and y the row count; both stay 9 until setArrays gives a non-empty
     * array.
     */
    private var x = 9
    private var y = 9
    private val color1 = ContextCompat.getColor(context, R.color.color1)
    private val color2 = ContextCompat.getColor(context, R.color.color2)
    private val color3 = ContextCompat.getColor(context, R.color.color3)
    private val color4 = ContextCompat.getColor(context, R.color.color4)
    private val color5 = ContextCompat.getColor(context, R.color.color5)
    private val color6 = ContextCompat.getColor(context, R.color.color6)
    private val color7 = ContextCompat.getColor(context, R.color.color7)
    private val color8 = ContextCompat.getColor(context, R.color.color8)
    private val colorLine = ContextCompat.getColor(context, R.color.line)
    private val colorBack = ContextCompat.getColor(context, R.color.back)
    private val bomb = context.resources.getString(R.string.bomb)
    /**
     * When false, onTouchEvent ignores every action but still consumes the event.
     */
    private var canTouch = true
    private val flag = context.resources.getString(R.string.flag)
    private val cross = context.resources.getString(R.string.cross)
    private val paint = Paint()
    /**
     * Side of one square cell in pixels; it stays 0 until initView runs with a nonzero width.
     */
    private var cellSize = 0f
    /**
     * Values 1 to 8 are drawn as coloured digits and 9 as the bomb glyph; any other value,
     * including null, is drawn blank.
     */
    private var fieldArray = arrayOf(emptyArray<Int?>())
    /**
     * Must have the same shape as fieldArray, because onDrawForeground indexes both with the same
     * i and j.
     */
    private var fieldStateArray = arrayOf(emptyArray<FieldState>())
    private lateinit var zoomLayout: ZoomLayout
    private lateinit var gameFieldInterface: GameFieldInterface
    /**
     * Set on ACTION_DOWN and cleared on cancel or outside; ACTION_UP reports a click only while it
     * is set.
     */
    private var isTouch = false
    // The unscaled tile, so each layout pass scales from it and not from an earlier scaled copy.
    private val tileSource = BitmapFactory.decodeResource(context.resources, R.drawable.tile)
    private var tile = tileSource


    constructor(
        context: Context?
    ) : super(context)

    constructor(
        context: Context?,
        attrs: AttributeSet?
    ) : super(
        context,
        attrs
    )

    /**
     * Both arrays are kept by reference, so later changes to them show on the next redraw; this
     * method does not invalidate. Example: a 16-row by 30-column array gives y = 16 and x = 30.
     */
    fun setArrays(gameArray: Array<Array<Int?>>, fieldStateArray: Array<Array<FieldState>>) {
        this.fieldArray = gameArray
        this.fieldStateArray = fieldStateArray
        if (gameArray.isNotEmpty()) {
            y = gameArray.size
            x = gameArray[0].size
        }
    }

    fun setCanTouch(canTouch: Boolean) {
        this.canTouch = canTouch
    }

    fun setZoomLayout(zoomLayout: ZoomLayout) {
        this.zoomLayout = zoomLayout
    }

    fun setInterface(gameFieldInterface: GameFieldInterface) {
        this.gameFieldInterface = gameFieldInterface
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // A zero size means the view has not been sized yet. The post runs after the current pass,
        // and the height follows from integer math: a width of 1080 with x = 9 and y = 16 gives
        // 1080 * 16 / 9 = 1920.
        if (width == 0 || height == 0) {
            // Size the field to the zoom layout's width keeping the cell aspect ratio
            Handler(Looper.getMainLooper()).post {
                val w = zoomLayout.width
                val h = zoomLayout.width * y / x
                layoutParams = FrameLayout.LayoutParams(w, h)
                requestLayout()
            }
        } else {
            // The size is real, so the cell size, zoom cap and tile are rebuilt for it.
            initView()
        }
    }


    private fun initView() {
        // Only the width is used; the height was set from the same x:y ratio, so cells come out
        // square, e.g. 1080 / 9 = 120.
        cellSize = width.toFloat() / x

        if (cellSize > 0) {
            setMaxZoom()

            val actManager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
                    as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            actManager.getMemoryInfo(memInfo)

            // Dividing by 2^30 turns total bytes into GiB.
            val totalMemory = memInfo.totalMem / 0x40000000.toDouble()
            Log.d("totalMemory", totalMemory.toString())


            val boldTypeface: Typeface? = ResourcesCompat.getFont(
                context,
                R.font.roboto_bold
            )

            paint.typeface =
                Typeface.create(boldTypeface, Typeface.BOLD)
            paint.isSubpixelText = true
            paint.isAntiAlias = true

            // Bitmap filtering only on devices with at least 2 GB of memory
            tile = Bitmap.createScaledBitmap(
                tileSource,
                cellSize.toInt(),
                cellSize.toInt(),
                totalMemory >= 2
            )
            // Redraws with the new cell size and tile.
            invalidate()
        }
    }

    /**
     * Caps zoom so that about 9 columns (portrait) or 18 columns (landscape) fill the view at full
     * zoom, but never below the current minimum zoom. If any ZoomLayout call throws, the cap stays
     * as it was.
     */
    private fun setMaxZoom() {
        Log.d("GameField", "setMaxZoom")
        val fieldRatio = x / y.toFloat()
        val viewRatio = (zoomLayout.width / zoomLayout.height.toFloat())

        val min: Float = zoomLayout.getMinZoom()

        try {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // A field that is relatively wider than the view is limited by its width. Example
                // in portrait: x = 30, y = 16 gives 1.875 against about 0.56 for a 1080x1920 view,
                // so the cap is 30 / 9 ≈ 3.33.
                if (fieldRatio >= viewRatio) {
                    zoomLayout.setMaxZoom(max(min, x / 9f))
                } else {
                    // A taller field is limited by its height: 9 column-widths of the view span 9
                    // * h / w rows. Example: x = 9, y = 30 in 1080x1920 gives 30 / 16 = 1.875.
                    zoomLayout.setMaxZoom(
                        max(
                            min,
                            y / (9 * zoomLayout.height.toFloat() / zoomLayout.width.toFloat())
                        )
                    )
                }
            } else {
                if (fieldRatio >= viewRatio) {
                    zoomLayout.setMaxZoom(max(min, x / 18f))
                } else {
                    zoomLayout.setMaxZoom(
                        max(
                            min,
                            y / (18 * zoomLayout.height.toFloat() / zoomLayout.width.toFloat())
                        )
                    )
                }
            }
        } catch (e: java.lang.Exception) { }
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)

        //поле
        paint.color = colorLine
        // Filling with the line colour, then with the background inset by 1 pixel, leaves a
        // 1-pixel border that closes the right and bottom edges the grid loops skip.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = colorBack
        canvas.drawRect(1f, 1f, width.toFloat() - 1, height.toFloat() - 1, paint)

        //сетка
        paint.strokeWidth = 1f
        paint.color = colorLine
        // Lines start at index 0, so the last row and column edges come from the border, not from
        // these loops.
        for (i in 0 until y) {
            canvas.drawLine(
                0f,
                i * cellSize,
                width.toFloat(),
                i * cellSize,
                paint
            )
        }
        for (i in 0 until x) {
            canvas.drawLine(
                i * cellSize,
                0f,
                i * cellSize,
                height.toFloat(),
                paint
            )
        }

        //отрисовка
        var text: String
        paint.textAlign = Paint.Align.CENTER
        // The tile is scaled to the truncated cell size, so half the lost fraction centres it; a
        // cellSize of 120.5 gives a 120-pixel tile and dif 0.25.
        val dif = (cellSize - cellSize.toInt()) / 2


        for (i in 0 until y) {
            for (j in 0 until x) {
                // Any state without a branch here leaves the cell showing only the background and
                // grid.
                when (fieldStateArray[i][j]) {
                    FieldState.OPEN -> {
                        text = fieldArray[i][j].toString()
                        when (fieldArray[i][j]) {
                            1 -> paint.color = color1
                            2 -> paint.color = color2
                            3 -> paint.color = color3
                            4 -> paint.color = color4
                            5 -> paint.color = color5
                            6 -> paint.color = color6
                            7 -> paint.color = color7
                            8 -> paint.color = color8
                            9 -> text = bomb
                            else -> text = ""
                        }
                        // Digits use full cell-height text with the baseline at 85% of the cell;
                        // the bomb is drawn smaller, with the baseline at 75%.
                        if (text != bomb) {
                            paint.textSize = cellSize * 1f
                            canvas.drawText(
                                text,
                                cellSize / 2 + j * cellSize,
                                cellSize * 0.85f + i * cellSize,
                                paint
                            )
                        } else {
                            paint.textSize = cellSize * 0.75f
                            canvas.drawText(
                                text,
                                cellSize / 2 + j * cellSize,
                                cellSize * 0.75f + i * cellSize,
                                paint
                            )
                        }
                    }
                    FieldState.CLOSE -> {
                        canvas.drawBitmap(
                            tile,
                            dif + j * cellSize,
                            dif + i * cellSize,
                            paint
                        )
                    }
                    FieldState.FLAG -> {
                        // This colour applies to the flag glyph drawn after the tile.
                        paint.color = Color.BLACK
                        canvas.drawBitmap(
                            tile,
                            dif + j * cellSize,
                            dif + i * cellSize,
                            paint
                        )
                        paint.textSize = cellSize * 0.6f
                        canvas.drawText(
                            flag, cellSize / 2 + j * cellSize,
                            cellSize * 0.7f + i * cellSize,
                            paint
                        )
                    }
                    FieldState.WRONG_FLAG -> {
                        paint.color = Color.BLACK
                        canvas.drawBitmap(
                            tile,
                            dif + j * cellSize,
                            dif + i * cellSize,
                            paint
                        )
                        paint.textSize = cellSize * 0.6f
                        canvas.drawText(
                            flag, cellSize / 2 + j * cellSize,
                            cellSize * 0.7f + cellSize * i,
                            paint
                        )
                        // The cross is drawn at full cell size over the smaller flag, with a lower
                        // baseline.
                        paint.textSize = cellSize
                        canvas.drawText(
                            cross, cellSize / 2 + j * cellSize,
                            cellSize * 0.825f + i * cellSize,
                            paint
                        )
                    }
                    FieldState.EXPLOSION -> {
                        paint.color = Color.RED
                        // Insetting the red square by half a pixel keeps the surrounding grid
                        // lines visible.
                        canvas.drawRect(
                            0.5f + j * cellSize,
                            0.5f + i * cellSize,
                            j * cellSize + cellSize - 0.5f,
                            i * cellSize + cellSize - 0.5f,
                            paint
                        )
                        paint.color = Color.BLACK
                        paint.textSize = cellSize * 0.75f
                        canvas.drawText(
                            bomb,
                            cellSize / 2 + j * cellSize,
                            cellSize * 0.75f + i * cellSize,
                            paint
                        )
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Masking strips the pointer index bits, so multi-touch variants of these actions still
        // match.
        when (event!!.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_UP -> {
                if (canTouch) {
                    // cancelTouch is called on every release before any click, so the caller can
                    // clear a pressed state first.
                    gameFieldInterface.cancelTouch()

                    if (isTouch) {
                        // Example with cellSize 120: a release at x = 250, y = 370 gives row 3,
                        // column 2.
                        val i = (event.y / cellSize).toInt()
                        val j = (event.x / cellSize).toInt()
                        Log.d("ACTION_UP", "i ${i} j ${j} y ${y} x ${x}")
                        // Releases beyond the grid, such as past the last row, produce no click.
                        if ((i in 0 until y) and (j in 0 until x)) {
                            gameFieldInterface.click(i, j)
                        }
                    }
                }
            }
            MotionEvent.ACTION_DOWN -> {
                if (canTouch) {
                    isTouch = true
                    val i = (event.y / cellSize).toInt()
                    val j = (event.x / cellSize).toInt()
                    if ((i in 0 until y) and (j in 0 until x)) {
                        gameFieldInterface.touch(i, j)
                    }
                }
            }
            MotionEvent.ACTION_OUTSIDE, MotionEvent.ACTION_CANCEL -> {
                if (canTouch) {
                    gameFieldInterface.cancelTouch()
                    isTouch = false
                }
            }
        }
        // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
        return true
    }



}
