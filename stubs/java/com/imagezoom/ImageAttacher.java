package com.imagezoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Stand-in for the ImageZoom library's ImageAttacher: makes an ImageView zoomable. The drawable is
 * fitted into the view, and the zoom (pinch, or a double tap that toggles between MIN_ZOOM and
 * MAX_ZOOM) is applied on top of that through the view's image Matrix (ScaleType.MATRIX); a zoomed
 * picture can be dragged. Every change is reported to the OnMatrixChangedListener with the
 * picture's displayed rectangle, and a single tap on the picture to the OnPhotoTapListener with
 * the tap's place in it (0 to 1 on each axis).
 */
public class ImageAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
	public static float MIN_ZOOM = 1.0f;
	public static float MAX_ZOOM = 3.0f;

	public interface OnMatrixChangedListener {
		void onMatrixChanged(RectF rect);
	}

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	private ImageView imageView;
	private OnMatrixChangedListener matrixChangeListener;
	private OnPhotoTapListener photoTapListener;

	// baseMatrix fits the drawable into the view; suppMatrix holds the zoom and drag on top of it.
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final float[] values = new float[9];

	private Drawable fittedDrawable;
	private int fittedWidth, fittedHeight;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public ImageAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				RectF rect = getDisplayRect();
				float x = e.getX() - ImageAttacher.this.imageView.getPaddingLeft();
				float y = e.getY() - ImageAttacher.this.imageView.getPaddingTop();
				if (photoTapListener != null && rect != null && rect.contains(x, y)) {
					photoTapListener.onPhotoTap(ImageAttacher.this.imageView,
							(x - rect.left) / rect.width(), (y - rect.top) / rect.height());
					return true;
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = getScale() < MAX_ZOOM ? MAX_ZOOM : MIN_ZOOM;
				zoomTo(target, e.getX() - ImageAttacher.this.imageView.getPaddingLeft(),
						e.getY() - ImageAttacher.this.imageView.getPaddingTop());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaleDetector.isInProgress() || getScale() <= 1.0f) {
					return false;
				}
				suppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});

		scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		fitDrawable();
	}

	public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
		matrixChangeListener = listener;
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		photoTapListener = listener;
	}

	@Override
	public void onGlobalLayout() {
		// The picture usually arrives after the attacher (the image loader sets it later), and the
		// view gets its size at layout: fit again whenever either has changed.
		if (imageView.getDrawable() != fittedDrawable || contentWidth() != fittedWidth
				|| contentHeight() != fittedHeight) {
			fitDrawable();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		onGlobalLayout();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A zoomed picture keeps its drags instead of the pager around it.
			ViewParent parent = v.getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(getScale() > 1.0f);
			}
		}
		boolean handled = scaleDetector.onTouchEvent(event);
		handled = gestureDetector.onTouchEvent(event) || handled;
		return handled;
	}

	private int contentWidth() {
		return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
	}

	private int contentHeight() {
		return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
	}

	private void fitDrawable() {
		fittedDrawable = imageView.getDrawable();
		fittedWidth = contentWidth();
		fittedHeight = contentHeight();

		baseMatrix.reset();
		suppMatrix.reset();
		if (fittedDrawable != null && fittedWidth > 0 && fittedHeight > 0
				&& fittedDrawable.getIntrinsicWidth() > 0 && fittedDrawable.getIntrinsicHeight() > 0) {
			RectF drawableRect = new RectF(0, 0, fittedDrawable.getIntrinsicWidth(), fittedDrawable.getIntrinsicHeight());
			RectF viewRect = new RectF(0, 0, fittedWidth, fittedHeight);
			baseMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		scale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
		float factor = scale / getScale();
		suppMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	private RectF getDisplayRect() {
		Drawable drawable = imageView.getDrawable();
		if (drawable == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		drawMatrix.mapRect(rect);
		return rect;
	}

	// Keeps the picture centred on an axis where it is smaller than the view, and its edges on
	// the view's edges where it is larger, then shows it.
	private void applyMatrix() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			float dx = 0, dy = 0;
			int width = contentWidth();
			int height = contentHeight();
			if (rect.width() <= width) {
				dx = (width - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < width) {
				dx = width - rect.right;
			}
			if (rect.height() <= height) {
				dy = (height - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < height) {
				dy = height - rect.bottom;
			}
			suppMatrix.postTranslate(dx, dy);
		}

		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		imageView.setImageMatrix(drawMatrix);

		if (matrixChangeListener != null && rect != null) {
			matrixChangeListener.onMatrixChanged(getDisplayRect());
		}
	}
}
