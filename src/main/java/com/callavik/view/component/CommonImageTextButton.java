/*
 * Draws a text label over the image button drawn by the superclass, using the inherited paint and
 * image. Setters store the label's size, color, typeface, position and style, and each onDraw
 * reads them. The label is first shortened to the image width. It is then either drawn at labelX,
 * labelY or, in centered style, given a labelX recomputed from its estimated text width.
 */
package com.callavik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import com.callavik.util.StringUtil;

public class CommonImageTextButton extends CommonImageButton {

	private String label;
	
	/**
	 * 设置label的显示位置，居中显示，居中的位置在形象的左右这个范围内。
	 */
	public final static int LABEL_DARW_CENTER = 1;
	
	/**
	 * label的显示格式
	 */
	private int labelDisplayStyle;
	
	private int labelFontSize = 15;
	
	private boolean isSelected;
	
	private int labelX = 15;
	private int labelY = 15;
	
	private int labelColor = Color.WHITE;
	
	public CommonImageTextButton(Context context, int resId, int onFocesResId, String label) {
		super(context, resId, onFocesResId);
		this.label = label;
	}

	public CommonImageTextButton(Context context, int resId, int onFocesResId, String label, int labelDisplayStyle) {
		super(context, resId, onFocesResId);
		this.label = label;
		this.labelDisplayStyle = labelDisplayStyle;
	}
	
	public CommonImageTextButton(Context context, Bitmap image, Bitmap onFocusImg, String label) {
		super(context, image, onFocusImg);
		this.label = label;
	}
	
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public boolean getIsSelected() {
		return isSelected;
	}
	
	public void setLabelFontSize(int fontSize) {
		this.labelFontSize = fontSize;
	}
	
	public void setLabelDrawStyle(int labelDisplayStyle) {
		this.labelDisplayStyle = labelDisplayStyle;
	}
	

	public void setLabeTypeface(Typeface typeface) {
		this.mPaint.setTypeface(typeface);
	}
	
	public void setLabeDrawStyle(int labelDisplayStyle) {
		this.labelDisplayStyle = labelDisplayStyle;
	}
	
	public void setLabelPosition(int labelX, int labelY) {
		this.labelX = labelX;
		this.labelY = labelY;
	}
	
	public void setLabelColor(int color) {
		this.labelColor = color;
	}
	
	public String getLabel() {
		return label;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (label != null) {
			mPaint.setColor(labelColor);
			int width = image.getWidth();
			mPaint.setTextSize(labelFontSize);
			// Stores the shortened text back into label, so later draws and getLabel see the
			// shortened form.
			label = StringUtil.limitedDisplayTitle(label, width, mPaint);
			if (labelDisplayStyle == LABEL_DARW_CENTER) {
				float dislayLength;
				if (label.contains("...")) {
					// When the text was shortened, the three dots add 3 pixels instead of three
					// character widths.
					dislayLength = (label.length() - 3) * StringUtil.getCharSpace(mPaint) + 3;
				} else {
					dislayLength = label.length() * StringUtil.getCharSpace(mPaint);
				}
				// Example: width 100 and length 61 give 39 / 2 + 39 % 2 = 20.5, cast to 20; this
				// overwrites any x given to setLabelPosition.
				labelX = (int)((width - dislayLength) / 2 + (width - dislayLength) % 2);
			}
			canvas.drawText(label, labelX, labelY, mPaint);
		}

	}



}
