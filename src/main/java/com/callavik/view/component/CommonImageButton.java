/*
 * A focusable view that draws one of two bitmaps at its top-left corner: the focus bitmap while it
 * is focused or pressed, the plain one otherwise. Each change of drawable state invalidates it, so
 * onDraw picks the bitmap again.
 */
package com.callavik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A button that draws its image, or its focus image while it is focused or pressed.
 */
public class CommonImageButton extends View {

	protected Bitmap image;

	protected Bitmap onFocusImage;

	protected Paint mPaint = new Paint();

	public CommonImageButton(Context context, int resId, int onFocusResId) {
		this(context, BitmapFactory.decodeResource(context.getResources(), resId),
				BitmapFactory.decodeResource(context.getResources(), onFocusResId));
	}

	public CommonImageButton(Context context, Bitmap image, Bitmap onFocusImage) {
		super(context);
		this.image = image;
		this.onFocusImage = onFocusImage;
		setFocusable(true);
	}

	public void setImage(Context context, int resId) {
		image = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public void repaint() {
		// postInvalidate, unlike invalidate, may be called from a thread other than the UI thread,
		// since setImage itself does not redraw.
		postInvalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Without this, focus or press changes would leave the previous bitmap on screen.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setAntiAlias(true);
		Bitmap bitmap = (isFocused() || isPressed()) ? onFocusImage : image;
		// Null after release or when a resource could not be decoded; then nothing is drawn.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, mPaint);
		}
	}

	public void release() {
		image = null;
		onFocusImage = null;
	}
}
