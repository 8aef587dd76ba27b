/*
 * Picasso transformation that crops an image to a centred square and draws it as a circle on a new
 * bitmap.
 */
package com.jalvivia.purecare

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

class CircleTransform : Transformation {

    private var x = 0
    private var y = 0

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // These offsets centre the square: a 400x300 source gives size 300, x 50 and y 0.
        x = (source.width - size) / 2
        y = (source.height - size) / 2
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // Picasso expects the input to be recycled when a different bitmap is returned;
        // createBitmap can return the source itself when no crop is needed, and then it must stay
        // alive until drawn.
        if (squaredBitmap != source) {
            source.recycle()
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        // A 300 square gives radius 150 centred at (150, 150), touching all four edges; the
        // corners stay transparent in the ARGB_8888 bitmap.
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)

        squaredBitmap.recycle()
        return bitmap

    }

    /**
     * The key is constant, so Picasso's cache treats every use of this transformation as the same.
     */
    override fun key(): String {
        return "circle"
    }

}
