/*
 * Records a signature as one Path that grows with each touch. onDraw strokes the path on screen,
 * and the same path is also stroked into an offscreen bitmap that getSignatureBitmap hands out.
 * That bitmap exists only after the view has had a non-zero size, and clear resets the path, the
 * flag and the bitmap's pixels together.
 */
package com.dortanex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: touch strokes are drawn as one path, both on screen and into a bitmap of the view's size.
 */
public class SigningView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private boolean signatureExists;

    public SigningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    /**
     * Public, as the view that owns this one passes its size on.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size, as before layout, keeps any earlier bitmap. A new size starts a fresh
        // bitmap and strokes the path so far into it, so strokes made before the resize are kept.
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawPath(path, paint);
        }
    }

    public void clear() {
        path.reset();
        signatureExists = false;
        if (bitmap != null) {
            // The bitmap keeps its size, and only its pixels turn transparent.
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    public Bitmap getSignatureBitmap() {
        return bitmap;
    }

    public boolean getSignatureExists() {
        return signatureExists;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                // Returning true here is what makes the later move and up events come to this
                // view. A tap with no movement still ends with a lineTo at ACTION_UP.
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                // The first move or up event sets this, so any touch that reaches it counts as a
                // signature.
                signatureExists = true;
                if (bitmapCanvas != null) {
                    // The whole path so far is stroked again on each event, rather than only the
                    // newest segment.
                    bitmapCanvas.drawPath(path, paint);
                }
                invalidate();
                return true;
            default:
                // Other actions, such as a cancel, are not handled and leave the path as it is.
                return false;
        }
    }
}
