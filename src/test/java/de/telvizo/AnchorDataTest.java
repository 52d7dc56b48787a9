/*
 * Tests the anchor model without any screen, using fixes placed as metre offsets from one point,
 * to show when the boat counts as outside the allowed distance or bearing sector.
 */
package de.telvizo;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnchorDataTest {
	/** A fix the given metres north and east of 54° N 10° E. */
	static Location At(double north, double east, float accuracy) {
		Location l = new Location("gps");
		// One degree of latitude is taken as 111 km; a degree of longitude shrinks with the cosine
		// of the latitude.
		l.setLatitude(54.0 + north / 111000.0);
		l.setLongitude(10.0 + east / (111000.0 * Math.cos(Math.toRadians(54.0))));
		l.setAccuracy(accuracy);
		return l;
	}

	private static AnchorData Locked(double chain) {
		AnchorData data = new AnchorData();
		data.SetAnchorDown(At(0, 0, 0));
		data.setAnchorLock(true);
		data.SetChainLength(chain);
		return data;
	}

	@Test
	public void DistanceCountsOnlyBeyondAccuracy() {
		AnchorData data = Locked(50);
		// With a 50 m chain, a fix 60 m away at accuracy 15 still counts as inside (60 - 15 = 45),
		// while accuracy 5 puts it outside (55).
		data.AddBoatPos(At(60, 0, 15));
		assertTrue(data.IsAnchorLock());
		assertFalse(data.boatIsOutOfArea());
		data.AddBoatPos(At(60, 0, 5));
		assertTrue(data.boatIsOutOfArea());
		data.setAnchorLock(false);
		assertFalse(data.boatIsOutOfArea());
	}

	@Test
	public void SectorWrapsOverNorth() {
		AnchorData data = Locked(50);
		data.SetSector(300, 60);
		// The sector from 300 to 60 runs across north, so a boat at a bearing of about 8° is
		// inside it and one due east is not.
		data.AddBoatPos(At(20, 3, 0));
		assertFalse(data.boatIsOutOfArea());
		data.AddBoatPos(At(0, 20, 0));
		assertTrue(data.boatIsOutOfArea());
		data.SetSector(60, 120);
		assertFalse(data.boatIsOutOfArea());
		data.AddBoatPos(At(0, 60, 0));
		assertTrue(data.boatIsOutOfArea());
	}

	@Test
	public void SectorBetweenSouthAndWest() {
		AnchorData data = Locked(50);
		data.SetSector(180, 225);
		// About 199° lies inside 180 to 225; the next fix, at about 251°, lies outside.
		data.AddBoatPos(At(-20, -7, 0));
		assertFalse(data.boatIsOutOfArea());
		data.AddBoatPos(At(-7, -20, 0));
		assertTrue(data.boatIsOutOfArea());
	}

	@Test
	public void KeepsNewestFiveHundredFixes() {
		AnchorData data = new AnchorData();
		// Fix 0 is pushed out when the 501st arrives, so the oldest one left is fix 1.
		for (int i = 0; i < 501; i++) data.AddBoatPos(At(i, 0, 0));
		assertEquals(500, data.boatLocList.size());
		assertEquals(At(1, 0, 0).getLatitude(), data.GetOldestBoatLocation().getLatitude(), 1e-12);
		assertEquals(At(500, 0, 0).getLatitude(), data.GetNewestBoatLocation().getLatitude(), 1e-12);
	}
}
