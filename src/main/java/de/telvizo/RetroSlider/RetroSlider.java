package de.telvizo.RetroSlider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.DecimalFormat;

/**
 * Horizontal scale drawn by its own draw thread. m_curPos is the pixel offset of the scale shown
 * at the view center, and the value is derived linearly from it.
 */
public class RetroSlider extends SurfaceView implements SurfaceHolder.Callback
{
    RetroSliderThread m_drawThread = null;
	private float m_touchSpeed;
	AccelerationThread m_accThread = null;
    private Paint m_digitPaint = new Paint();
    private Paint m_scalePaint = new Paint();
    private Paint m_writeProtectedPaint = new Paint();
    private float m_min = 0;
    private float m_max = 0;
    private float m_step = 0;
    private int m_decPoints = 0;
    private int m_centerX = 0;
    private int m_centerY = 0;
    private int m_textSize = 0;
    private int m_scaleLineHeight = 0;
    private int m_textPosY = 0;
    private Bitmap m_bmpDisplay = null;
    private Bitmap m_bmpRahmen = null;
    private Bitmap m_bmpZeiger = null;
    private String[] m_scaleTxt = null;
    private float[] m_scaleSize = null;
    private float m_curPos = 0;
    private float m_lastTouchPosX = -1;
	private float m_scaleM = 0;
	private float m_scaleN = 0;
  	private float m_digitWidth = 0;
  	private float m_InitialValue = 0;
    private boolean m_writeprotected = false;
    private RetroSliderListener m_listener = null;
    
 
	
