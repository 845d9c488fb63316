/*
 * Draws a full-width list row with a label and an arrow, painting everything itself in onDraw
 * instead of using the Button's own text. Row bitmaps are static and shared by every instance,
 * decoded on the first construction. The row's position picks an alternating white or blue
 * background. A touch listener and focus state switch the row to the highlighted bitmaps, and
 * relationObj carries the value a caller attached to the row.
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

/**
 * List Button
 *
 */
public class ListButton extends Button{
	
	/**
	 * The label-only constructor stores the label here, so getRelationObj then returns the same
	 * string.
	 */
	private Object relationObj;
	
	private String label;
	
	private Bitmap image;
	
	private Paint mPaint;
	
	private boolean isOnTouch;

	private static Bitmap whiteImage;
	
	private static Bitmap blueImage;
	
	private static Bitmap arrowImage;
	
	private static Bitmap onFocusImage;
	
	private static Bitmap overarrowImage;
	
	public ListButton(Context context, String label, int position) {
		super(context);
		this.setFocusable(true);
        this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);   
        mPaint.setTypeface(typeface);   
        setWidth(CommonActivity.screenWidth);
		setHeight((int)(50 * CommonActivity.density));
		this.label = label;
		this.relationObj = label;
		initButtontnImage();
        // Even positions, including 0, get the white row and odd ones the blue; a negative odd
        // position leaves -1 as remainder and also gets blue.
        if(position%2 == 0) {
        	image = whiteImage;
        } else {
        	image = blueImage;
        }
        this.setOnTouch();
	}
	
	private void initButtontnImage() {
		// Each bitmap is decoded only while its static field is null, so all rows share one copy,
		// taken from the resources of the first row's context.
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
				// Any action after ACTION_DOWN, including a move, clears the highlight; returning
				// false lets normal click handling continue.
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

	public ListButton(Context context, Object relationObj, String label, int position) {
		super(context);
		this.setFocusable(true);
        this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);   
        mPaint.setTypeface(typeface);   
        setWidth(CommonActivity.screenWidth);
		setHeight((int)(50 * CommonActivity.density));
		this.relationObj = relationObj;
		this.label = label;
		initButtontnImage();
        if(position%2 == 0) {
        	image = whiteImage;
        } else {
        	image = blueImage;
        }
        this.setOnTouch();
	}

	public Object getRelationObj() {
		return relationObj;
	}
	
	public String getLabel() {
		return label;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Highlighted when focused or pressed. At density 1.5 the label is drawn at x 30 with
		// baseline 43 and the arrow at 427, 22, each offset truncated to int.
		if(!this.hasFocus() && !isOnTouch) {
			mPaint.setAntiAlias(true);
			canvas.drawBitmap(image, 0, 0, mPaint);
			mPaint.setTextSize((int)(15 * CommonActivity.density));
			canvas.drawText(label, (int)(20*CommonActivity.density), (int)(29*CommonActivity.density), mPaint);
			canvas.drawBitmap(arrowImage, (int)(285*CommonActivity.density), (int)(15*CommonActivity.density), mPaint);
        } else {
        	mPaint.setAntiAlias(true);
        	canvas.drawBitmap(onFocusImage, 0, 0, mPaint);
    		mPaint.setTextSize((int)(15 * CommonActivity.density));
    		canvas.drawText(label, (int)(20*CommonActivity.density), (int)(29*CommonActivity.density), mPaint);
    		canvas.drawBitmap(overarrowImage, (int)(285*CommonActivity.density), (int)(15*CommonActivity.density), mPaint);
        }
	}
	
}
