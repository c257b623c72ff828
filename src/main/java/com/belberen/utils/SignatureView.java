/*
 * A touch-driven signature pad: finger strokes are drawn onto a fixed-size offscreen bitmap placed
 * near the view's centre, and the result is converted for transmission or printing. Touch events
 * build a Path that onDraw shows live. When the finger lifts, the path is shifted into bitmap
 * coordinates and painted permanently into mBitmap through mCanvas. During a gesture, move events
 * also record straight segments in Points, which getImageString serialises at a
 * density-independent scale. getByteArray scales the bitmap to 400 pixels wide, encodes it
 * according to the connected printer and sets the bounded width and height read afterwards, while
 * clear discards the signature by rerunning init.
 */
package com.belberen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class SignatureView extends ImageView  {
    public Bitmap  mBitmap;
    public Canvas  mCanvas;
    private Path    mPath;
    private Paint   mBitmapPaint;
    private Paint   mPaint;
    private Paint   mBGPaint;

	private ArrayList<LineToDraw> Points = new ArrayList<LineToDraw>();
	
	private Point LastMouseCoordinates  = new Point(0,0);
    private boolean CaptureMouseCoordinates  = false;
    
    private String Delimiter = ",";
    
	/**
	 * Scale factors from the 224 by 120 base grid to bitmap pixels: 2 gives a 448 by 240 bitmap,
	 * and init raises them to 3 (672 by 360) when screen density is above 1.
	 */
	private double hif = 2;
	private double wif = 2;
	private int height = (int) (hif*120); 
	private int width = (int) (wif*224);  //120 points, 224 wide 
	
	//bounding box of the touched area
	private int bLeftX = width,  bRightX = 0, bTopY = height, bBottomY =0;
	private int viewHeight, viewWidth;
	/**
	 * Top-left corner of the bitmap in view coordinates, recomputed by each onDraw and used by the
	 * touch handlers to convert touch points; before the first draw it is 0,0.
	 */
	private int topX, topY;
	public Bitmap BackGroundImage;
	
	private byte [] boundedByteArray;
	public int boundedArrayWidth;
    public int boundedArrayHeight;
	
	public SignatureView(Context c, AttributeSet attrs) {
        super(c, attrs);
		init();
    }
	 
	/**
	 * Recreates the bitmap at the density-dependent size, filled semi-transparent black, and
	 * empties the recorded segments, so calling it again discards any signature drawn so far.
	 */
	private void init() {
		if (Globals.screenDensity > 1) {
            hif = 3;
            wif = 3;
			
            height = (int) (hif*120); 
            width = (int) (wif*224);  //120 points, 224 wide 
        }
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mBitmap.eraseColor(0x80000000);
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(TOUCH_TOLERANCE);

		mBGPaint = new Paint();
		mBGPaint.setDither(true);
		mBGPaint.setColor(0x80000000);
		mBGPaint.setStyle(Paint.Style.FILL);
		
		@SuppressWarnings("unused")
        EmbossMaskFilter emboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
		@SuppressWarnings("unused")
        BlurMaskFilter blur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
	    
	    Points.clear();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Centres the bitmap horizontally and 30 pixels above vertical centre; e.g. a 1080-wide
		// view with a 672-wide bitmap gives topX 204.
		topX = (viewWidth - width) / 2;
		topY = (viewHeight - height) / 2 - 30;

		canvas.drawBitmap(mBitmap, topX, topY, mBitmapPaint);
		canvas.drawPath(mPath, mPaint);
		
		 canvas.drawRect(topX, topY, topX+mBitmap.getWidth(), topY+mBitmap.getHeight(), mPaint);

		Paint labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setDither(true);
		labelPaint.setColor(0xFFFFFFFF);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(25);
		
		// The sign line sits above the bitmap bottom by 13% of that bottom's y: with topY 100 and
		// height 240 it is 340 - ceil(44.2) = 295, and the label is centred between them at
		// ceil(317.5) = 318.
		float signLineHieght = (float) (topY + mBitmap.getHeight() - Math.ceil((topY + mBitmap.getHeight()) * 0.13));
		float textHeight = (float) Math.ceil( (topY + mBitmap.getHeight()+signLineHieght)/2 );
		// The sum is integer-divided before ceil, so this is the bitmap's horizontal midpoint
		// rounded down.
		float halfSignLine = (float) Math.ceil( (topX+topX+mBitmap.getWidth())/2 );
		
		canvas.drawLine(topX, signLineHieght, topX+mBitmap.getWidth(), signLineHieght, mPaint);
		
		canvas.drawText("Please Sign Here", halfSignLine, textHeight, labelPaint );
		
		int sv_previousColor = mPaint.getColor();
        mPaint.setTextSize(25);
        mPaint.setColor(sv_previousColor);
	}
	
	
	private static final float TOUCH_TOLERANCE = 4;

	private float mX, mY;
	

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}
	/**
	 * Moves under 4 pixels on both axes are ignored; otherwise the curve uses the previous point
	 * as control and ends at the midpoint of old and new, e.g. from x 10 to 15 it ends at 12.5,
	 * which smooths the stroke.
	 */
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
			mX = x;
			mY = y;
		}
	}
	
	/**
	 * The path is built in view coordinates, so it is shifted by topX and topY into bitmap
	 * coordinates before being painted permanently and reset.
	 */
	private void touch_up() {
		mPath.lineTo(mX, mY);
		// move the image to 0,0
		mPath.offset(topX*-1, topY*-1);
		
		mCanvas.drawPath(mPath, mPaint);
		mPath.reset();
	}
	
	/**
	 * Each recorded segment becomes start x, start y, end x, end y joined by commas and ended by
	 * '!', each divided by its scale factor and truncated, so at factor 3 a point at 300 becomes
	 * 100; no segments yields an empty string.
	 */
	public String getImageString()
	{
	   String image = "";
	   for (int i = 0; i<Points.size(); i++)
	   {
	      LineToDraw l = Points.get(i);
	      image += (int) (l.StartX / wif);
	      image += Delimiter;
	      image += (int) (l.StartY / hif);
	      image += Delimiter;
	      image += (int) (l.EndX / wif);
	      image += Delimiter;
	      image += (int) (l.EndY / hif);
	      image += "!";
	   }
	   
	   return image;
	}

	public void packBoundedArray(){
		
		//trim & pack image for Transmission
	
		//scale the height
		int newHeight= (int) (400 * ((double)mBitmap.getHeight()/mBitmap.getWidth()) );
		
		// Scales to 400 pixels wide keeping the aspect ratio: 240/448 and 360/672 both give
		// newHeight 214 after truncation.
		Bitmap croppedBitmap = Bitmap.createScaledBitmap(mBitmap, 400, newHeight, false);
	
		String printerName="";
		if( DeviceUtils.isPrinterConnected() )
            printerName = PeripheralDevice.InternalNames[ DeviceUtils.getPrinter().getDeviceIndex() ];
		else
			printerName = "none";
		
		// For 320m the bounded width and height are reported as 0; the Woosim branch leaves them
		// as the previous call set them.
		if( printerName.equalsIgnoreCase("320m") ){
			boundedByteArray = MonochromeBitmapUtil.getMonochromeBitmapBytes(croppedBitmap);
			boundedArrayWidth = 0;
			boundedArrayHeight = 0;
		}else if( printerName.equalsIgnoreCase("woosim") ){
			// invert colors for the Woosim printer
			boundedByteArray = invertColors( croppedBitmap );
		}
		else{
			boundedByteArray = Utils.convertSignature2Byte(croppedBitmap);
			// Integer division, so any bytes beyond a whole multiple of newHeight are not counted
			// in the width.
			boundedArrayWidth = boundedByteArray.length / newHeight; 
			boundedArrayHeight = newHeight;
		}
	}
	
	/**
	 * Inverts the red, green and blue of every pixel while keeping alpha, into a new bitmap of the
	 * same size and config; the outer loop walks rows and the inner loop columns, hence
	 * getPixel(column, row). PNG is lossless, so the quality argument of 0 does not degrade the
	 * output.
	 */
	private byte[] invertColors(Bitmap bmp){
	    Bitmap temp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
	 
	    for(int x = 0; x < bmp.getHeight(); x++){
	        for(int y = 0; y < bmp.getWidth(); y++){
	            int color = bmp.getPixel(y, x);
	 
	            temp.setPixel(y, x, Color.argb(Color.alpha(color), 
	                                                (255 - Color.red(color)), 
	                                                (255 - Color.green(color)), 
	                                                (255 - Color.blue(color))));
	        }
	    }
	    
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    temp.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
	    byte[] byteArray = byteArrayOutputStream.toByteArray();
	 
	    return byteArray;
	}    	

	/**
	 * Repacks on every call, so getBoundedWidth and getBoundedHeight report the values set by the
	 * most recent pack.
	 */
	public byte [] getByteArray(){
		packBoundedArray();
		return boundedByteArray;
	}
	
	public int getBoundedWidth(){
		return this.boundedArrayWidth;
	}
	public int getBoundedHeight(){
		return this.boundedArrayHeight;
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	   float x = event.getX();
	   float y = event.getY();
	    
	   // A second ACTION_DOWN while already capturing returns early and skips the bounding-box
	   // update; UP and CANCEL end capture, so later moves are not recorded.
	   switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x,y);
			if (!CaptureMouseCoordinates) {
			   CaptureMouseCoordinates = true;
			   LastMouseCoordinates.x = (int) (x - topX);
			   LastMouseCoordinates.y = (int) (y - topY);
			   invalidate();
			} else {
			   return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touch_up();
			CaptureMouseCoordinates = false;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x,y);
		      // Each move while capturing adds a segment from the last stored point to this one,
		      // both relative to the bitmap corner, then makes this point the new start.
		      if (CaptureMouseCoordinates) {
		    	 LineToDraw l = new LineToDraw();
		         l.StartX = LastMouseCoordinates.x;
		         l.StartY = LastMouseCoordinates.y;
		         l.EndX = (int) (x - topX);
		         l.EndY = (int) (y - topY);
		         Points.add(l);
		         LastMouseCoordinates.x = l.EndX;
		         LastMouseCoordinates.y = l.EndY;
		         invalidate();
		      } else {
		         return true;
		      }
			break;
	   }
	   
	   //build the bounding box
        int centerX = (getWidth()-width)/2;
        // Converts x to be relative to the horizontally centred bitmap; the box then widens only
        // with x strictly between 0 and width and y strictly between 0 and 120 times the height
        // factor.
        x = x - centerX;

        //verify x is bounded
        if(x<bLeftX  && x>0)
        	bLeftX=(int) x;
        
        if(x>bRightX && x<width )
        	bRightX=(int) x;
        
        //verify y is bounded
        if(y<bTopY  && y>0)
        	bTopY=(int) y;
        
        if(y>bBottomY && y<120*hif )  //bottom of bounds
        	bBottomY=(int) y;
        
	   // Every path through this method returns true, so the view keeps receiving the rest of the
	   // gesture.
	   return true;
	}	
	
	/**
	 * Invalidating makes onDraw show the fresh empty bitmap.
	 */
	public void clear() {
	   init();
	   invalidate();
	}
	
	/**
	 * One straight segment in bitmap-relative view pixels, before division by the scale factors.
	 */
	private class LineToDraw {
	   public int StartX;
	   public int StartY;
	   public int EndX;
	   public int EndY;
	}
}
