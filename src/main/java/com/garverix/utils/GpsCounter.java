/*
 * Holds a lost count and a fix count, both starting at zero; GpsControl creates one in
 * startMonitor and drops it in close.
 */
package com.garverix.utils;

public final class GpsCounter {
	private int lostCount;
	private int fixCount;
	private GpsControl gpsControl;
	
	public GpsCounter(GpsControl pGpsControl) {
		super();
		gpsControl = pGpsControl;
		
		lostCount = 0;
		fixCount = 0;
	}

	public final int getLostCount() {
		return lostCount;
	}

	public final void setLostCount(int lostCount) {
		this.lostCount = lostCount;
	}

	public final int getFixCount() {
		return fixCount;
	}

	public final void setFixCount(int fixCount) {
		this.fixCount = fixCount;
	}
}
