package com.briridor.dash.mpd;

/** Wrapper class to aid parsing of dash file timeline segments. */
class TimelineEntry {
	long startTime;
	long duration;

	public TimelineEntry(long startTime, long duration) {
		this.startTime = startTime;
		this.duration = duration;
	}
}
