/*
 * Integer counterpart of DoubleVector2D with the same length, distance and heading rules; lengths
 * and angles come back as doubles.
 */
package Common;

public class IntVector2D {
	public int x = 0;
	public int y = 0;
	
	public IntVector2D(int inx, int iny) { x = inx; y = iny; } 
	
	public static double CalcLen(int x, int y) { return Math.sqrt(x * x + y * y); }
	public double GetLen() { return CalcLen(x, y); }
	
	public static double CalcDist(int x1, int y1, int x2, int y2) {
		int x = x1 - x2;
		int y = y1 - y2;
		return CalcLen(x, y);
	}
	
	public double DistanceTo(int x, int y) { return CalcDist(this.x, this.y, x, y); }
	public double DistanceTo(IntVector2D v) { return CalcDist(x, y, v.x, v.y); }
	
	public void Add(IntVector2D vector) { x += vector.x; y += vector.y; }
	
	/**
	 * Each sum is truncated toward zero, so x = 2 plus -0.5 gives 1.
	 */
	public void Add(DoubleVector2D vector) {
		x = (int)(x + vector.x);
		y = (int)(y + vector.y);
	}
	
	public static double GetAngle(int x, int y) {
		// x is divided by a double length, so this is not an integer division.
		double angle = Math.asin(x / CalcLen(x, y));
	if (y < 0)
		angle = Math.PI - angle;
		return angle;
	}
	
	public double GetAngle() { return GetAngle(x, y); }
	
}
