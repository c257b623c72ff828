/*
 * Captures a finger-drawn signature and exports it as line segments, a PNG or printer bytes. Touch
 * events build a smoothed Path that onDraw paints live over mBitmap; on lift the path is drawn
 * into mBitmap through mCanvas, while each move during a capture also appends a segment to Points.
 * mBitmap is first created in onSizeChanged, so onDraw and touch_up need the view to have been
 * sized. The factors hif and wif are 2, or 3 when screen density exceeds 1, and set both the
 * packed print size (224×120 times the factor) and the divisor getImageString uses.
 */
package com.renredor.mobilepaymentsapp.utils;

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
import com.belberen.utils.Globals;
import com.belberen.utils.MonochromeBitmapUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class SignatureView extends ImageView {
    private Paint mPaint;
    private Paint mBGPaint;
    private float mX, mY;    
  
    /**
     * Minimum movement in pixels on either axis before touch_move extends the path; smaller moves
     * are still recorded in Points by onTouchEvent.
     */
    private static final float TOUCH_TOLERANCE = 4;

    public Bitmap mBitmap;
    public Bitmap BackGroundImage;
    public Canvas mCanvas;
    private Path mPath;
    private byte[] boundedByteArray;    
    public int boundedArrayWidth;
    public int boundedArrayHeight;
    private Paint   mBitmapPaint;

    /**
     * Segments in view pixels, one per ACTION_MOVE while capturing; emptied whenever init runs.
     */
    private ArrayList<LineToDraw> Points = new ArrayList<LineToDraw>();
    private Point LastMouseCoordinates = new Point(0,0);
    private boolean CaptureMouseCoordinates = false;
    private String Delimiter = ",";
    
    /**
     * True until the first onSizeChanged creates mBitmap; later size changes keep the existing
     * bitmap and its strokes.
     */
    private boolean isDrawn = true;
    
    private boolean isSigned = false;

    
    private int viewWidth, viewHeight;
    
    private double hif = 2, wif = 2;
    
    /**
     * Defaults of 448×240; init raises them to 672×360 when density is above 1.
     */
    private int width = (int)(224 * hif);
    private int height = (int)(120 * wif);
    
    
    private class LineToDraw
    {
    	public int StartX; 
    	public int StartY;
    	public int EndX;
    	public int EndY;    
    }

    public SignatureView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }
   
    
    // The bounded left x is used to touch the imageview and determine
    // how much space the touch is taking up in the view
    private int bLeftX = width;
    /**
     * Field initializers run before the constructor body calls init, so bLeftX and bTopY start at
     * the default 448 and 240 even when init later raises width and height.
     */
    private int bRightX = 0;
    private int bTopY = height;
    private int bBottomY = 0;
    

    private void init() {
    	
    	if(Globals.screenDensity > 1)
    	{
    		hif = 3;
    		wif = 3;
    		height = (int)(120 * wif);
    		width = (int)(224 * hif);
    	}
    	
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4);
        
        mBGPaint = new Paint();        
        mBGPaint.setDither(true);
        mBGPaint.setColor(0x80000000);
        mBGPaint.setStyle(Paint.Style.FILL);
 
        EmbossMaskFilter emboss = new EmbossMaskFilter(new float[] {1, 1, 1}, .4f, 6, 3.5f);
        BlurMaskFilter blur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
        
        
        Points.clear();
        
        // Only true when init runs again from clear: the strokes are discarded by swapping in a
        // blank bitmap of the current view size.
        if (mBitmap!=null)
		{
    		mBitmap = Bitmap.createBitmap(viewWidth, getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
		}
        
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = this.getWidth();
        viewHeight =  this.getHeight();
        if (isDrawn)
        {
	        
	        mBitmap = Bitmap.createBitmap(viewWidth, getHeight(), Bitmap.Config.ARGB_8888);
	        mCanvas = new Canvas(mBitmap);
        }
        
        if(mBitmap!=null)
        {
        	isDrawn = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The committed bitmap is drawn first and the stroke in progress on top of it.
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint of the previous and new points with the previous point as
            // control, which smooths the stroke; e.g. from (10,10) to (20,14) the curve ends at
            // (15,12).
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
           
        }
    }
    
    private void touch_up() {

        // Finishes the stroke at the last accepted point, stamps it into mBitmap, and resets the
        // path so onDraw no longer paints it separately.
        mPath.lineTo(mX, mY);      
        mPath.offset(0.0f, 0.0f);
        mCanvas.drawPath(mPath, mPaint);

        mPath.reset();



    }

    /**
     * Joins segments as "sx,sy,ex,ey!" after dividing by the scale factor; e.g. (100,50)->(104,58)
     * at factor 2 gives "50,25,52,29!". Returns an empty string when nothing was drawn.
     */
    public String getImageString () {
		 String image = ""; 
		 
			for (int i=0; i<Points.size();i++)
			{
				LineToDraw l = Points.get(i);
				
				image += (int)(l.StartX / wif);
				image += Delimiter;
				image += (int)(l.StartY / hif);
				image += Delimiter;
				image += (int)(l.EndX / wif);
				image += Delimiter;
				image += (int)(l.EndY / hif);
				image += "!";
				
			}
			return image;
    }
    

    public byte[] getSignatureBtyeArray()
    {
   	    	   
    	// Scales the full bitmap to a fixed 224×120, whatever the scale factors are, and encodes
    	// it as PNG.
    	Bitmap b = Bitmap.createScaledBitmap(mBitmap, 224, 120, false);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		b.compress(Bitmap.CompressFormat.PNG, 100, stream);
		
		byte[] byteArray = stream.toByteArray();
		
		if(Globals.DEBUG)Utils.dumpBytes(this.getClass().getName(), byteArray);

		return byteArray;
    }
    
    /**
     * The output format depends on the attached printer. For "320m" the width and height are 0.
     * For "woosim" they keep the values from the previous call. Otherwise width is bytes per row,
     * e.g. 21600 bytes / 360 rows = 60.
     */
    public void packBoundedArray() {
    	
    
    	
    	
    	// The whole bitmap is scaled to width×height, e.g. 672×360 at factor 3.
    	Bitmap croppedBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, false);
    	
    	// The printer's internal name is looked up by its device index; with no printer connected
    	// the name is "none" and the last branch runs.
    	String AttachedPrinterName = DeviceUtils.isPrinterConnected()?PeripheralDevice.InternalNames[DeviceUtils.getPrinter().getDeviceIndex()] : "none";
    		
    	
		if (AttachedPrinterName.equalsIgnoreCase("320m"))
		{
			boundedByteArray = MonochromeBitmapUtil.getMonochromeBitmapBytes(croppedBitmap);
			
	    	boundedArrayWidth = 0;
	    	boundedArrayHeight = 0;
	    	  
			
		} else if (AttachedPrinterName.equalsIgnoreCase("woosim")){
			
			boundedByteArray = invertColors(croppedBitmap);
			
		}
		else
		{
	    	boundedByteArray = Utils.convertSignature2Byte(croppedBitmap);	    		
	    	boundedArrayWidth = boundedByteArray.length / height;
	    	boundedArrayHeight = height;
	    	    	
		}	  
    	
    }
    /**
     * Rows are walked by x and columns by j. Each pixel keeps its alpha while red, green and blue
     * are inverted, so the black ink becomes white. The result is returned PNG-encoded, not as raw
     * pixels.
     */
    private byte[] invertColors(Bitmap bmp){
        int bmpColor;  //Bitmap color
        Bitmap temp=Bitmap.createBitmap(
                bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        
        for (int x=0;x<bmp.getHeight(); x++){
            for(int j=0;j<bmp.getWidth(); j++){
                bmpColor = bmp.getPixel(j, x);

                temp.setPixel(
                	j, x, Color.argb(
                    Color.alpha(bmpColor), 
                    255 - Color.red(bmpColor), 
                    255 - Color.green(bmpColor), 
                    255 - Color.blue(bmpColor)));
            }
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        temp.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
 
    }
    
    /**
     * Repacks on every call, so the printer connected at that moment decides the format; call it
     * before getBoundedWidth and getBoundedHeight.
     */
    public byte[] getByteArray()
    {
    	packBoundedArray();
    	return boundedByteArray;
    }
    public int getBoundedWidth()
    {
    	return boundedArrayWidth;
    }
    
    public int getBoundedHeight()
    {
    	return boundedArrayHeight;
    }
    

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
	                touch_start(x, y);
	                
	                // A second down while already capturing returns early, skipping the bounds
	                // update below.
	                if(!CaptureMouseCoordinates)
	                {
	                	CaptureMouseCoordinates = true;
	                	LastMouseCoordinates.x = (int) x;
	                	LastMouseCoordinates.y = (int) y;		                	
	                	invalidate();
	                }
	                else
	                	return true;
	                
                break;
            case MotionEvent.ACTION_MOVE:
	                // The path moves only past the tolerance, but a segment is recorded for every
	                // move event while capturing.
	                touch_move(x, y);
	              
		            if (CaptureMouseCoordinates){
		            	
		            	isSigned = true;
		        
		            	LineToDraw l = new LineToDraw();
		            	
		            	l.StartX =  LastMouseCoordinates.x;
		            	l.StartY =  LastMouseCoordinates.y;
		            	l.EndX = (int) x;
		            	l.EndY = (int) y;	
		            
		            	Points.add(l);
		            	
		            	LastMouseCoordinates.x = l.EndX;
		            	LastMouseCoordinates.y = l.EndY;
		            	
		            	invalidate();
		                		    		            	
		            }
		            else
		            {
		            	return true;
		            }

                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is handled like a lift, so an interrupted stroke is still committed to the
            // bitmap.
            case MotionEvent.ACTION_UP:
                touch_up();
                CaptureMouseCoordinates = false;                
                invalidate();
                
                
                break;
        }
        
        

        // Shifts x to be relative to a width-wide area centred in the view; e.g. a 1080-pixel view
        // with width 672 gives an offset of 204, so touch x 300 becomes 96. Only values strictly
        // inside that area and the 120×factor height update the bounds.
        int xOffset = (this.getWidth() -width)/2;
        
        x = x - xOffset;
        
        if (x < bLeftX && x > 0)
        	bLeftX = (int) x;
        
        if (x > bRightX && x < width)
        	bRightX = (int) x;
        
        if (y < bTopY && y > 0)
        	bTopY = (int) y;
        
        if (y > bBottomY && y < 120*hif)
        	bBottomY = (int) y;

        return true;
    }
    
    public void clear () {
    	    	
    	// Resets the signed flag and, through init, the paints, Points and bitmap; the touch
    	// bounds keep their values.
    	isSigned = false;
    	init();
		invalidate();
    }
    
    /**
     * Becomes true on the first move during a capture and is reset only by clear.
     */
    public boolean isSigned ()
    {
    	return isSigned;
    }
}
