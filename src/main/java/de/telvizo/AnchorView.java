/*
 * Draws a square anchor-watch display on a SurfaceView: background water, compass marks, the chain
 * circle with the allowed sector, the boat's track, the chain line and the boat, all turned by the
 * heading in angle. A background thread draws one frame each time Redraw() wakes it, holding
 * data's lock and then the view's lock. Each fix is placed by its bearing and distance from the
 * anchor, or from the newest fix if there is no anchor, scaled by GetPixPerMeter. Touches go in
 * order to two sector-limit buttons and the ship; a consumed touch updates the sector in
 * AnchorData and asks for a redraw.
 */
package de.telvizo;

import Common.DoubleVector2D;
import Common.IntVector2D;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

public class AnchorView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * A span from the left to the right limit wider than this, about 342°, is sent to SetSector
	 * with start and end equal.
	 */
	private static final double pi19_10pi = Math.PI * 1.9;
	private static final double pi2 = Math.PI * 2.0;
	private static final Paint BLUE = new Paint();
	private static final Paint BLACK = new Paint();
	private static final Paint WHITE = new Paint();
	private static final Paint GREEN_TANSPARENT = new Paint();
	private static final Paint YELLOW_TANSPARENT = new Paint();
	private static final Paint WHITE_TANSPARENT = new Paint();
	/**
	 * Replaced and started in surfaceCreated, set to null in surfaceDestroyed; while it is null,
	 * redraw() does nothing.
	 */
	AnchorViewThread thread = null;
	AnchorGuard activity = null;
	private AnchorData data = null;
	/**
	 * View turn in radians, added to every bearing by getXC/getYC and used to rotate the compass
	 * and the boat image.
	 */
	public double angle = 0.0;
	private Paint TEXTPAINT = new Paint();
	private Paint CIRCLE = new Paint();
	private Paint CHAIN = new Paint();

	private final Paint GPSDot = new Paint();

	private int centerX = 100;
	private int centerY = 100;
	/**
	 * Half the shorter side; with a 480 px view this is 240, and radius3 is 80% of it, 192, where
	 * the compass ticks end.
	 */
	private int radius1 = 100;
	private int radius3 = 100;
	/**
	 * Set by drawMe only while the anchor is locked, otherwise it keeps its last value;
	 * CircleButton places the limit buttons just inside it.
	 */
	private float m_innerChainRad = 0;
	private Bitmap anchorUpBitmap = null;
	private Bitmap anchorDownBitmap = null;
	private Bitmap boatBitmap = null;
	private Bitmap backGrndBitmap = null;
	/**
	 * Order matters: onTouchEvent stops at the first element that consumes an event, and drawMe
	 * draws them in this order.
	 */
	Vector<Touchable> touchables = new Vector<Touchable>();
	CircleButton leftLimit = new CircleButton(Math.PI);
	CircleButton rightLimit = new CircleButton(Math.PI);
	ShipButton ship = new ShipButton();
	private Matrix boatRotateMatrix = new Matrix();
	private Rect boundsN = new Rect(), boundsS = new Rect(), boundsO = new Rect(), boundsW = new Rect();

	public AnchorView(Context context) {
		super(context);
		InitAnchorView();
	}

	public AnchorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitAnchorView();
	}

	public void redraw() {
		if (thread != null)
			thread.Redraw();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public void surfaceCreated(SurfaceHolder holder) {
		thread = new AnchorViewThread();
		thread.start();
	}

	private class AnchorViewThread extends Thread {
		private boolean m_run = true;
		private boolean m_redraw = false;
		SurfaceHolder m_holder = getHolder();

		AnchorViewThread() {
		}

		public synchronized void stopDrawThread() {
			m_run = false;
			notify();
		}

		public void run() {
			while (m_run) {
				drawSurface();
				synchronized (this) {
					try {
						// A Redraw() or stop that came during the frame is not waited for.
						while (m_run && !m_redraw) wait();
						// Cleared after waking, so several Redraw() calls made before the thread
						// wakes give a single frame.
						m_redraw = false;
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * Nothing is drawn until RegisterAnchorData has run. lockCanvas returns null while no
		 * surface is ready, so the canvas is only posted back when one was locked.
		 */
		private void drawSurface() {
			if (data != null) {
				Canvas c = null;
				try {
					c = m_holder.lockCanvas(null);
					synchronized (data) {
						if (c != null) drawMe(c);
					}
				} finally {
					if (c != null) {
						m_holder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		public synchronized void Redraw() {
			m_redraw = true;
			notify();
		}
	}

	/**
	 * Only signals the loop to end; the thread can still finish its current frame after this
	 * returns.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.stopDrawThread();
		thread = null;
	}

	public void RegisterAnchorData(AnchorData data) {
		this.data = data;
	}

	private void InitAnchorView() {

		BLUE.setColor(Color.BLUE);
		BLACK.setColor(Color.BLACK);
		WHITE.setColor(Color.WHITE);
		GREEN_TANSPARENT.setARGB(50, 100, 255, 100);
		YELLOW_TANSPARENT.setARGB(50, 255, 0, 0);
		WHITE_TANSPARENT.setARGB(50, 255, 255, 255);
		TEXTPAINT.setColor(Color.WHITE);
		TEXTPAINT.setAntiAlias(true);
		CIRCLE.setColor(Color.WHITE);
		CIRCLE.setStyle(Paint.Style.STROKE);
		CHAIN.setColor(Color.YELLOW);
		CHAIN.setStyle(Paint.Style.STROKE);
		touchables.add(leftLimit);
		touchables.add(rightLimit);
		touchables.add(ship);

		thread = new AnchorViewThread();
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}

	/**
	 * Chooses a scale that fits the larger of the chain length and the boat distance into radius1.
	 * With the anchor up, the distance is that of the farthest recorded fix from the newest one;
	 * otherwise it is boat to anchor. Example: radius1 240, chain 40 m, boat 30 m from the anchor
	 * gives 240 / 40 = 6 px per metre.
	 */
	private float GetPixPerMeter() {
		Location boat = data.GetNewestBoatLocation();
		float distboat = 0;
		if (boat != null) {
			if (data.IsAnchorUp()) {
				for (Location l : data.boatLocList) {
					distboat = Math.max(distboat, l.distanceTo(boat));
				}
			} else {
				Location anchor = data.GetAnchorLocation();
				if (anchor != null) {
					distboat = boat.distanceTo(anchor);
				}
			}
		}
		return radius1 / Math.max((float) data.GetChainLength(), distboat);
	}

	/**
	 * Centre is (radius1, radius1), which is the view's centre because onMeasure keeps it square.
	 * Bitmaps exist only after this has run, and drawMe draws them without a null check.
	 */
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		radius1 = (Math.min(w, h) / 2);
		radius3 = (radius1 * 80) / 100;
		centerX = radius1;
		centerY = radius1;
		for (Touchable t : touchables) {
			t.onSizeChanged(w, h);
		}
		// Old bitmaps are recycled before they are reloaded at the new size.
		// Both this and drawMe hold the view's lock, so no frame draws a recycled bitmap.
		RecycleImages();
		anchorUpBitmap = LoadBitmapScaled(R.drawable.anker1, w / 16);
		anchorDownBitmap = LoadBitmapScaled(R.drawable.anker2, w / 16);
		boatBitmap = LoadBitmapScaled(R.drawable.schiff, w / 16);
		backGrndBitmap = LoadBitmapScaled(R.drawable.wasser, w);
		// Integer division: radius1 240 gives 15 px dashes with 15 px gaps.
		float strokeLineLen = radius1 / 16;
		CHAIN.setPathEffect(new DashPathEffect(new float[] { strokeLineLen, strokeLineLen }, 0));
		CHAIN.setStrokeWidth(radius1 / 64);
		CIRCLE.setStrokeWidth(radius1 / 40);
		TEXTPAINT.setTextSize(radius1 / 15);
		TEXTPAINT.getTextBounds("N", 0, 1, boundsN);
		TEXTPAINT.getTextBounds("S", 0, 1, boundsS);
		TEXTPAINT.getTextBounds("O", 0, 1, boundsO);
		TEXTPAINT.getTextBounds("W", 0, 1, boundsW);
	}

	private void RecycleImages() {
		RecycleImage(anchorUpBitmap);
		anchorUpBitmap = null;
		RecycleImage(anchorDownBitmap);
		anchorDownBitmap = null;
		RecycleImage(boatBitmap);
		boatBitmap = null;
		RecycleImage(backGrndBitmap);
		backGrndBitmap = null;
		System.gc();
	}

	private static void RecycleImage(Bitmap b) {
		if (b != null) {
			b.recycle();
		}
	}

	/**
	 * Scales to newWidth and keeps the aspect ratio. The decoded original is recycled unless it is
	 * itself the result, as at scale 1.
	 */
	private Bitmap LoadBitmapScaled(int ressource, float newWidth) {
		Bitmap oriBitmap = BitmapFactory.decodeResource(getResources(), ressource, null);
		float scaleFactor = newWidth / oriBitmap.getWidth();
		Matrix m = new Matrix();
		m.postScale(scaleFactor, scaleFactor);
		Bitmap ret = Bitmap.createBitmap(oriBitmap, 0, 0, oriBitmap.getWidth(), oriBitmap.getHeight(), m, true);
		if (ret != oriBitmap) oriBitmap.recycle();
		if (ret == null) {
			throw new RuntimeException("Unable to Load ressource: " + ressource);
		}
		return ret;
	}

	/**
	 * Order: background, then the sector and compass on the rotated canvas, then, after restore,
	 * the track, chain, buttons, boat and anchor icon, which turn through getXC/getYC instead.
	 */
	private synchronized void drawMe(Canvas canvas) {
		if (backGrndBitmap != null) {
			canvas.drawBitmap(backGrndBitmap, 0.0f, 0.0f, null);
		}
		float pixPerm = GetPixPerMeter();
		// The sector and the compass marks are drawn north-up and turned with the heading, as
		// getXC/getYC turn every bearing.
		canvas.save();
		canvas.rotate((float) Math.toDegrees(angle), centerX, centerY);

		if (data.IsAnchorLock()) {
			// Half a stroke is taken off so the ring's outer edge lands on the chain radius; the
			// filled disc sits a further half stroke inside, but never below 1 px.
			float chainRad = (float) data.GetChainLength() * pixPerm - CIRCLE.getStrokeWidth() / 2.0f;

			m_innerChainRad = (float) Math.max(chainRad - CIRCLE.getStrokeWidth() / 2.0f, 1);
			canvas.drawCircle(radius1, radius1, chainRad, CIRCLE);
			canvas.drawCircle(radius1, radius1, m_innerChainRad, WHITE_TANSPARENT);
			Paint sectorColor = GREEN_TANSPARENT;
			if (data.IsAnchorLock() && data.boatIsOutOfArea()) {
				sectorColor = YELLOW_TANSPARENT;
			}
			RectF rect = new RectF(centerX - m_innerChainRad, centerY - m_innerChainRad, centerX + m_innerChainRad, centerY + m_innerChainRad);
			// Span in degrees, wrapped so start after end still gives a positive span and equal
			// start and end give a full circle; start 300, end 60 gives -240 + 360 = 120.
			double dAngle = data.getSectorEnd() - data.getSectorStart();
			if (dAngle <= 0) {
				dAngle += 360;
			}
			// Canvas arcs start at 3 o'clock and run clockwise, so subtracting 90 puts bearing 0
			// at north; the negative sweep runs back from the end bearing to the start.
			canvas.drawArc(rect, (float) data.getSectorEnd() - 90, (float) -dAngle, true, sectorColor);
		}
		// Each letter sits beside its tick, halfway between the view edge and the radius3 ring,
		// measured with the bounds taken in onSizeChanged.
		float textWidth = boundsN.width();
		float textSize = boundsN.height();
		float start = 0;
		float end = centerY - radius3;
		canvas.drawLine(centerX, start, centerX, end, WHITE);
		canvas.drawText("N", centerX + 0.5f * textWidth, (end / 2.0f) + textSize / 2.0f, TEXTPAINT);
		textWidth = boundsS.width();
		textSize = boundsS.height();
		start = centerY + radius3;
		end = centerY + radius1;
		canvas.drawLine(centerX, start, centerX, end, WHITE);
		canvas.drawText("S", centerX + 0.5f * textWidth, start + ((end - start) / 2) + textSize / 2.0f, TEXTPAINT);
		textWidth = boundsW.width();
		textSize = boundsW.height();
		start = 0;
		end = centerX - radius3;
		canvas.drawLine(start, centerY, end, centerY, WHITE);
		canvas.drawText("W", (end / 2.0f) - textWidth / 2.0f, centerY - 0.25f * textSize, TEXTPAINT);
		textWidth = boundsO.width();
		textSize = boundsO.height();
		start = centerX + radius3;
		end = centerX + radius1;
		canvas.drawLine(start, centerY, end, centerY, WHITE);
		canvas.drawText("O", start + ((end - start) / 2) - (textWidth / 2.0f), centerY - 0.25f * textSize, TEXTPAINT);
		canvas.restore();

		Location centerLoc;
		Location anchorLoc = data.GetAnchorLocation();
		if (anchorLoc != null) {
			centerLoc = anchorLoc;
		} else {
			centerLoc = data.GetNewestBoatLocation();
		}
		// Track grey starts at 255 minus the number of fixes, no lower than 50, and rises by one
		// per fix up to 255, so the earliest segments are darkest. With 100 fixes the values run
		// 155 to 254.
		int argb = 255 - data.boatLocList.size();
		if (argb < 50) {
			argb = 50;
		}
		// A -1 start means the first fix only sets the start point and draws no segment.
		int lastx = -1, lasty = -1;
		for (Location boatLoc : data.boatLocList) {
			float boatAng = (float) Math.toRadians(centerLoc.bearingTo(boatLoc));
			float boatDist = centerLoc.distanceTo(boatLoc) * pixPerm;
			GPSDot.setARGB(80, argb, argb, argb);
			if (argb != 255) {
				argb++;
			}
			int x = getXC(boatAng, boatDist);
			int y = getYC(boatAng, boatDist);
			if (lastx >= 0) {
				canvas.drawLine(lastx, lasty, x, y, GPSDot);
			}
			lastx = x;
			lasty = y;
			// Identity comparison picks out the newest fix object, so the ship's GPS point is
			// refreshed every frame.
			if (boatLoc == data.GetNewestBoatLocation()) {
				ship.SetXYFromGps(x, y);
			}
		}

		if (!data.IsAnchorUp()) {
			// Goes to GetX/GetY, so while the ship is dragged the chain follows the finger.
			canvas.drawLine(centerX, centerY, ship.GetX(), ship.GetY(), CHAIN);
		}

		for (Touchable t : touchables) {
			t.onDraw(canvas);
		}
		// A locked anchor shows anchorDownBitmap; an anchor that is only down shows
		// anchorUpBitmap.
		if (data.IsAnchorLock()) {
			canvas.drawBitmap(anchorDownBitmap, centerX - (anchorDownBitmap.getWidth() / 2), centerY, null);
		} else if (data.IsAnchorDown()) {
			canvas.drawBitmap(anchorUpBitmap, centerX - (anchorUpBitmap.getWidth() / 2), centerY, null);
		}
	}

	/**
	 * Always square at the shorter side; onSizeChanged relies on this for centerX and centerY.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int meas = Math.min(width, height);
		setMeasuredDimension(meas, meas);
	}

	/**
	 * Selection lasts across events, so a drag keeps going after the finger leaves the element's
	 * hit area.
	 */
	abstract static class Touchable {
		private boolean selected = false;

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean isSelected() {
			return selected;
		}

		public abstract void onDraw(Canvas canvas);

		public abstract boolean onTouchEvent(MotionEvent event);

		public abstract void onSizeChanged(int w, int h);
	}

	/**
	 * Bearing is clockwise from north plus the view turn; x grows with sin and y shrinks with cos
	 * because screen y points down. Bearing π/2, angle 0, rad 100 gives (centerX + 100, centerY).
	 */
	private int getXC(double angle, double rad) {
		return centerX + (int) (Math.sin(this.angle + angle) * rad);
	}

	private int getYC(double angle, double rad) {
		return centerY - (int) (Math.cos(this.angle + angle) * rad);
	}

	private double getAngleToCenter(int x, int y) {
		// The y difference is flipped so that up counts as positive, matching the getYC
		// convention. Less the view's turn, it is a bearing from north, brought into [0, 2π).
		double bearing = IntVector2D.GetAngle(x - centerX, centerY - y) - angle;
		// Adding 2π before the second modulo makes negative results positive: -0.5 becomes 5.78.
		return (bearing % pi2 + pi2) % pi2;
	}

	class CircleButton extends Touchable {
		/**
		 * Limit bearing in radians from north, separate from the view's angle; both limits start
		 * at π, due south.
		 */
		private double angle = 0;
		private int x = 0, y = 0;
		Bitmap circle = null;
		private int radius = 25;

		CircleButton(double angle) {
			this.angle = angle;
		}

		double GetAngle() {
			return angle;
		}

		public void onDraw(Canvas canvas) {
			// x and y are the bitmap's top-left corner; they are updated even when nothing is
			// drawn and are what InRange tests against.
			double rad = m_innerChainRad - radius / 2;
			x = getXC(angle, rad) - circle.getWidth() / 2;
			y = getYC(angle, rad) - circle.getHeight() / 2;
			if (data.IsAnchorLock()) {
				canvas.drawBitmap(circle, x, y, null);
			}
		}

		/**
		 * radius doubles as the button image width: radius1 / 8.
		 */
		public void onSizeChanged(int w, int h) {
			radius = radius1 / 8;
			RecycleImage(circle);
			circle = LoadBitmapScaled(R.drawable.knopf, radius1 / 8);
		}

		protected void finalize() throws Throwable {
			RecycleImage(circle);
			circle = null;
		}

		/**
		 * Square of two radii each way around the stored top-left point; radius 30 gives 60 px.
		 */
		private boolean InRange(int x, int y) {
			int rad = radius * 2;
			return this.x - rad < x && this.x + rad > x && this.y - rad < y && this.y + rad > y;
		}

		public boolean onTouchEvent(MotionEvent event) {
			// Once selected, every later event reaches this button wherever it lands, until
			// ACTION_UP clears it. Any other action returns false.
			if (data.IsAnchorLock() && (isSelected() || InRange((int) event.getX(), (int) event.getY()))) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						setSelected(true);
						angle = getAngleToCenter((int) event.getX(), (int) event.getY());
						return true;
					}
					case MotionEvent.ACTION_MOVE: {
						angle = getAngleToCenter((int) event.getX(), (int) event.getY());
						return true;
					}
					case MotionEvent.ACTION_UP: {
						angle = getAngleToCenter((int) event.getX(), (int) event.getY());
						setSelected(false);
						return true;
					}
				}
			}
			return false;
		}

	}

	class ShipButton extends Touchable {
		private int xgps = 0, ygps = 0;
		private int xtouch = 0, ytouch = 0;
		/**
		 * Metres per degree of latitude, and of longitude at the equator, measured once with
		 * Location.distanceTo.
		 */
		float mPerDegLat = 1.0f, mPerDegLon = 1.0f;

		public ShipButton() {
			Location t = new Location("test"), t2 = new Location("test");
			t.setLatitude(10.0);
			t2.setLatitude(11.0);
			mPerDegLat = t.distanceTo(t2);
			t.setLatitude(0.0);
			t2.setLatitude(0.0);
			t.setLongitude(10.0);
			t2.setLongitude(11.0);
			mPerDegLon = t.distanceTo(t2);
		}

		public void SetXYFromGps(int x, int y) {
			xgps = x;
			ygps = y;
		}

		public int GetX() {
			return isSelected() ? xtouch : xgps;
		}

		public int GetY() {
			return isSelected() ? ytouch : ygps;
		}

		public void onDraw(Canvas canvas) {
			// Needs more than two fixes. With the anchor down the boat points from the newest fix
			// toward the anchor, otherwise along the last two fixes; it is rotated about its own
			// centre and then moved so that centre lands on GetX/GetY.
			if (data.boatLocList.size() > 2) {
				float angle;
				if (!data.IsAnchorUp()) {
					angle = data.GetNewestBoatLocation().bearingTo(data.GetAnchorLocation());
				} else {
					angle = data.boatLocList.get(data.boatLocList.size() - 2).bearingTo(data.GetNewestBoatLocation());
				}
				boatRotateMatrix.reset();
				boatRotateMatrix.setRotate(angle + (float) Math.toDegrees(AnchorView.this.angle), boatBitmap.getWidth() / 2, boatBitmap.getHeight() / 2);
				boatRotateMatrix.postTranslate(GetX() - boatBitmap.getWidth() / 2, GetY() - boatBitmap.getHeight() / 2);
				canvas.drawBitmap(boatBitmap, boatRotateMatrix, null);
			}
		}

		public void onSizeChanged(int w, int h) {
		}

		/**
		 * The hit box is built around the GPS point, not the touch point.
		 */
		private int GetLeft() {
			return xgps - (boatBitmap.getWidth() / 2);
		}

		private int GetRight() {
			return xgps + (boatBitmap.getWidth() / 2);
		}

		private int GetTop() {
			return ygps - (boatBitmap.getHeight() / 2);
		}

		private int GetBottom() {
			return ygps + (boatBitmap.getHeight() / 2);
		}

		private boolean InRange(int x, int y) {
			return x >= GetLeft() && x <= GetRight() && y >= GetTop() && y <= GetBottom();
		}

		public boolean onTouchEvent(MotionEvent event) {
			if (data.IsAnchorLock() && (isSelected() || InRange((int) event.getX(), (int) event.getY()))) {
				xtouch = (int) event.getX();
				ytouch = (int) event.getY();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						setSelected(true);
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						// Example: finger 30 px right of the ship at 6 px/m gives -30 / 6 = -5 m
						// east, so the anchor moves 5 m west.
						float pxm = GetPixPerMeter();
						// The anchor moves opposite to the drag, so the boat's position relative
						// to the anchor follows the finger.
						// The screen offset (right, up) is turned back by the view's turn into (east,
						// north).
						DoubleVector2D move = new DoubleVector2D((xgps - xtouch) / pxm, (ytouch - ygps) / pxm);
						move.Rotate(-AnchorView.this.angle);
						// Under data's lock, so no frame draws a half-moved anchor.
						synchronized (data) {
							MoveLocation(data.GetAnchorLocation(), (float) move.y, (float) move.x);
						}
						break;
					}
					case MotionEvent.ACTION_UP: {
						setSelected(false);
						break;
					}
					default:
						return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * A degree of longitude shrinks with cos(latitude): at 60° it is half as long, so 1 m east
		 * takes twice as many degrees.
		 */
		private void MoveLocation(Location l, float moveN, float moveE) {
			double lat = l.getLatitude() + (moveN / mPerDegLat);
			double lon = l.getLongitude() + moveE / (mPerDegLon * Math.cos(Math.toRadians(l.getLatitude())));
			l.setLatitude(lat);
			l.setLongitude(lon);
		}
	}

	public boolean isElementSelected() {
		for (Touchable t : touchables) {
			if (t.isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first element that consumes the event wins. The span runs clockwise from the left to the
	 * right limit; left 350°, right 10° gives -340° + 360° = 20°. The limits are sent to SetSector
	 * in degrees.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		for (Touchable t : touchables) {
			if (t.onTouchEvent(event)) {
				double dAngle = rightLimit.GetAngle() - leftLimit.GetAngle();
				if (dAngle < 0) {
					dAngle += pi2;
				}
				if (dAngle > pi19_10pi) {
					data.SetSector(Math.toDegrees(leftLimit.GetAngle()), Math.toDegrees(leftLimit.GetAngle()));
				} else {
					data.SetSector(Math.toDegrees(leftLimit.GetAngle()), Math.toDegrees(rightLimit.GetAngle()));
				}
				redraw();
				return true;
			}
		}
		return false;
	}
}
