package com.ralmemex.domain.ec;

import com.ralmemex.domain.DateFormatter;
import com.ralmemex.domain.DomainInteger;
import com.ralmemex.domain.DomainString;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Basic date/time calculation kernel.
 * <p>
 * The value is counted in minutes from the domain start day; a day is 1440 minutes.
 * Seconds and milliseconds are kept as the fractional part of a minute.
 * </p>
 * <p>
 * If a non-zero millisecond value is assigned to <code>EcDate</code>, <code>gdate(EcDate.GDATE_MILLISECOND)</code>
 * may not return an equal value.
 * </p>
 */

public final class EcDate {
	/**
	 * The date format for internal database definition. This might not necessary for any third-party users.
	 */
	public static final String INTERNAL_DATE_IN = "%y%m%d";
	/**
	 * The time format for internal database definition. This might not necessary for any third-party users.
	 */
	public static final String INTERNAL_TIME_IN = "%y%m%d%oH%oM";
	/**
	 * The date format for internal database definition. This might not necessary for any third-party users.
	 */
	public static final String INTERNAL_DATE_OUT = "%Y%m%d";
	/**
	 * The time format for internal database definition. This might not necessary for any third-party users. 
	 */
	public static final String INTERNAL_TIME_OUT = "%Y%m%d%H%M";
	/**
	 * The date format for interface messages. 
	 */
	public static final String INTERFACE_DATE_IN = "%m%d%y";
	/**
	 * The time format for interface messages. 
	 */
	public static final String INTERFACE_TIME_IN = "%m%d%y%oH%oM";
	/**
	 * The parts of Gregorian calendar to query. 
	 * @see #gdate(int,int)
	 */
	public static final int GDATE_YEAR          = 0, GDATE_MONTH     = 1, GDATE_DAY = 2;
	/**
	 * @see #GDATE_YEAR 
	 */
	public static final int GDATE_HOUR          = 3, GDATE_MINUTE    = 4;
	/**
	 * @see #GDATE_YEAR 
	 */
	public static final int GDATE_WDAY          = 5, GDATE_SECOND    = 6;
	/**
	 * @see #GDATE_YEAR 
	 */
	public static final int GDATE_MILLISECOND   = 7;

	/*
	 * the number of accurate digits of a <code>double</code>
	 */
	private static final int DBL_DIG = 15;

	/**
	 * Minutes since the domain start day; seconds and milliseconds sit in the fraction, so 90
	 * seconds past minute 0 is 1.5.
	 */
	private double jextdate;
	/**
	 * Cached calendar parts; setJdate builds jextdate from them and setJdateParts rebuilds them,
	 * so they can drift apart until one of the two runs.
	 */
	private int year, month, day, hour, minute, dow, second, millisecond;

