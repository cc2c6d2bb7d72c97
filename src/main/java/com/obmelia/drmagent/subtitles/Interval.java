/*
 * Holds a closed time range whose start and end can be reset in place through set. Containment
 * checks include both bounds, while before and after are strict. Intervals sort by descending end.
 */
package com.obmelia.drmagent.subtitles;

public class Interval implements Comparable<Interval> {

	/**
	 * Both bounds are Long.MIN_VALUE, so contains(long) is true only for Long.MIN_VALUE itself.
	 */
	public final static Interval NO_INTERVAL = new Interval(Long.MIN_VALUE, Long.MIN_VALUE);
	private long end;

	private long start;

	public Interval(long pStart, long pEnd) {
		set(pStart, pEnd);
	}

	public void set(long pStart, long pEnd) {
		this.start = pStart;
		this.end = pEnd;
	}

	/**
	 * Both bounds count: for 1000..2000, contains(2000) is true and contains(2001) is false.
	 */
	public boolean contains(long pTime) {
		return (start <= pTime && pTime <= end);
	}

	public boolean contains(Interval pInterval) {
		return start <= pInterval.start && pInterval.end <= end;
	}

	/**
	 * Strict: an interval starting at 1000 gives before(1500) true and before(1000) false.
	 */
	public boolean before(long pTime) {
		return start < pTime;
	}

	public boolean after(long pTime) {
		return end > pTime;
	}

	/*
	 * Orders by descending end.
	 */
	@Override
	public int compareTo(Interval pAnotherInterval) {
		// Example: ends 5000 and 3000 compare 3000 with 5000, a negative result, so the interval
		// ending at 5000 sorts first.
		return Long.compare(pAnotherInterval.end, end);
	}

	public long getEnd() {
		return end;
	}

	public long getStart() {
		return start;
	}

	/**
	 * Compares both bounds, while compareTo looks only at end, so compareTo can return 0 for
	 * unequal intervals.
	 */
	@Override
	public boolean equals(Object pSomething) {
		if (this == pSomething) return true;
		if (!(pSomething instanceof Interval)) return false;

		Interval lInterval = (Interval)pSomething;

		if (end != lInterval.end) return false;
		if (start == lInterval.start) return true;
		return false;
	}

	@Override
	public int hashCode() {
		int result = (int)(start ^ (start >>> 32));
		result = 31 * result + (int)(end ^ (end >>> 32));
		return result;
	}

	@Override
	public String toString() {
		// super.toString() appends the class name and identity hash.
		return "Interval{" + "end=" + end + ", start=" + start + "} " + super.toString();
	}
}
