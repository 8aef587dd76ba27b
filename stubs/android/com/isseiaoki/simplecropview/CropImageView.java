/*
 * Stand-in for SimpleCropView's CropImageView (com.isseiaoki:simplecropview, not available here):
 * an ImageView that shows the loaded image with a circle over the crop area. The crop area is
 * fixed: the largest centred square. Loading, cropping and saving run synchronously, and each
 * callback is called before execute() returns.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

    /** CIRCLE_SQUARE: a circle guide over a square crop; the output stays square. */
    public enum CropMode { CIRCLE_SQUARE }

    /** Longest side a loaded image is decoded to. */
    private static final int MAX_DECODE_SIZE = 2048;

    private CropMode cropMode = CropMode.CIRCLE_SQUARE;
    private int outputWidth;
    private Bitmap source;
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(0xFFFFFFFF);
        guidePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public CropMode getCropMode() {
        return cropMode;
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
        invalidate();
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    /** Width in pixels of the cropped bitmap; 0 keeps the crop area's own size. */
    public void setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    public CropRequest crop(Uri sourceUri) {
        return new CropRequest(sourceUri);
    }

    public SaveRequest save(Bitmap bitmap) {
        return new SaveRequest(bitmap);
    }

    public final class LoadRequest {

        private final Uri uri;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        public void execute(LoadCallback callback) {
            Bitmap bitmap;
            try {
                bitmap = decode(uri);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            source = bitmap;
            setImageBitmap(bitmap);
            callback.onSuccess();
        }
    }

    public final class CropRequest {

        private final Uri sourceUri;

        CropRequest(Uri sourceUri) {
            this.sourceUri = sourceUri;
        }

        /** Crops the loaded image, or the image at the source Uri if none was loaded. */
        public void execute(CropCallback callback) {
            Bitmap cropped;
            try {
                // Once an image is loaded, this ignores the source Uri and crops the decoded copy,
                // which is at most 2048 pixels on its longest side. SimpleCropView instead decodes
                // the crop region from the source Uri.
                Bitmap image = source != null ? source : decode(sourceUri);
                Rect area = cropArea(image.getWidth(), image.getHeight());
                cropped = Bitmap.createBitmap(image, area.left, area.top, area.width(), area.height());
                if (outputWidth > 0 && outputWidth != area.width()) {
                    int outputHeight = Math.max(1, Math.round((float) outputWidth * area.height() / area.width()));
                    cropped = Bitmap.createScaledBitmap(cropped, outputWidth, outputHeight, true);
                }
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(cropped);
        }
    }

    public final class SaveRequest {

        private final Bitmap bitmap;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

        SaveRequest(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public SaveRequest compressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public void execute(Uri saveUri, SaveCallback callback) {
            if (saveUri == null) {
                callback.onError(new IllegalArgumentException("no Uri to save to"));
                return;
            }
            try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
                if (out == null) {
                    throw new IOException("cannot open " + saveUri);
                }
                if (!bitmap.compress(format, 100, out)) {
                    throw new IOException("cannot compress the image");
                }
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(saveUri);
        }
    }

    /** The crop area, in image pixels, that the crop mode gives for an image of that size. */
    private Rect cropArea(int width, int height) {
        // CIRCLE_SQUARE, the only mode, crops a square.
        int side = Math.min(width, height);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    private Bitmap decode(Uri uri) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("no image Uri");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openImage(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = openImage(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        return bitmap;
    }

    private InputStream openImage(Uri uri) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (source == null || getDrawable() == null) {
            return;
        }
        // The drawable may be density-scaled from the bitmap, so the area goes through its size.
        RectF area = new RectF(cropArea(source.getWidth(), source.getHeight()));
        float scaleX = (float) getDrawable().getIntrinsicWidth() / source.getWidth();
        float scaleY = (float) getDrawable().getIntrinsicHeight() / source.getHeight();
        area.set(area.left * scaleX, area.top * scaleY, area.right * scaleX, area.bottom * scaleY);
        getImageMatrix().mapRect(area);
        area.offset(getPaddingLeft(), getPaddingTop());
        // Draws only the circle outline, with none of SimpleCropView's dimmed overlay outside the
        // frame, its handles or its guide lines.
        canvas.drawCircle(area.centerX(), area.centerY(), Math.min(area.width(), area.height()) / 2f, guidePaint);
    }
}
