/*
 * Checks the 2D vector classes: angles are bearings measured clockwise from the positive y axis,
 * and integer vectors truncate.
 */
package Common;

import static org.junit.Assert.*;

import org.junit.Test;

public class VectorTest {
	@Test
	public void DoubleVectorLengthDistanceAngleAddRotate() {
		DoubleVector2D v = new DoubleVector2D(3, 4);
		assertEquals(5, v.GetLen(), 1e-9);
		assertEquals(5, v.DistanceTo(new IntVector2D(6, 8)), 1e-9);
		assertEquals(Math.PI / 2, DoubleVector2D.GetAngle(1, 0), 1e-9);
		assertEquals(Math.PI, DoubleVector2D.GetAngle(0, -1), 1e-6);
		// Add with a number lengthens the vector along its direction: length 5 becomes 10, so
		// (3,4) turns into (6,8); adding (-6,-7) then gives (0,1), which a quarter turn takes to
		// (1,0).
		v.Add(5);
		assertEquals(6, v.x, 1e-9);
		assertEquals(8, v.y, 1e-9);
		v.Add(new IntVector2D(-6, -7));
		v.Rotate(Math.PI / 2);
		assertEquals(1, v.x, 1e-9);
		assertEquals(0, v.y, 1e-9);
	}

	@Test
	public void IntVectorTruncatesAndMeasuresAngle() {
		IntVector2D v = new IntVector2D(2, -2);
		// 2 + 1.7 and -2 - 0.5 both end up truncated toward zero, giving (3, -2).
		v.Add(new DoubleVector2D(1.7, -0.5));
		assertEquals(3, v.x);
		assertEquals(-2, v.y);
		assertEquals(5, IntVector2D.CalcDist(0, 0, 3, 4), 1e-9);
		assertEquals(Math.PI * 3 / 4, new IntVector2D(1, -1).GetAngle(), 1e-9);
		assertEquals(-Math.PI / 2, IntVector2D.GetAngle(-1, 0), 1e-9);
	}
}
