/*
 * Wraps one mutable EcDate, held in GDate, as a DomainVariable. Constructors build a fresh EcDate
 * from numbers, other dates or text, while the setValue overloads overwrite the existing one in
 * place. Arithmetic, differences, comparison and formatting all delegate to that EcDate. Text goes
 * through setValue with a DomainEnvironment, which parses via parseDate, reports the outcome in
 * the environment's LastError and resets the date on failure.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.ec.EcDate;

public final class DomainDate extends DomainVariable {
	/**
	 * Every constructor assigns a new EcDate here; setGDate replaces it with the argument as
	 * given.
	 */
	private EcDate GDate;
	public EcDate getGDate() {
		return GDate;
    }
    public void setGDate(EcDate gdate) {
    	this.GDate = gdate;
    }
    public DomainDate() {
		super();
		GDate = new EcDate();
	}
	public DomainDate(final long date) {
		super();
		GDate = new EcDate(date);
	}
	public DomainDate(final DomainDate date) {
		super();
		GDate = new EcDate(date.getGDate());
	}
	public DomainDate(final double date) {
		super();
		GDate = new EcDate(date);
	}
	/**
	 * The extended date's value is narrowed with a (long) cast, so any fractional part is dropped
	 * before EcDate sees it.
	 */
	public DomainDate(final DomainExtDate date) {
		super();
		GDate = new EcDate((long)date.getValue());
	}
	public DomainDate(final EcDate date) {
		super();
		GDate = new EcDate(date);
	}
	public DomainDate(final DomainEnvironment _env, final String text) {
		super();
		GDate = new EcDate();
		setValue(_env, text);
	}
	/**
	 * Used by getNewInstance: the date starts from a default EcDate and the array and index are
	 * only stored in the inherited DVArray and DVIndex fields.
	 */
	public DomainDate(final DomainDate[] array, final int index) {
		super();
		GDate = new EcDate();
		DVArray = array;
		DVIndex = index;
	}
	public DomainDate(final int aYear, final int aMonth, final int aDay, final int aHour, final int aMinute) {
		super();
		GDate = new EcDate(aYear, aMonth, aDay, aHour,aMinute, 0, 0);
	}
	public DomainDate(final int aYear, final int aMonth, final int aDay, final int aHour, final int aMinute, final int aSecond, final int aMillisecond) {
		super();
		GDate = new EcDate(aYear, aMonth, aDay, aHour,aMinute, aSecond, aMillisecond);
	}
	public static DomainDate today() {
		return new DomainDate(EcDate.today());
	}
	public static DomainDate now() {
		return new DomainDate(EcDate.now());
	}
	public static DomainDate jdate(final int year, final int month, final int day, final int hour, final int minute) {
		return new DomainDate(year, month, day, hour, minute, 0, 0);
	}
	public static DomainDate jdate(final int year, final int month, final int day, final int hour, final int minute, final int second, final int millisecond) {
		return new DomainDate(year, month, day, hour, minute, second, millisecond);
	}
	public static int gdate(final int date, final int flag) {
		return EcDate.gdate(date, flag);
	}
	public static int gdate(final double date, final int flag) {
		return EcDate.gdate(date, flag);
	}
	public int gdate(final int flag) {
		return GDate.gdate(flag);
	}
	/**
	 * The int arguments widen to long and so use the long constructor, each taken as a raw stored
	 * value.
	 */
	public static int between(final int date1, final int date2, final int flag) {
		return new DomainDate(date1).between(new DomainDate(date2), flag);
	}
	public static int between(final double date1, final double date2, final int flag) {
		return new DomainDate(date1).between(new DomainDate(date2), flag);
	}
	public int between(final DomainDate date2, final int flag) {
		return GDate.between(date2.getGDate(), flag);
	}
	public int between(final DomainDate date2, final DomainInteger flag) {
		return between(date2, flag.value);
	}
	/**
	 * The sum is written into a copy from copy(), so callers get a separate DomainDate rather than
	 * this one.
	 */
	public DomainDate add(final int value, final int flag) {
		DomainDate date = (DomainDate)copy();
		date.setValue(GDate.add(value, flag));
		return date;
	}
	public DomainDate add(final int value, final DomainInteger flag) {
		return add(value, flag.value);
	}
	public DomainDate add(final DomainInteger value, final int flag) {
		return add(value.value, flag);
	}
	/**
	 * The default text form uses %Y%m%d; the other overloads pass the caller's format through
	 * unchanged.
	 */
	public String toString(){
		return GDate.toString("%Y%m%d"); //$NON-NLS-1$
	}
	public String toString(final String format){
		return GDate.toString(format);
	}
	public String toString(final DomainString format){
		return GDate.toString(format.toString());	
	}
	public int hashCode(){
		// Hash is the stored value cast to int: the fraction is dropped and values beyond the int
		// range stay at its bounds, but equal dates still hash alike.
		return (int)GDate.getValue();	
	}
	/**
	 * Only another DomainDate can be equal, judged by the wrapped EcDates; a DomainExtDate or
	 * number holding the same value never is.
	 */
	public boolean equals(final Object obj){
		if (obj instanceof DomainDate) {
			return GDate.equals(((DomainDate)obj).getGDate());
		}
		return false;
	}
	public int compareTo(final DomainDate anotherDate) {
		return GDate.compareTo(anotherDate.getGDate());
	}
	/**
	 * Casts without checking, so any non-DomainDate argument throws ClassCastException.
	 */
	public int compareTo(final Object o) {
		return compareTo((DomainDate)o);
	}
	public DomainVariable copy() {
		return new DomainDate(this);
	}
	public void reset() {
		GDate.reset();
	}
	public DomainDate setValue(final DomainDate date) {
		GDate.setValue(date.getGDate());
		return this;
	}
	public DomainDate setValue(final long date) {
		GDate.setValue(date);
		return this;
	}
	public DomainDate setValue(final DomainExtDate date) {
		GDate.setValue((long)date.getValue());
		return this;
	}
	public DomainDate setValue(final double date) {
		GDate.setValue(date);
		return this;
	}
	public DomainDate setValue(final EcDate date) {
		GDate.setValue(date);
		return this;
	}
	/**
	 * Checks DomainDate, DomainExtDate, DomainInteger, then DomainFloat; any other type, null
	 * included, returns null and leaves the date as it was.
	 */
	public DomainVariable setValue(final DomainVariable v) {
		if (v instanceof DomainDate) {
			return setValue((DomainDate)v);
		}
		if (v instanceof DomainExtDate) {
			return setValue((DomainExtDate)v);
		}
		if (v instanceof DomainInteger) {
			return setValue(((DomainInteger)v).getValue());
		}
		if (v instanceof DomainFloat) {
			return setValue(((DomainFloat)v).getValue());
		}
		return null;
	}
	/**
	 * LastError is cleared first, then ends as ERROR_EMPTYSTR for null or empty text,
	 * ERROR_DATECONV when parsing with %y%m%d fails, or ERROR_NONE; both failures reset the date.
	 */
	public DomainVariable setValue(final DomainEnvironment _env, final String s) {
		_env.LastError.reset();
		if (s == null || s.length() <= 0) {
			_env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
			reset();
			return this;
		}
		if (!parseDate("%y%m%d", s.toCharArray(), this, null)) { //$NON-NLS-1$
			_env.LastError.setValue(DomainEnvironment.ERROR_DATECONV);
			reset();
			return this;
		}
		_env.LastError.setValue(DomainEnvironment.ERROR_NONE);
		return this;
	}
	public DomainVariable setValue(final DomainEnvironment _env, final DomainString s) {
		// Text such as 12345L is loaded as the raw number 12345 with the L stripped. If parseLong
		// throws, for example on a lone L that leaves an empty string or on too many digits, the
		// exception is swallowed and the text is parsed as a date instead.
		if (TextIsLong(s)) {
			try {
				final long num = Long.parseLong(s.substring(0, s.length() - 1).getValue());
				_env.LastError.reset();
				return setValue(num);
			} catch (final Exception e) {
			}
		}
		return setValue(_env, s, "%y%m%d"); //$NON-NLS-1$
	}
	/**
	 * Same error handling as the String overload, with the caller's format passed to parseDate.
	 */
	public DomainVariable setValue(final DomainEnvironment _env, final DomainString s, final String fmt) {
		_env.LastError.reset();
		if (s == null || s.length() <= 0) {
			_env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
			reset();
			return this;
		}
		if (!parseDate(fmt, s.toCharArray(), this, null)) {
			_env.LastError.setValue(DomainEnvironment.ERROR_DATECONV);
			reset();
			return this;
		}
		_env.LastError.setValue(DomainEnvironment.ERROR_NONE);
		return this;
	}
	public DomainDate setValue(final int value, final int flag) {
		GDate.setValue(value, flag);
		return this;
	}
	/**
	 * True only when every character before the last is a digit and the last is 'L'; a lone L
	 * passes because the digit loop runs zero times.
	 */
	private static boolean TextIsLong(final DomainString s) {
		if (s == null || s.length() < 1) {
			return false;
		}
		int idx;
		for (idx = 0; idx < s.length() - 1; idx ++) {
			if (!Character.isDigit(s.charAt(idx))) {
				return false;
			}
		}
		return s.charAt(idx) == 'L';
	}
	/**
	 * Parses directly into result's own EcDate and then hands that same object back to setValue;
	 * position is forwarded unchanged, and every caller in this class passes null.
	 */
	static boolean parseDate(final String format, final char[] buffer, final DomainDate result, final DomainInteger position) {
		EcDate date = result.getGDate();
		final boolean parsed = EcDate.parseDate(format, buffer, date, position);
		result.setValue(date);
		return parsed;
	}
	public boolean isTrue() {
		return GDate.isTrue();
	}
	public long getValue() {
		return (long)GDate.getValue();
	}
	public DomainVariable getNewInstance(final DomainVariable[] a, final int i) {
		return new DomainDate((DomainDate[])a, i);
	}
}