	/**
	 * Day, here, is defined as 1440 minutes.
	 */
	public EcDate() {
		reset();
	}
	/**
	 * @param date default length of day: 1440 minutes
	 */
	public EcDate(long date) {
		setValue(date);
	}
	/**
	 * @param date
	 */
	public EcDate(EcDate date) {
		setValue(date);
	}
	/**
	 * @param date minutes from the domain start day, default length of day: 1440 minutes
	 */
	public EcDate(double date) {
		setValue(date);
	}
	/**
	 * Day, here, is defined as 1440 minutes.
	 * @param aYear four-digit year
	 * @param aMonth 1 = January, 2 = February, and so on.
	 * @param aDay 1 = first, 2 = second, and so on.
	 * @param aHour 0 - 23
	 * @param aMinute 0 - 59
	 * @param aSecond 0 - 59
	 * @param aMillisecond 0 - 999
	 */
	public EcDate(int aYear, int aMonth, int aDay, int aHour, int aMinute, int aSecond, int aMillisecond) {
		year = aYear;
		month = aMonth;
		day = aDay;
		hour = aHour;
		minute = aMinute;
		second = aSecond;
		millisecond = aMillisecond;
		setJdate();
		try {
			Calendar cal = new GregorianCalendar(year, month - 1, day, hour, minute);
			// Calendar counts Sunday as 1, so the minus one gives Sunday as 0, the same as
			// setJdateParts.
			dow = cal.get(Calendar.DAY_OF_WEEK) - 1; 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/*
	 * Maps a two-digit year into the range from 89 years before
	 * to 10 years after the current year.
	 */
	void normalizeYear() {
		if (year < 100) {
			try {
				Calendar rightNow = Calendar.getInstance();
				int currentYear = rightNow.get(Calendar.YEAR);
				int currentCentury = currentYear / 100 * 100;
				// With the current year 2024 the century is 2000, so 15 becomes 2015; the checks
				// below keep the result from 89 years back to 10 years ahead.
				year += currentCentury;
				if (year <= currentYear - 90) {
					/*
					 * 90 years or more before now
					 */
					year += 100;
				} else if (year > currentYear + 10) {
					/* 
					 * More than 10 years from now
					 */
					year -= 100;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/*
	 * Converts the Gregorian date to a day number (the Julian day number plus 68569), then to
	 * minutes since the domain start day, 24 November 1800 (day number 2447393), and adds the time.
	 */
	private void setJdate() {
		long	j0, d0;
		// Integer division gives -1 for January and February and 0 for the other months, which
		// treats those two months as the end of the previous year.
		j0 = (month - 14) / 12;
        d0 = day - 32075 + 
            1461L * ((year + 4800L + j0)) / 4 + 
            367L   * ((month - 2 - j0 * 12)) / 12 - 
            3L     * ((year + 4900 + j0) / 100) / 4 + 68569L;
		// Only the low 32 bits are kept, so a Julian day number beyond 32 bits wraps around.
		d0 = (d0 & 0xFFFFFFFFL); // make it unsigned
		// Any date before the domain start day is clamped to day 0 rather than going negative.
		if (d0 < 2447393L) {
			d0 = 0;
		} else d0 = d0 - 2447393L;
		
        //put date in jextdate format. days in minute portion.
		d0 *= 1440;
		
        // Masking to 32 bits caps the range at about 8100 years of minutes, and later dates wrap
        // around.
        d0 = (d0 & 0xFFFFFFFFL); // make it unsigned
        
		d0 += hour * 60 + minute;
		
		// Whole minutes stay exact; otherwise the fraction is rounded to 14 places, so 30 seconds
		// adds 0.5.
		if (second == 0 && millisecond == 0) {
			jextdate = d0;
		} else {
			jextdate = EcMath.round(d0 + (second * 1000 + millisecond) / 60000.0, 14);			
		}		
	}
	/**
	 * Assigns default length of day: 1440 minutes
	 * @param jextdate
	 */
	public void setGDate(double jextdate) {
		this.jextdate = jextdate;
		setJdateParts();
	}	
	/*
	 * Converts the minute count back to Gregorian calendar day, month, year,
	 * weekday and time.
	 */
	private void setJdateParts() {
		long	jdate,l,n,i,j,d,k,t;
		double stime, mtime;
		
		// Truncating the double gives whole minutes; the fraction is read below as seconds.
		jdate = ((long) jextdate); //whole minutes
		jdate = (jdate & 0xFFFFFFFFL); // make it unsigned
		
		d =	jdate/1440;
		
		// Day 0 gives 1, so the domain start day counts as a Monday, with Sunday as 0.
		dow = (int)((d+1) % 7);

		// Back to a Julian day number, then the standard integer inversion into day, month and
		// year.
		l=d+2447393L;
		n = (4 * l) / 146097L; 
		l = l - (146097L * n + 3L) / 4L; 
		i = (4000 * (l + 1)) / 1461001L; 
		l = l - (1461L * i) / 4L + 31; 
		j = (80 * l) / 2447; 
		k = j / 11; 

		day = (int)(l - (2447 * j) / 80);
		month = (int)(j + 2 - 12 * k);
		year = (int)(100 * (n - 49) + i + k);
		
		//set the time, too.
		t = jdate % 1440;
		hour = (int)(t / 60);
		minute = (int)(t % 60);
		
		/* The fraction of a minute holds seconds and milliseconds. */
		stime = (jextdate - Math.floor(jextdate)) * 60.0;
		second = (int) stime;
		mtime = (stime - Math.floor(stime)) * 1000.0;
		millisecond= (int) mtime;
		
	}
	
	private static EcDate getCurrentDate(boolean time) {
		Date date = new Date();
		return getDate(date, time);
	}
	private static EcDate getDate(Date date, boolean time) {
		EcDate result = new EcDate();
		try {
			TimeZone tz = TimeZone.getDefault();
			Calendar cal = new GregorianCalendar(tz);
			
			cal.setTime(date);
			
			result.year = cal.get(Calendar.YEAR);
			
			result.month = cal.get(Calendar.MONTH) + 1;
			result.day = cal.get(Calendar.DAY_OF_MONTH);
			// Sunday as 0, as in the constructor and setJdateParts; setJdate does not reset dow.
			result.dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
			// For a date only, time fields keep reset()'s zeros, so the value falls on minute 0 of
			// the day.
			if (time) {
				result.hour = cal.get(Calendar.HOUR_OF_DAY);
				result.minute = cal.get(Calendar.MINUTE);
				result.second = cal.get(Calendar.SECOND);
				result.millisecond = cal.get(Calendar.MILLISECOND);
			}
			
			result.setJdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	void normalize() {
		/*
		 * See, if it normalizes itself
		 */
		setJdate();
		setJdateParts();
	}
	
	/**
	 * Overflowing input such as 31 February or minute 75 changes day, month, year, hour or minute
	 * on the round trip, so the value counts as not normal; as a side effect this object is
	 * normalized in place.
	 */
	boolean isNormal() {		
		int oldDay = day;
		int oldMonth = month;
		int oldYear = year;
		int oldHour = hour;
		int oldMinute = minute;
		
		setJdate();
		setJdateParts();
		
		if (oldDay != day || oldMonth != month || oldYear != year || oldHour != hour || oldMinute != minute) {
			return false;
		} else 
			return true;
	}
	/**
	 * Creates a date from the current system date.
	 * @return <code>EcDate</code> from current system date.
	 * @see #now()
	 */
	public static EcDate today() {
		return getCurrentDate(false);
	}
	/**
	 * Similar to <code>today()</code>, but with time.
	 * @return <code>EcDate</code> from current system time and date.
	 * @see #today()
	 */
	public static EcDate now() {
		return getCurrentDate(true);
	}
	/**
	 * Day, here, is defined as 1440 minutes.
	 * @param year four-digit year
	 * @param month 1 = January, 2 = February, and so on.
	 * @param day 1 = first, 2 = second, and so on.
	 * @param hour 0 - 23
	 * @param minute 0 - 59
	 * @param second 0 - 59
	 * @param millisecond 0 - 999 
	 * @return <code>EcDate</code>
	 */
	public static EcDate jdate(int year, int month, int day, int hour, int minute, int second,
			int millisecond) {
		return new EcDate(year, month, day, hour, minute, second, millisecond);
	}
	/**
	 * Get part of day 
	 * @param date default length of day: 1440
	 * @param flag a flag to indicate the part of EcDate. See {@link #GDATE_YEAR} and {@link #GDATE_DAY}, etc. 
	 * @return the value for the part.
	 */
	public static int gdate(int date, int flag) {
		return new EcDate(date).gdate(flag);
	}
	/**
	 * Get part of day
	 * @param date minutes from the domain start day, default length of day: 1440
	 * @param flag is a flag to indicate the part of EcDate. See {@link #GDATE_YEAR} and {@link #GDATE_DAY}, etc.
	 * @return the value for that part
	 */
	public static int gdate(double date, int flag) {
		return new EcDate(date).gdate(flag);
	}

	/**
	 * Day, here, is defined as 1440 minutes.
	 * @param flag GDATE_* describes the part of EcDate to be returned
	 * @return the value for that part, 0 for an unknown flag
	 */
	public int gdate(int flag) {
		switch (flag) {
		case GDATE_YEAR:
			return year;
		case GDATE_MONTH:
			return month;
		case GDATE_DAY:
			return day;
		case GDATE_HOUR:
			return hour;
		case GDATE_MINUTE:
			return minute;
		case GDATE_SECOND:
			return second;
		case GDATE_MILLISECOND:
			return millisecond;
		case GDATE_WDAY:
			return dow;
		default:
			return 0;
		}
	}
	
	/**
	 * @param date1
	 * @param date2
	 * @param flag
	 * @return the unit difference between date2 and date1 in the same unit as chosen by flag
	 */
	public static int between(int date1,int date2,int flag)
	{
		EcDate d1 = new EcDate(date1);
		EcDate d2 = new EcDate(date2);
		return d1.between(d2, flag);
	}
	/**
	 * @param date1
	 * @param date2
	 * @param flag
	 * @return the unit difference between date2 and date1 in the same unit as chosen by flag
	 */
	public static int between(double date1,double date2,int flag)
	{
		EcDate d1 = new EcDate(date1);
		EcDate d2 = new EcDate(date2);
		return d1.between(d2, flag);
	}
	/**
	 * Default implementation.
	 * @param date2 the other date
	 * @param flag GDATE_* unit of the result
	 * @return the unit difference between date2 and date1 in the same unit as chosen by flag
	 */
	public int between(EcDate date2,int flag) {
		EcDate date1 = this;
		// Dates are swapped so the result is never negative, whatever the order of the arguments.
		if (date1.compareTo(date2) > 0) {
			// exchange
			EcDate temp = date1;
			date1 = date2;
			date2 = temp;
		}
		int result;
		switch (flag) {
		case GDATE_YEAR:
			result = date2.year - date1.year;
			// Counts only completed years: from 15 March 2020 to 14 March 2021 gives 0.
			if (date2.month < date1.month || (date2.month == date1.month && date2.day < date1.day)) {
				result--;
			}
			break;
		case GDATE_MONTH:
			result =  (date2.year - date1.year)*12 + (date2.month - date1.month);
			if (date2.day<date1.day) // incomplete last month
				result--;
			break;
		case GDATE_DAY:
			// Whole minutes are subtracted before dividing, so the fractional seconds never change
			// a day, hour or week count.
			result = (int)(((long)date2.jextdate - (long)date1.jextdate)/1440L);
			break;
		case GDATE_HOUR:
			result = (int)(((long)date2.jextdate - (long)date1.jextdate) / 60);
			break;
		case GDATE_MINUTE:
			result = (int)    ((long) date2.jextdate - (long) date1.jextdate);
			break;
		case GDATE_WDAY: // whole weeks
			result = (int)(((long)date2.jextdate - (long)date1.jextdate)/ 10080L);
			break;
		case GDATE_SECOND:
			// The fraction is kept here, so seconds and milliseconds come from the raw minute
			// difference.
			result = (int)	((date2.jextdate - date1.jextdate) * 60);
			break;
		case GDATE_MILLISECOND:
			result = (int)((date2.jextdate - date1.jextdate) * (60 * 1000));
			break;
		default:
			result = 0;
		}		
		return result;		
	}
	/**
	 * See what the day is after adding <code>value</code> units of <code>flag</code> to 
	 * this <code>year, month, day, hour, minute</code>.
	 * @param value The value added on the positive direction.
	 * @param flag GDATE_* to be added by "value".
	 * @return the new normalized <code>EcDate</code>
	 */
	public EcDate add (int value, int flag) {
		// Day counts by month, 1 based; February is raised for leap years below. The array is
		// rebuilt on every call, so the increment never carries over.
		int[] EOM = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		EcDate date = new EcDate(this);
		switch (flag) {
		case GDATE_YEAR:
			// 29 February plus one year is left to normalize(), which rolls it over to 1 March.
			date.year += value;
			// if month==2 in a leap year, the day may be invalid because a leap year day differs from the normal year...
			break;
		case GDATE_MONTH:
			date.month += value;
			while(true) {
				if (date.month < 1 || date.month > 12) {
					if (date.month < 1) {
						date.month += 12;
						date.year--;
					} else {
						date.month -= 12;
						date.year ++;
					}
				} else  // normalized
					break;
			}
			
			// Gregorian leap rule: every fourth year, except centuries not divisible by 400.
			if (date.year % 4 == 0 && date.year % 100 != 0 || date.year % 400 == 0) {
				// leap year adjustment
				EOM[2]++;
			}
			// if day > EOM of the new month, use the EOM
			if (date.day > EOM[date.month]) date.day = EOM[date.month];
			break;
		case GDATE_DAY:
			date.day += value;
			break;
		case GDATE_HOUR:
			date.hour += value;
			break;
		case GDATE_MINUTE:
			date.minute += value;
			break;
		case GDATE_WDAY:
			date.day += value*7;
			break;
		case GDATE_SECOND:
			date.second += value;
			break;
		case GDATE_MILLISECOND:
			date.millisecond += value;
			break;
		}
		// Out of range parts such as day 32 or minute 75 roll over into the next unit here.
		date.normalize();
		
		return date;
	}
	// convert EcDate to a Java Calendar
	private Calendar toCalendar() {
		Calendar cal = null;
		try {
			cal = new GregorianCalendar();
			// Calendar months start at 0. The default calendar is lenient, so out of range parts
			// roll over.
			cal.set(year, month - 1, day, hour, minute, second);
			cal.set(Calendar.MILLISECOND, millisecond);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cal;
	}
	/**
	 * returns date in format YYYYMMDD
	 */
	public String toString() {
		return _toString(INTERNAL_DATE_OUT);
	}
	/**
	 * 
	 * @param format
	 * @return date/time in correct format, or an empty string on failure
	 */
	private String _toString(String format) {
		try {
			DateFormatter df = new DateFormatter(format);			
			return df.format(this.toCalendar());
		} catch (Exception ex) {
			return "";
		}
	}
	/**
	 * Returns date time according to generated string
	 * @param format
	 * @return date/time in correct format
	 * @see #toCalendar()
	 */
	public String toString(String format) {
		return _toString(format);
	}
	public int hashCode() {
		// Values in the same whole minute share a hash code, which stays consistent with equals.
		return (int) jextdate;
	}
	/**
	 * @param obj <code>EcDate</code>
	 */
	public boolean equals(Object obj) {
		if (obj instanceof EcDate) {
			// Exact double equality, while compareTo allows a relative epsilon, so compareTo can
			// give 0 for values that are not equal.
			return this.jextdate == ((EcDate) obj).jextdate;
		}
		else {
			return false;
		}
	}
	public int compareTo(EcDate anotherDate) {
		return EcMath.floatCompare(jextdate, anotherDate.jextdate);
	}

	public int compareTo(Object o) {
		return compareTo((EcDate) o);
	}
	private void zero() {
		// dow and jextdate are left untouched; the parse that follows sets them.
		year = 0; month = 0; day = 0;
		hour = 0; minute = 0; second = 0; millisecond = 0;	
	}
	
	/**
	 * Resets to value 0, the start of the domain start day.
	 */
	public void reset() {
		jextdate = 0.0;
		// Value 0 decodes to the domain start day at 00:00.
		setJdateParts();
	}
	public EcDate setValue(EcDate date) {
		jextdate = date.jextdate;
		year = date.year;
		month = date.month;
		day = date.day;
		hour = date.hour;
		minute = date.minute;
		dow = date.dow;
		second = date.second;
		millisecond = date.millisecond;
		return this;
	}
	/**
	 * @param date Day here will default to 1440 minutes.
	 */
	public EcDate setValue(long date) {
		// The long widens to a double, so minutes above 2^53 lose precision.
		setGDate(date);
		return this;
	}
	/**
	 * @param date minutes from the domain start day, default length of day: 1440 minutes
	 */
	public EcDate setValue(double date) {
		setGDate(date);
		return this;
	}
	/**
	 * Change part of date in current EcDate. The date is not normalized.
	 * @param value the new value
	 * @param flag GDATE_* describes the part of EcDate to be set
	 * @return this <code>EcDate</code>
	 */
	public EcDate setValue(int value, int flag) {
		// An unknown flag, GDATE_WDAY among them, leaves the date unchanged.
		switch (flag) {
		case GDATE_YEAR:
			year = value;
			break;
		case GDATE_MONTH:
			month = value;
			break;
		case GDATE_DAY:
			day = value;
			break;
		case GDATE_HOUR:
			hour = value;
			break;
		case GDATE_MINUTE:
			minute = value;
			break;
		case GDATE_SECOND:
			second = value;
			break;
		case GDATE_MILLISECOND:
			millisecond = value;
			break;
		}
		return this;
	}
	/*
	 * Input format: %Y/%y year, %m month, %d day, %H hour, %M minute,
	 * %C second, %L millisecond; %o marks the next field optional,
	 * %s switches to strict parsing. Other characters must match literally.
	 */
	public static boolean parseDate(String format, char[] buffer, EcDate result, DomainInteger position) {
		boolean strict = false;
		boolean optional = false;
		boolean gotDigits = false;
		boolean bYear2 = false;
		int fmtIndex = 0;
		int strIndex = 0;
		int next = 0;
		int width = 0;
		
		if (position != null) {
			position.setValue(0);
		}	
		int strLen = buffer.length;
		// An empty buffer fails before result is zeroed, so result keeps its old value.
		if (strLen == 0) return false;
		
		char[] fmtArr = format.toCharArray();
		
		// Fields not in the format stay 0; a day or month of 0 fails the isNormal check.
		result.zero();
		
		while(fmtIndex < fmtArr.length)
		{
	   		char c = fmtArr[fmtIndex];
	   		switch(c) {
		 	case '%':
				fmtIndex++;				
		 		// A format ending in a lone '%' or "%o" indexes past the array and throws.
		 		if (fmtArr[fmtIndex] == 'o') {
					fmtIndex++;
					optional = true;
		 		} else {
					optional = false;
		 		}
		 		switch (fmtArr[fmtIndex]) 
		 		{
		 		case 'Y': // year
		 		case 'y': // year
					next = GDATE_YEAR;
					width = 4;
		 			// Set for "%Y" too, so normalizeYear also runs on four digit years below 100.
		 			bYear2=true;
		   			break;
		 		case 'm': // month
					next = GDATE_MONTH;
					width = 2;
		   			break;
		 		case 'd': // day
					next = GDATE_DAY;
					width = 2;
		   			break;
		 		case 'H': // hour
					next = GDATE_HOUR;
					width = 2;
		   			break;
				case 'M': // minute
					next = GDATE_MINUTE;
					width = 2;
					break;
				case 'C': // second
					next = GDATE_SECOND;
					width = 2;
		   			break;
				case 'L': // millisecond
					next = GDATE_MILLISECOND;
					width = 3;
		   			break;
		 		case 's':// strict parsing (exact number of digits, no punctuation skipped)
		   			strict = true;
					fmtIndex++;
		   			continue;
		 		default: // unknown token: match the character literally
		 			// fmtIndex is not advanced, so the loop reads the same character again as a
		 			// literal.
		 			continue;
		 		}
		 		
		 		int n = 0;
				gotDigits = false;
				int reqLength = width;
				
				// Leading whitespace and, when not strict, punctuation are skipped; each counts
				// against the width in strict mode.
				while(strIndex < strLen && (Character.isWhitespace(buffer[strIndex]) 
						|| (!strict && DomainString.ispunct(buffer[strIndex]))))
				{ 
					strIndex++; reqLength--;
				}
				// Six digits from a two digit year on are packed, as in yymmdd: the year takes two.
				int run = strIndex;
				while (run < strLen && Character.isDigit(buffer[run])) run++;
				if (fmtArr[fmtIndex] == 'y' && run - strIndex == 6) width = 2;
				// width-- comes after the digit test, so a non digit stops the loop without using
				// up width.
				while (strIndex < strLen && Character.isDigit(buffer[strIndex]) && width-- > 0 
						&& (!strict || reqLength > 0))
				{ 
					c = buffer[strIndex++]; reqLength--;
					n = n * 10 + (c - '0');
					gotDigits = true;
				}
				// Assign value according to previous parsing
				switch (next) {
				case GDATE_YEAR:
					result.setValue(n, GDATE_YEAR);
					break;
				case GDATE_MONTH:
					result.setValue(n, GDATE_MONTH);
					break;
				case GDATE_DAY:
					result.setValue(n, GDATE_DAY);
					break;
				case GDATE_HOUR:
					result.setValue(n, GDATE_HOUR);
					break;
				case GDATE_MINUTE:
					result.setValue(n, GDATE_MINUTE);
					break;
				case GDATE_SECOND:
					result.setValue(n, GDATE_SECOND);
					break;
				case GDATE_MILLISECOND:
					result.setValue(n, GDATE_MILLISECOND);
					break;
				}
				next = 0;
				// A required field with no digits fails the parse; with "%o" a missing field
				// becomes 0.
				if (!gotDigits && !optional) {
					result.reset();
					return false;
				}				
		   		// In strict mode each field needs exactly its width, for example "%s%m" needs both
		   		// digits.
		   		if (strict && reqLength!=0) {
		   			result.reset();
					return false;
		   		}
				fmtIndex++;
				break;
	 		default:
				// Other characters must match the input exactly, and a format longer than the
				// input fails here.
				if (strIndex < strLen && fmtArr[fmtIndex] == buffer[strIndex])
				{	
					strIndex++;
					fmtIndex++;
				} else {
					result.reset();
					return false; // conversion stops
				}
				break;
			}
 		}
		// Runs after the whole format, so two digit years are mapped before validation.
		if (bYear2) result.normalizeYear();
		
		// for validation of values from buffer. 
		if (!result.isNormal()) {
			result.reset();
			return false;
		} else {
			// isNormal has already set the parts; this recomputes the value with seconds and
			// milliseconds.
			result.setJdate();
		}
		if (position != null) { // position after the parsed text
			// Lets callers go on parsing after the matched text; trailing input is not an error.
			position.setValue(strIndex);
		}
		
		return true;
	}
	/**
	 * Returns whether the value differs from 0.
	 */
	public boolean isTrue() {
		return jextdate != 0.0;
	}
	public double getValue() {
		return jextdate;
	}
}
