/*
 * Draws a full-width list row for one Genre, showing its name and an arrow. A white or blue
 * background is picked by position parity, and highlighted bitmaps are used while the row is
 * focused or pressed. The bitmaps are static, decoded once and shared by all rows. onDraw reads
 * the genre name on each draw, so genre must be non-null when the row is shown.
 */
package com.callavik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.callavik.R;
import com.callavik.view.CommonActivity;
import com.callavik.vo.Genre;

/**
 * Genre List Button
 *
 */
public class ListGenreButton extends Button{
	
	private Genre genre;
	
	private Bitmap image;
	
	private Paint mPaint;
	
	private boolean isOnTouch;
	
	private static Bitmap whiteImage;
	
	private static Bitmap blueImage;
	
	private static Bitmap arrowImage;
	
	private static Bitmap onFocusImage;
	
	private static Bitmap overarrowImage;
	
	public ListGenreButton(Context context, Genre genre, int position) {
		super(context);
		this.setFocusable(true);
		mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        // This size is overwritten in onDraw by the density-scaled size, so it only holds until
        // the first draw.
        mPaint.setTextSize(15);
        Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);   
        mPaint.setTypeface(typeface);   
        this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        this.genre = genre;
        setWidth(CommonActivity.screenWidth);
		setHeight((int)(50 * CommonActivity.density));
		initButtontnImage();
        if(position%2 == 0) {
        	image = whiteImage;
        } else {
        	image = blueImage;
        }
        this.setOnTouch();
	}

	private void initButtontnImage() {
		// Decoded only while the static field is null; later rows reuse the bitmaps decoded from
		// the first row's resources.
		if(whiteImage == null) {
			whiteImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_white);
		}
		if(blueImage == null) {
			blueImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_blue);
		}
		if(onFocusImage == null) {
			onFocusImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_over);
		}
		if(arrowImage == null) {
			arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_arrow);
		}
		if(overarrowImage == null) {
			overarrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_arrow_over);
		}
	}
	
	private void setOnTouch() {
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN sets the pressed state and any later action clears it, each followed
				// by invalidate so onDraw repaints; returning false keeps click handling.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					isOnTouch = true;
					invalidate();
				} else {
					isOnTouch = false;
					invalidate();
				}
				return false;
			}
				
		});
	}

	public Genre getGenre() {
		return genre;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Both branches use the same layout and differ only in bitmaps; at density 2 the name sits
		// at 40, 58 and the arrow at 570, 30.
		if(!this.hasFocus() && !isOnTouch) {
			mPaint.setAntiAlias(true);
			canvas.drawBitmap(image, 0, 0, mPaint);
			mPaint.setTextSize((int)(15 * CommonActivity.density));
			canvas.drawText(genre.getGenreName(), (int)(20*CommonActivity.density), (int)(29*CommonActivity.density), mPaint);
			canvas.drawBitmap(arrowImage, (int)(285*CommonActivity.density), (int)(15*CommonActivity.density), mPaint);
        } else {
        	mPaint.setAntiAlias(true);
        	canvas.drawBitmap(onFocusImage, 0, 0, mPaint);
    		mPaint.setTextSize((int)(15 * CommonActivity.density));
    		canvas.drawText(genre.getGenreName(), (int)(20*CommonActivity.density), (int)(29*CommonActivity.density), mPaint);
    		canvas.drawBitmap(overarrowImage, (int)(285*CommonActivity.density), (int)(15*CommonActivity.density), mPaint);
        }
	}
	
}
