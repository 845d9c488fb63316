/*
 * Draws a full-width list row for one station: its name in bold, its slogan shortened to fit in
 * normal weight, and a star showing whether the station id is in HttpDataGetter.FAV_STATIONS_ID.
 * Rows can be built from a Station or from a StationInfo, which is copied into a new Station so
 * onDraw reads one type. Background bitmaps are static and shared, with parity choosing white or
 * blue and focus or touch choosing the highlighted one. The favorite check is redone on each draw,
 * so a row picks up a changed favorites list when it is invalidated.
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
import com.callavik.http.HttpDataGetter;
import com.callavik.util.StringUtil;
import com.callavik.view.CommonActivity;
import com.callavik.vo.Station;
import com.callavik.vo.StationInfo;

/**
 * Station List Button
 *
 */
public class ListStationButton extends Button{
	
	private Context context;
	
	private Station station;
	
	private Bitmap image;
	
	private Paint mPaint;
	
	/**
	 * Keeps its last value when the favorites collection is null, and stays false until a draw
	 * finds the id in it.
	 */
	private boolean isFavo;
	
	private boolean isOnTouch;
	
	private static Bitmap whiteImage;
	
	private static Bitmap blueImage;
	
	private static Bitmap favoImage;
	
	private static Bitmap unfavoImage;
	
	private static Bitmap onFocusImage;
	
	/**
	 * Null for rows built from a Station; only the StationInfo constructor sets it.
	 */
	private StationInfo stationInfo;
	
	public ListStationButton(Context context, Station station, int position) {
		super(context);
		this.context = context;
		this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		this.setFocusable(true);
		mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        this.station = station;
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
		// Each bitmap is decoded while its static field is null, so every row shares the copies
		// decoded from the first row's resources.
		if(whiteImage == null) {
			whiteImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_white);
		}
		if(blueImage == null) {
			blueImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_blue);
		}
		if(onFocusImage == null) {
			onFocusImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_over);
		}
		if(favoImage == null) {
			favoImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_star_over);
		}
		if(unfavoImage == null) {
			unfavoImage = BitmapFactory.decodeResource(getResources(), R.drawable.list_star);
		}
	}
	
	private void setOnTouch() {
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
	
	public ListStationButton(Context context, StationInfo stationInfo, int position) {
		super(context);
		this.context = context;
		this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		this.setFocusable(true);
		mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        this.stationInfo = stationInfo;
        // Only id, name and slogan are copied; other Station fields stay at their defaults.
        this.station = new Station();
        station.setStationId(stationInfo.getStationId());
        station.setStationName(stationInfo.getName());
        station.setStationSlogan(stationInfo.getStationSlogan());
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
	
	public Station getStation() {
		return station;
	}
	
	public StationInfo getStationInfo() {
		return stationInfo;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Re-read on every draw, so calling invalidate after the favorites list changes updates
		// the star.
		if(HttpDataGetter.FAV_STATIONS_ID != null) {
			isFavo = HttpDataGetter.FAV_STATIONS_ID.contains(station.getStationId());
		}
		if(!this.hasFocus() && !isOnTouch) {
			mPaint.setAntiAlias(true);
			canvas.drawBitmap(image, 0, 0, mPaint);
			mPaint.setTextSize((int)(16 * CommonActivity.density));
			Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);   
	        mPaint.setTypeface(typeface);   
		    canvas.drawText(station.getStationName(), (int)(20*CommonActivity.density), (int)(20*CommonActivity.density), mPaint);
			mPaint.setTextSize((int)(12 * CommonActivity.density));
			typeface = Typeface.defaultFromStyle(Typeface.NORMAL);   
	        mPaint.setTypeface(typeface);   
			// The slogan width limit is screenWidth minus 30 unscaled pixels, while the text
			// offsets are density-scaled; at density 1.5 the name baseline is 30 and the slogan
			// baseline 55.
			canvas.drawText(StringUtil.limitedDisplayStr2(station.getStationSlogan(), CommonActivity.screenWidth-30, mPaint), (int)(20*CommonActivity.density), (int)(37*CommonActivity.density), mPaint);
        } else {
        	mPaint.setAntiAlias(true);
        	canvas.drawBitmap(onFocusImage, 0, 0, mPaint);
        	mPaint.setTextSize((int)(16 * CommonActivity.density));
			Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);   
	        mPaint.setTypeface(typeface);   
		    canvas.drawText(station.getStationName(), (int)(20*CommonActivity.density), (int)(20*CommonActivity.density), mPaint);
			mPaint.setTextSize((int)(12 * CommonActivity.density));
			typeface = Typeface.defaultFromStyle(Typeface.NORMAL);   
	        mPaint.setTypeface(typeface);   
			canvas.drawText(StringUtil.limitedDisplayStr2(station.getStationSlogan(), CommonActivity.screenWidth-30, mPaint), (int)(20*CommonActivity.density), (int)(37*CommonActivity.density), mPaint);
        }
		// The star is drawn after either background, so it stays visible in both states, at 285,
		// 15 scaled by density.
		if(isFavo) {
			canvas.drawBitmap(favoImage, (int)(285*CommonActivity.density), (int)(15*CommonActivity.density), mPaint);
		} else {
			canvas.drawBitmap(unfavoImage, (int)(285*CommonActivity.density), (int)(15*CommonActivity.density), mPaint);
		}
	}
	
}
