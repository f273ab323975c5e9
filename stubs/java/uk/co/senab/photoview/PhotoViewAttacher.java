// Stand-in for the PhotoView library (uk.co.senab.photoview): zoom and pan of an ImageView through its
// image matrix, and taps reported in photo coordinates (0..1). Only the members the game calls, under the
// names it calls them.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.Map;
import java.util.WeakHashMap;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /** Receives taps that land outside the displayed photo, in view pixels. */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    /** Receives taps on the displayed photo, as fractions (0..1) of its width and height. */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    /** The attacher last made for each view; a new one replaces it. */
    private static final Map<ImageView, PhotoViewAttacher> ATTACHED = new WeakHashMap<ImageView, PhotoViewAttacher>();

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];

    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private float minScale = 1f, midScale = 1.75f, maxScale = 3f;

    private OnViewTapListener outsideTapListener;
    private OnPhotoTapListener photoTapListener;
    private OnMatrixChangedListener matrixChangeListener;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        PhotoViewAttacher previous = ATTACHED.put(imageView, this);
        if (previous != null) {
            imageView.removeOnLayoutChangeListener(previous);
        }
        imageView.addOnLayoutChangeListener(this);

        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(minScale, Math.min(maxScale, getScale() * detector.getScaleFactor()));
                float factor = target / getScale();
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyChecked();
                return true;
            }
        });

        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent ev) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // No fling follows a scroll here, unlike PhotoView, which keeps the photo moving
                // after a fling.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyChecked();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent ev) {
                RectF rect = getDisplayRect();
                if (rect != null && rect.contains(ev.getX(), ev.getY())) {
                    if (photoTapListener != null) {
                        photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView, (ev.getX() - rect.left) / rect.width(), (ev.getY() - rect.top) / rect.height());
                    }
                } else if (outsideTapListener != null) {
                    outsideTapListener.onViewTap(PhotoViewAttacher.this.imageView, ev.getX(), ev.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                float scale = getScale();
                if (scale < midScale) {
                    setScale(midScale, ev.getX(), ev.getY());
                } else if (scale < maxScale) {
                    setScale(maxScale, ev.getX(), ev.getY());
                } else {
                    setScale(minScale, ev.getX(), ev.getY());
                }
                return true;
            }
        });

        // the view may already be laid out; the base matrix is applied once the current work on the UI thread is done
        imageView.post(new Runnable() {
            @Override
            public void run() {
                updateBaseMatrix();
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        outsideTapListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /** Sets the minimum scale. */
    public void setMinimumScale(float scale) {
        // Neither this setter nor the medium and maximum ones checks the order; PhotoView throws
        // IllegalArgumentException unless minimum < medium < maximum.
        minScale = scale;
    }

    /** Sets the middle scale (first step of a double tap). */
    public void setMediumScale(float scale) {
        midScale = scale;
    }

    /** Sets the maximum scale. */
    public void setMaximumScale(float scale) {
        maxScale = scale;
    }

    /** Returns the ImageView this attacher works on. */
    public ImageView getImageView() {
        return imageView;
    }

    /** Returns the rectangle the photo is drawn in, in view pixels, or null while there is no drawable. */
    public RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return new RectF(displayRect);
    }

    /** Returns the current zoom scale (1 = fitted). */
    public float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /** Returns the matrix change listener. */
    public OnMatrixChangedListener getOnMatrixChangeListener() {
        return matrixChangeListener;
    }

    /** Returns a copy of the matrix the photo is drawn with. */
    public Matrix getDisplayMatrix() {
        return new Matrix(getDrawMatrix());
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        // MATRIX and null are dropped silently; PhotoView throws IllegalArgumentException for
        // MATRIX.
        if (scaleType != null && scaleType != ScaleType.MATRIX) {
            this.scaleType = scaleType;
            updateBaseMatrix();
        }
    }

    /** Shows the photo with the given drawing matrix (for instance one taken from another attacher by getDisplayMatrix()). */
    public boolean setDisplayMatrix(Matrix finalMatrix) {
        if (finalMatrix == null || imageView.getDrawable() == null) {
            return false;
        }
        Matrix inverse = new Matrix();
        baseMatrix.invert(inverse);
        suppMatrix.set(inverse);
        suppMatrix.postConcat(finalMatrix);
        apply();
        return true;
    }

    public void setScale(float scale, boolean animate) {
        // The animate flag is ignored and the zoom jumps at once, around the view's centre,
        // whereas PhotoView animates it when asked.
        setScale(scale, (imageView.getRight() - imageView.getLeft()) / 2f, (imageView.getBottom() - imageView.getTop()) / 2f);
    }

    private void setScale(float scale, float focusX, float focusY) {
        float target = Math.max(minScale, Math.min(maxScale, scale));
        float factor = target / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyChecked();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        if (v.getParent() != null) {
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            updateBaseMatrix();
        }
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private int viewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    private void updateBaseMatrix() {
        Drawable d = imageView.getDrawable();
        if (d == null || viewWidth() <= 0 || viewHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, viewWidth(), viewHeight());
        baseMatrix.reset();
        switch (scaleType) {
            case FIT_XY:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                break;
            case FIT_START:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
                break;
            // CENTER, CENTER_CROP and CENTER_INSIDE also fit and centre here; PhotoView gives each
            // its own base matrix (no scaling, cropping to fill, or shrinking only).
            default:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                break;
        }
        suppMatrix.reset();
        apply();
    }

    /** Keeps the photo on screen: centred when smaller than the view, otherwise with no gap at the edges. */
    private void applyChecked() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx = 0, dy = 0;
            int w = viewWidth(), h = viewHeight();
            if (rect.width() <= w) {
                dx = (w - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < w) {
                dx = w - rect.right;
            }
            if (rect.height() <= h) {
                dy = (h - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < h) {
                dy = h - rect.bottom;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        apply();
    }

    private void apply() {
        imageView.setImageMatrix(new Matrix(getDrawMatrix()));
        RectF rect = getDisplayRect();
        if (matrixChangeListener != null && rect != null) {
            matrixChangeListener.onMatrixChanged(rect);
        }
    }
}