	/**
	 * Interface for value changed listener
	 */
	public interface RetroSliderListener
	{
		public void OnValueChanged(float value);
	}
    /**
     * Constructs a new RetroSlider
     * @param context
     * @param attrs
     */
    public RetroSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitRadioSlider(attrs);
		setZOrderOnTop(true);
	}
	
	/**
	 * Initializes the slider
	 */
	private void InitRadioSlider(AttributeSet attrs)
	{
		m_digitPaint.setColor(Color.BLACK);
		m_digitPaint.setAntiAlias(true);
		m_writeProtectedPaint.setARGB(125, 0, 0, 0);
		m_scalePaint.setColor(Color.BLACK);
		TypedArray ta = this.getContext().obtainStyledAttributes(attrs, R.styleable.RetroSlider);
		m_min = ta.getFloat(R.styleable.RetroSlider_scaleMin, 0);
		m_max = ta.getFloat(R.styleable.RetroSlider_scaleMax, 0);
		m_step = ta.getFloat(R.styleable.RetroSlider_scaleStepSize, 1);
		m_decPoints = ta.getInt(R.styleable.RetroSlider_decimalPoint, 0);
		if(ta.hasValue(R.styleable.RetroSlider_value))
		{
			m_InitialValue = ta.getFloat(R.styleable.RetroSlider_value, 0);
		} else {
			// Without a value attribute the slider starts mid-scale, e.g. 0..10 starts at 5.
			m_InitialValue = (m_min + m_max) / 2;
		}
		m_writeprotected = ta.getBoolean(R.styleable.RetroSlider_writeprotected, false);
        ta.recycle();
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}
 
    /**
     * Checks if the slider is writeprotected
     * if writeprotection is enabled the slider does not react to any touch event
     * @return if the slider is writeprotected
     */
    public boolean isWriteprotected() {
        return m_writeprotected;
    }
 
    /**
     * Defines if the slider is write protected
     * if writeprotection is enabled the slider does not react to any touch event
     * @param writeProtected
     */
    public void setWriteprotected(boolean writeProtected) {
        m_writeprotected = writeProtected;
        if(m_drawThread != null)
        {
            m_drawThread.Redraw();
        }
    }
 
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		//calculate some geometry
		m_textSize = h / 3; 
		m_scaleLineHeight = h / 15;
		m_centerX = w / 2;
		m_centerY = h / 2;
		// Text baseline; e.g. h=90: size 30, center 45, baseline (45+15)*0.9=54.
		m_textPosY = (int) ((m_centerY + m_textSize / 2) * 0.9f);
		
		//load the bitmaps scaled to the view width
		m_bmpDisplay = LoadBitmapScaled(R.drawable.display, w);
		m_bmpZeiger = LoadBitmapScaled(R.drawable.zeiger, w);
		m_bmpRahmen = LoadBitmapScaled(R.drawable.rahmen, w);
		
        m_digitPaint.setTextSize(m_textSize);
        m_scalePaint.setStrokeWidth(w / 100);
		
        //calculate scale
		DecimalFormat scaleFormat = GetScaleFormat(m_decPoints);
		float cur = m_min;
		// e.g. min 0, max 10, step 0.5 gives 21 labels.
		int scaleLen = Math.round((m_max - m_min)  / m_step) + 1;//add 1 to include both ends of the scale
		
		m_scaleTxt = new String[scaleLen];
		m_scaleSize = new float[scaleLen];
		m_digitWidth = 0;//calculate the longest scale value to define a maximum digitwidth of the scale
		for(int i=0; i<scaleLen; i++)
		{
			String curDigit = scaleFormat.format(cur);
			m_scaleTxt[i] = curDigit;
			float meast = m_digitPaint.measureText(curDigit);
			m_scaleSize[i] = meast;
			
			m_digitWidth = Math.max(meast, m_digitWidth);
			cur += m_step;
		}
		
		//spread the scale text's and add some margin on the left and right side
		m_digitWidth *= 1.1f; 
		
		// Value units per pixel between the first and last cell centers; e.g. 0..10, step 1, 50 px
		// cells: 10/(50*10)=0.02.
		m_scaleM = (m_max - m_min) / (m_digitWidth * (scaleLen - 1));
		m_scaleN = m_min;
        
        // Must follow the m_scaleM and m_digitWidth setup. Every size change resets the slider to
        // m_InitialValue, not to the current value.
        SetValue(m_InitialValue);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		//if writeprotected we dont care about touch events
		if(!m_writeprotected)
		{
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN: 
					// A press stops any running fling so the scale stays under the finger.
					m_lastTouchPosX = (int) event.getX();
					if(m_accThread != null)
					{
						m_accThread.stopAccThread();
						m_accThread = null;
					}
					return true;
					
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					
					//if user stops touching the screen we may activate an acceleration thread to slow down the movement
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						// The fling starts with the speed of the previous move event, because
						// m_touchSpeed is only updated below.
						m_accThread = new AccelerationThread(m_touchSpeed);
						m_accThread.start();
					}
					
					// Moving the finger left gives a positive delta, so the scale follows the
					// finger.
					m_touchSpeed = m_lastTouchPosX - event.getX();

					AddToCurPos(m_touchSpeed);
					m_lastTouchPosX = event.getX();
					if(m_drawThread != null)
					{
						m_drawThread.Redraw();
					}
					return true;
			}
		}
		// Events are consumed even when write-protected.
		return true;
	}
	
	/**
	 * Adds the value to the current position of the scale without exceeding the scale's maximum and minimum
	 * @param value
	 * @return true if the new position lies within the scale, false if it was clamped
	 */
	private synchronized boolean AddToCurPos(float value)
	{
		float newCurPos = m_curPos + value;
		boolean ret = false;
		//min max check
		float min = m_digitWidth * 0.5f;
		// Limits are the first and last cell centers; e.g. 11 cells of 50 px: 25 to 525, i.e.
		// values min and max.
		float max = m_scaleTxt.length * m_digitWidth - min;
		if(newCurPos < min)
		{
			SetCurPos(min);
		} else if(newCurPos > max) {
			SetCurPos(max);
		} else {
			SetCurPos(newCurPos);
			ret = true;
		}
		
		return ret;
	}
	 
	 /**
     * Returns a DecimalFormatter for scale drawing.
     * @param decimalPoints
     *            The number of decimal places to show.
     * @return the formatter used to draw the scale value
     */
    private static DecimalFormat GetScaleFormat(int decimalPoints) {
        String formatString = "0";
        // e.g. 2 gives "0.00"; zero or negative gives "0".
        if (decimalPoints > 0) {
            formatString += ".";
            for (int i = 0; i < decimalPoints; i++) {
                formatString += '0';
            }
        }
        return new DecimalFormat(formatString);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows the frame bitmap's aspect ratio at any width.
        setMeasuredDimension(width, (int)(width * GetWidthToHeightRatio(R.drawable.rahmen)));
    }
    
	private void drawMe(Canvas c)
	{
		// Nothing is drawn before onSizeChanged has loaded the bitmaps, or when a resource did not
		// decode.
		if(m_bmpDisplay == null || m_bmpZeiger == null || m_bmpRahmen == null)
		{
			return;
		}
		
		//draw back to front: display, scale, then pointer and frame on top
		int startX = m_centerX - (int)m_curPos;
		float textPosX = startX;
		int scalePosStartY = m_textPosY + (int)(m_textSize * 0.1f);
		int scalePosEndY = scalePosStartY + m_scaleLineHeight;
		
		int bmpStartY = m_centerY - m_bmpDisplay.getHeight() / 2;
		
		//----------- scale ------------------
		
		c.drawBitmap(m_bmpDisplay, 0, bmpStartY, null);
		
		float hdw = m_digitWidth / 2; 
		// Ticks sit at cell centers, shifted back by half the stroke width.
		float scalLineOffset = hdw - m_scalePaint.getStrokeWidth() / 2; 
		for(int i = 0; i < m_scaleTxt.length; i++)
		{
			// Centers each label in its cell.
			float curTextPos = textPosX + (m_digitWidth - m_scaleSize[i]) / 2;
			
			//draw text value
			c.drawText(m_scaleTxt[i], curTextPos, m_textPosY, m_digitPaint);
			
			//draw scale line
			int scaleLinePos = (int) (textPosX + scalLineOffset);
			c.drawLine(scaleLinePos, scalePosStartY, scaleLinePos, scalePosEndY, m_scalePaint);

			textPosX += m_digitWidth;
		}
		//draw final scale line
		c.drawLine(startX + scalLineOffset, scalePosEndY, textPosX - scalLineOffset, scalePosEndY, m_scalePaint);
		
		if(m_writeprotected)
		{
			m_writeProtectedPaint.setARGB(125, 0, 0, 0);
			int rahmen = getWidth() / 20;
			c.drawRect(rahmen, rahmen, getWidth() + rahmen - rahmen * 2, getHeight() + rahmen - rahmen * 2, m_writeProtectedPaint);
			c.drawPaint(m_writeProtectedPaint);
		}
		
		c.drawBitmap(m_bmpZeiger, 0, bmpStartY, null);
		c.drawBitmap(m_bmpRahmen, 0, bmpStartY, null);
		
	}
	
	private float GetWidthToHeightRatio(int resId)
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Reads only the image size; no pixels are decoded.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resId, opt);
		
		return (float)opt.outHeight / (float)opt.outWidth;
	}
	
	/**
     * Loads a scaled bitmap and returns it.
     * @param id 
     *          the resource id to create the bitmap.
     * @param newWidth 
     *          the new width of the bitmap.
     * @return the newly created bitmap.
     * @see Bitmap
     */
    private Bitmap LoadBitmapScaled(int id, float newWidth) {
        Bitmap oriBitmap = null;
        Bitmap newBitmap = null;
        oriBitmap = BitmapFactory.decodeResource(this.getResources(), id, null); 
        if (oriBitmap != null) { 
            // Uniform scale keeps the aspect ratio; height becomes oriHeight*newWidth/oriWidth.
            float scale = newWidth / oriBitmap.getWidth();
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            newBitmap = Bitmap.createBitmap(oriBitmap, 0, 0, oriBitmap.getWidth(), oriBitmap.getHeight(), m, true);
            // At scale 1 the original itself comes back, and it is kept.
            if (newBitmap != oriBitmap) oriBitmap.recycle();
            if (newBitmap == null) { 
                // raise exception 
                throw new RuntimeException( "Unable to Load ressource: " + id);
                
            } 
        } 
        // Returns null when the resource cannot be decoded; drawMe then skips drawing.
        return newBitmap;
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		m_drawThread = new RetroSliderThread();
        m_drawThread.start();
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Afterwards Redraw calls are skipped until a new surface creates a new thread.
		m_drawThread.stopDrawThread();
		m_drawThread = null;
	}
	
	public synchronized float GetValue()
	{
		// Inverse of SetValue; e.g. m_curPos 275, 50 px cells, 0.02 per pixel, min 0:
		// (275-25)*0.02=5.
		float curValue = m_curPos - m_digitWidth / 2;
		curValue = curValue * m_scaleM + m_scaleN;
		return curValue;
	}
	
	public synchronized void SetValue(float value)
	{
		float curValue = m_digitWidth / 2;
		// e.g. 5 with min 0 and 0.02 per pixel gives 25+250=275. The result is not clamped to the
		// scale.
		curValue += (value - m_scaleN) / m_scaleM;
		
		SetCurPos(curValue);
        if(m_drawThread != null)
        {
            m_drawThread.Redraw();
        }
	}
	
	private void SetCurPos(float value)
	{
		m_curPos = value;
		// Fires on every position change, including layout and the fling thread, so the listener
		// may run off the UI thread.
		if(m_listener != null)
		{
			m_listener.OnValueChanged(GetValue());
		}
	}
	
    /**
     * Defines whose OnValueChanged method shall be
     * called if the value of the slider has been changed.
     * @param listener
     * 			  The listener.
     * @see RetroSliderListener
     */
    public void SetListener(RetroSliderListener listener) {
        m_listener = listener;
    }
    /**
     * Unregister the set listener.
     */
    public void UnregisterListener() {
        m_listener = null;
    }
	
	/**
	 * RetroSliderThread is the draw Thread for the retro radio slider
	 *
	 */
	private class RetroSliderThread extends Thread
	{
		private boolean m_run = true;
		private boolean m_redraw = false;
		
		SurfaceHolder m_holder;
		
		RetroSliderThread()
		{
			m_holder = RetroSlider.this.getHolder();
		}
		
		public synchronized void stopDrawThread()
		{
			m_run = false;
			notify();
		}
		
		public void run()
		{
			// Draws once, then waits until Redraw or stopDrawThread notifies it.
			while(m_run)
			{
				drawSurface();
				synchronized (this) 
				{
					try
					{
						// A Redraw or stop that came during the frame is not waited for.
						while(m_run && !m_redraw) wait();
						m_redraw = false;
					}
					catch (InterruptedException e)
					{
						//well, we don't care...
					}
				}
			}
		}
		
		private void drawSurface()
		{
			Canvas c = null;
			try
			{
				c = m_holder.lockCanvas(null);
				if(c != null) drawMe(c);
			}
			finally
			{
				// Posts only a canvas that was actually locked.
				if(c != null)
				{
					m_holder.unlockCanvasAndPost(c);
				}
			}
		}
		
		public synchronized void Redraw()
		{
			m_redraw = true;
			notify();
		}
	}
	
	/**
	 * Thread that slows down the scale motion
	 *
	 */
	private class AccelerationThread extends Thread
	{
		/**
		 * Speed lost per 30 ms step, in pixels.
		 */
		private static final float ACCELERATION = 1.5f;
		private boolean m_run = true;
		float m_speed = 0;
		boolean moveLeft = false;
		
		public AccelerationThread(float startSpeed)
		{
			m_speed = Math.abs(startSpeed);
			moveLeft = startSpeed > 0;
		}
		
		public synchronized void stopAccThread()
		{
			m_run = false;
		}
		public void run()
		{
			while(m_run)
			{
				try
				{
					sleep(30);
					// Reaching either end of the scale ends the fling.
					if(!AddToCurPos(moveLeft ? m_speed : -m_speed))
					{
						stopAccThread();
					}
					// e.g. start 9: moves 9, 7.5, 6, 4.5, 3, 1.5, 0 pixels, then stops after the
					// zero-speed step.
					float newSpeed = Math.max(m_speed - ACCELERATION, 0);
					if(m_speed <= 0)
					{
						stopAccThread();
					}
					m_speed = newSpeed;
					if(m_drawThread != null)
					{
						m_drawThread.Redraw();
					}
				}
				catch (InterruptedException e)
				{
					//well we don't care :/
				}
			}
		}
	}

}
