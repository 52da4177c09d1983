/*
 * Holds one date and time in an EcDate and passes comparison, equality, hashing, truth, arithmetic
 * and formatting to it. The array constructor also records the element's slot, and getNewInstance
 * uses it to build array elements. Values come from another date variable, a number, an integer or
 * float variable, or record text parsed in the internal time format.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.ec.EcDate;

/**
 * Date and time variable at full precision: like DomainDate, it delegates to one EcDate, but its
 * value keeps the seconds and milliseconds (the fraction of a minute) that DomainDate drops.
 * Its text form is the internal time format of EcDate.
 */
public final class DomainExtDate extends DomainVariable {
	private EcDate GDate;
	public EcDate getGDate() {
		return GDate;
	}
	public DomainExtDate() {
		super();
		GDate = new EcDate();
	}
	public DomainExtDate(final DomainExtDate date) {
		super();
		GDate = new EcDate(date.getGDate());
	}
	public DomainExtDate(final EcDate date) {
		super();
		GDate = new EcDate(date);
	}
	public DomainExtDate(final DomainExtDate[] array, final int index) {
		super();
		GDate = new EcDate();
		DVArray = array;
		DVIndex = index;
	}
	public DomainExtDate(final int aYear, final int aMonth, final int aDay, final int aHour, final int aMinute, final int aSecond, final int aMillisecond) {
		super();
		GDate = new EcDate(aYear, aMonth, aDay, aHour, aMinute, aSecond, aMillisecond);
	}
	public static DomainExtDate today() {
		return new DomainExtDate(EcDate.today());
	}
	public static DomainExtDate now() {
		return new DomainExtDate(EcDate.now());
	}
	public int gdate(final int flag) {
		return GDate.gdate(flag);
	}
	public int between(final DomainExtDate date2, final int flag) {
		return GDate.between(date2.getGDate(), flag);
	}
	public DomainExtDate add(final int value, final int flag) {
		return new DomainExtDate(GDate.add(value, flag));
	}
	public String toString() {
		return GDate.toString(EcDate.INTERNAL_TIME_OUT);
	}
	public String toString(final String format) {
		return GDate.toString(format);
	}
	public int hashCode() {
		return GDate.hashCode();
	}
	public boolean equals(final Object obj) {
		return (obj instanceof DomainExtDate) && GDate.equals(((DomainExtDate) obj).getGDate());
	}
	public int compareTo(final DomainExtDate anotherDate) {
		return GDate.compareTo(anotherDate.getGDate());
	}
	/**
	 * Any argument that is not a DomainExtDate fails the cast with ClassCastException.
	 */
	public int compareTo(final Object o) {
		return compareTo((DomainExtDate) o);
	}
	public DomainVariable copy() {
		return new DomainExtDate(this);
	}
	public void reset() {
		GDate.reset();
	}
	public boolean isTrue() {
		return GDate.isTrue();
	}
	public double getValue() {
		return GDate.getValue();
	}
	public DomainExtDate setValue(final DomainExtDate date) {
		GDate.setValue(date.getGDate());
		return this;
	}
	public DomainExtDate setValue(final double date) {
		GDate.setValue(date);
		return this;
	}
	public DomainExtDate setValue(final EcDate date) {
		GDate.setValue(date);
		return this;
	}
	/**
	 * The checks are tried in order, and a DomainDate is read through its EcDate. Any other
	 * variable type returns null and leaves the date unchanged.
	 */
	public DomainVariable setValue(final DomainVariable v) {
		if (v instanceof DomainExtDate) {
			return setValue((DomainExtDate) v);
		}
		if (v instanceof DomainDate) {
			return setValue(((DomainDate) v).getGDate());
		}
		if (v instanceof DomainInteger) {
			return setValue(((DomainInteger) v).getValue());
		}
		if (v instanceof DomainFloat) {
			return setValue(((DomainFloat) v).getValue());
		}
		return null;
	}
	/**
	 * Sets LastError 4 for null or empty text and 3 for text that does not parse, resetting the
	 * date in both cases.
	 */
	public DomainVariable setValue(final DomainEnvironment _env, final String s) {
		// LastError is cleared first, so a text that parses leaves no error behind.
		_env.LastError.reset();
		if (s == null || s.length() <= 0) {
			_env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
			reset();
		} else if (!EcDate.parseDate(EcDate.INTERNAL_TIME_IN, s.toCharArray(), GDate, null)) {
			_env.LastError.setValue(DomainEnvironment.ERROR_DATECONV);
			reset();
		}
		return this;
	}
	public DomainVariable setValue(final DomainEnvironment _env, final DomainString s) {
		// A null DomainString becomes a null String, so it takes the empty-text path and sets
		// LastError 4.
		return setValue(_env, s == null ? null : s.toString());
	}
	public DomainVariable getNewInstance(final DomainVariable[] a, final int i) {
		return new DomainExtDate((DomainExtDate[]) a, i);
	}
}
