/*
 * Keeps one horizontal line from (startX, startY) to (endX, endY), with endX set to the screen
 * width so the line spans the screen. Each onDraw pass moves both ends down 5 pixels and then
 * draws on the view's canvas. drawLine(4) moves both ends down as well and draws into an
 * off-screen bitmap of screen size. Both paths change the same y fields, so they add up: two
 * redraws and one type-4 call leave both y values at 15.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.galravio.bysk.interfas.OnDrawLineClickListener;

public class LineView extends View implements OnDrawLineClickListener {
	private Paint mPaint;

	private int currentColor = Color.RED;// 默认的颜色

	private int currentSize = 1;// 默认是1个像数

	private float startX = 0;
	
	private float startY = 0;
	
	/**
	 * getWidth() and getHeight() read 0 until layout, so at construction endX and endY start at 0;
	 * the constructor then sets endX to the screen width.
	 */
	private float endX = getWidth();
	
	private float endY = getHeight();

	private Bitmap mBitmap;

	private Canvas mCanvas;
	
	private int screenWidth;
	private int screenHeight;
	
	
	public LineView(Context context,int screenWidth,int screenHeight) {
		super(context);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		endX = screenWidth;
		// init() reads screenWidth and screenHeight for the bitmap, so they must be assigned
		// first; Bitmap.createBitmap throws if either is 0 or less.
		init();
	}

	private void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(currentSize);
		mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 每次重绘时线条下移5个像素
		startY = startY+5;
		endY = endY+5;
		canvas.drawLine(startX, startY, endX, endY, mPaint);
	}

	@Override
	public void drawLine(int type) {
		
		switch (type) {
		case 1:
			
			
			break;
			
		case 4:
			// Moving both ends by the same amount keeps the line horizontal.
			startY = startY+5;
			endY = endY+5;
			mCanvas.drawLine(startX, startY, endX, endY, mPaint);
			break;
			
		default:
			break;
		}
		
	}

	public void drawHorizontalLine() {
		
	}

}
