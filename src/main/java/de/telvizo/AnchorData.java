/*
 * Shared anchor-watch state: the anchor position, a history of boat fixes, chain length, an
 * optional bearing sector and a lock flag. A null anchor means up; otherwise the lock flag
 * separates down from locked, and only the locked state lets boatIsOutOfArea return true. Setters
 * are synchronized on the instance, and callers that read several fields together lock the same
 * object.
 */
package de.telvizo;

import android.location.Location;

import java.util.LinkedList;

public class AnchorData {
	private Location anchorLoc = null;
	public LinkedList<Location> boatLocList = new LinkedList<Location>();
	private double chainLength = 0;
	private double sectorStart = 0;
	private double sectorEnd = 0;
	private boolean anchorLock = false;
	private boolean m_hasGps = false;


	/**
	 * The second argument is stored as the sector end, an angle in degrees; equal start and end
	 * switch the sector test off.
	 */
	synchronized public void SetSector(double start, double len) {
		sectorStart = start;
		sectorEnd = len;
	}

	synchronized public void SetChainLength(double len) {
		chainLength = len;
	}


	public double getSectorStart() {
		return sectorStart;
	}


	public double getSectorEnd() {
		return sectorEnd;
	}


	public double GetChainLength() {
		return chainLength;
	}


	Location GetAnchorLocation() {
		return anchorLoc;
	}


	public Location GetOldestBoatLocation() {
		return boatLocList.size() > 0 ? boatLocList.getFirst() : null;
	}


	public Location GetNewestBoatLocation() {
		return boatLocList.size() > 0 ? boatLocList.getLast() : null; 
	}


	synchronized public void SetAnchorDown(Location l) {
		// Stores a copy of the fix and clears the lock, which puts the data in the down state.
		anchorLoc = new Location(l);
		anchorLock = false;
	}


	synchronized public void SetAnchorUp() {
		anchorLoc = null;
		anchorLock = false;
	}


	synchronized public void setAnchorLock(boolean lock) {
		anchorLock = lock;
	}


	/**
	 * Newest fixes go to the end; past 500 entries the oldest one is dropped.
	 */
	synchronized public void AddBoatPos(Location l) {
		boatLocList.add(l);
		// Prüfen ob älteren Wert löschen
		if (boatLocList.size() > 500) {
			boatLocList.removeFirst();
		}
	}


	// Prüft ob Boot die erlaubte Distanz verlassen hat.
	// Dabei wird die Genuigkeit mit beachtet
	public boolean boatIsOutOfArea() {
		// Out of area when the distance less the boat's accuracy exceeds the chain: 40 m away with
		// 8 m accuracy against a 30 m chain gives 32 > 30.
		boolean ret = false;
		if ((anchorLoc != null) && (anchorLock)) {
			Location boat = GetNewestBoatLocation();
			ret = (anchorLoc.distanceTo(boat) - boat.getAccuracy()) > chainLength;
			if (sectorStart != sectorEnd) {
				// bearingTo gives (-180, 180]; it is brought into [0, 360), the range of the
				// limits that AnchorView stores.
				float angle = (anchorLoc.bearingTo(boat) + 360) % 360;
				boolean ok = false;
				// When start exceeds end the sector wraps through north: start 300, end 60 accepts
				// 10 through the second test.
				if (sectorStart < sectorEnd)
					ok = ((angle >= sectorStart) && (angle <= sectorEnd));
				else
					ok = ((angle >= sectorStart) || (angle <= sectorEnd));
				// The boat counts as inside only when it is both within the radius and in the
				// sector.
				ret = !ret && ok ? false : true;
			}
		}
		return ret;
	}


	public boolean IsAnchorUp() {
		return anchorLoc == null;
	}


	public boolean IsAnchorDown() {
		return (anchorLoc != null) && (anchorLock == false);
	}


	public boolean IsAnchorLock() {
		return (anchorLoc != null) && (anchorLock == true);
	}


	public float GetBoatAngleToAnchor() {
		Location boat = GetNewestBoatLocation();
		// Bearing from anchor to boat in degrees, or 0 when either position is missing.
		return anchorLoc != null && boat != null ? anchorLoc.bearingTo(boat) : 0;
	}


	public void SetHasGps(boolean hasGps) {
		m_hasGps = hasGps;
	}

	public boolean HasGps() {
		return m_hasGps;
	}

}
