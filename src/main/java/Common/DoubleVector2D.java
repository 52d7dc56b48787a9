/*
 * Mutable 2D vector of doubles with length, distance, heading and rotation helpers; headings are
 * measured from the +y axis toward +x.
 */
package Common;

public class DoubleVector2D {
	public double x = 0;
	public double y = 0;
	
	public DoubleVector2D(double inx, double iny) { x = inx; y = iny; }
	
	public static double CalcLen(double x, double y) { return Math.sqrt(x * x + y * y); }
	public double GetLen() { return CalcLen(x, y); }

	public static double CalcDist(double x1, double y1, double x2, double y2) {
		double x = x1 - x2;
		double y = y1 - y2;
		return CalcLen(x, y);
	}
	
	public double DistanceTo(double x, double y) { return CalcDist(this.x, this.y, x, y); }
	public double DistanceTo(IntVector2D v) { return CalcDist(x, y, v.x, v.y); }
	
	public void Add(IntVector2D vector) { x += vector.x; y += vector.y; }
	/**
	 * Lengthens the vector along its own heading: (3, 4) with len 5 has sin 0.6 and cos 0.8,
	 * giving (6, 8).
	 */
	public void Add(double len) {
		double angle = GetAngle();
		x += Math.sin(angle) * len;
		y += Math.cos(angle) * len;
	}
	
	/**
	 * (1, -1) gives π - asin(1/√2) = 3π/4; results lie in [-π/2, 3π/2), and a zero vector gives
	 * NaN.
	 */
	public static double GetAngle(double x, double y) {
		double angle = Math.asin(x / CalcLen(x, y));
		if (y < 0)
			angle = Math.PI - angle;
		return angle;
	}
	public double GetAngle() { return GetAngle(x, y); }
	
	/**
	 * Turns the vector clockwise, adding angle to GetAngle: (0, 1) turned by π/2 becomes (1, 0).
	 */
	public void Rotate(double angle) {
		double ca = Math.cos(angle);
		double sa = Math.sin(angle);

		double nx = x * ca + y * sa;
		double ny = -sa * x + y * ca;
		
		x = nx;
		y = ny;
	}
}
