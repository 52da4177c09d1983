/*
 * Checks EcDate, and the DomainDate and DomainExtDate classes built on it, against one fixed
 * leap-day timestamp, LEAP, shown through text in year-to-millisecond form. The tests cover
 * reading each part with gdate, formatting, parsing with the count of characters read, calendar
 * arithmetic with add and between, and the current date and time compared with java.time.
 */
package com.ralmemex.domain.ec;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;

import org.junit.Test;

import com.ralmemex.domain.DomainDate;
import com.ralmemex.domain.DomainEnvironment;
import com.ralmemex.domain.DomainExtDate;
import com.ralmemex.domain.DomainInteger;

/**
 * EcDate from parts and text, its arithmetic, parts and text form, and DomainDate and
 * DomainExtDate on top of it.
 */
public class EcDateTest {

	private static final EcDate LEAP = new EcDate(2024, 2, 29, 13, 45, 30, 250);

	private static String text(EcDate date) {
		return date.toString("%Y-%m-%d %H:%M:%C.%L");
	}

	@Test
	public void partsAndText() {
		// Indexed by flag value, so the loop holds only while the flags run consecutively from
		// zero in this order; index 5 is the weekday, 4 for Thursday when Sunday is 0.
		int[] parts = {2024, 2, 29, 13, 45, 4, 30, 250};
		for (int flag = EcDate.GDATE_YEAR; flag <= EcDate.GDATE_MILLISECOND; flag++) {
			assertEquals(parts[flag], LEAP.gdate(flag));
		}
		assertEquals("20240229", LEAP.toString());
		assertEquals("202402291345", LEAP.toString(EcDate.INTERNAL_TIME_OUT));
		// %b and %B give the short and long month name, %y two year digits and %% a literal
		// percent sign.
		assertEquals("29 Feb 2024|February|24|%", LEAP.toString("%d %b %Y|%B|%y|%%"));
		// Value 0 is Monday 24 November 1800; weekdays count from Sunday as 0
		assertEquals("18001124", new EcDate(0L).toString());
		assertEquals(1, EcDate.gdate(0, EcDate.GDATE_WDAY));
		// Six times 1440 moves six days on from the Monday of value 0, landing on Sunday, weekday
		// 0.
		assertEquals(0, EcDate.gdate(6 * 1440, EcDate.GDATE_WDAY));
	}

	@Test
	public void todayAndNow() {
		LocalDateTime now = LocalDateTime.now();
		// java.time numbers Monday 1 to Sunday 7; the remainder by 7 maps Sunday to 0, as EcDate
		// counts.
		int weekday = now.getDayOfWeek().getValue() % 7;
		assertEquals(String.format("%tY%<tm%<td", now), EcDate.today().toString());
		assertEquals(weekday, EcDate.today().gdate(EcDate.GDATE_WDAY));
		assertEquals(weekday, EcDate.now().gdate(EcDate.GDATE_WDAY));
		assertEquals(weekday, DomainDate.today().gdate(EcDate.GDATE_WDAY));
		assertEquals(weekday, DomainExtDate.now().gdate(EcDate.GDATE_WDAY));
	}

	/**
	 * Parses into a copy of LEAP; on failure the date must be left at value 0, and on success the
	 * result is the text form plus the number of characters consumed.
	 */
	private static String parse(String format, String text) {
		EcDate date = new EcDate(LEAP);
		DomainInteger position = new DomainInteger();
		if (!EcDate.parseDate(format, text.toCharArray(), date, position)) {
			assertEquals(0.0, date.getValue(), 0.0);
			return "failed";
		}
		return text(date) + " " + position.getValue();
	}

	@Test
	public void parseDate() {
		assertEquals("2024-02-29 00:00:00.000 8", parse(EcDate.INTERNAL_DATE_IN, "20240229"));
		// Six digits are read with a two-digit year, stopping after 6 characters.
		assertEquals("2024-02-29 00:00:00.000 6", parse(EcDate.INTERNAL_DATE_IN, "240229"));
		assertEquals("2024-02-29 13:45:00.000 12", parse(EcDate.INTERNAL_TIME_IN, "202402291345"));
		assertEquals("2024-02-29 00:00:00.000 8", parse(EcDate.INTERNAL_TIME_IN, "20240229"));
		// Parsing stops once the format is used up, so the trailing xx is left unread at position
		// 8.
		assertEquals("2024-02-29 00:00:00.000 8", parse(EcDate.INTERFACE_DATE_IN, "02-29-24xx"));
		assertEquals("2024-02-29 13:45:00.000 11", parse(EcDate.INTERFACE_TIME_IN, "022924 1345"));
		assertEquals("2024-02-29 13:45:30.250 17", parse("%Y%m%d%H%M%C%L", "20240229134530250"));
		assertEquals("2024-02-29 00:00:00.000 8", parse("%s%Y%m%d", "20240229"));
		// With one digit missing the input cannot fill the format, so parsing fails.
		assertEquals("failed", parse("%s%Y%m%d", "2024229"));
		// A day past the end of February is rejected rather than rolled over.
		assertEquals("failed", parse(EcDate.INTERNAL_DATE_IN, "20240230"));
		assertEquals("failed", parse("%Y-%m-%d", "2024/02/29"));
		assertEquals("failed", parse(EcDate.INTERNAL_TIME_IN, "2024"));
	}

	@Test
	public void addAndBetween() {
		// Adding a year to the leap day rolls over to the first of March instead of clamping,
		// while adding a month to January 31 below clamps to the last day of February.
		assertEquals("2025-03-01 13:45:30.250", text(LEAP.add(1, EcDate.GDATE_YEAR)));
		assertEquals("2024-03-29 13:45:30.250", text(LEAP.add(1, EcDate.GDATE_MONTH)));
		assertEquals("2023-12-29 13:45:30.250", text(LEAP.add(-2, EcDate.GDATE_MONTH)));
		assertEquals("2024-02-29", new EcDate(2024, 1, 31, 0, 0, 0, 0).add(1, EcDate.GDATE_MONTH).toString("%Y-%m-%d"));
		// Eleven hours past 13:45 crosses midnight into the next day and month.
		assertEquals("2024-03-01 00:45:30.250", text(LEAP.add(11, EcDate.GDATE_HOUR)));
		// One GDATE_WDAY unit is a week, so adding 1 moves seven days.
		assertEquals("2024-03-07 13:45:30.250", text(LEAP.add(1, EcDate.GDATE_WDAY)));
		assertEquals("2024-02-29 13:46:15.250", text(LEAP.add(45, EcDate.GDATE_SECOND)));
		EcDate later = new EcDate(2025, 3, 15, 0, 0, 0, 0);
		// Counts of whole units between LEAP and later, the same in either order: 380 calendar
		// days less the 13:45:30 of LEAP leave 379 days and 10 hours, hence 9106 hours, and 379
		// days make 54 whole weeks.
		int[] units = {1, 12, 379, 9106, 546375, 54};
		for (int flag = EcDate.GDATE_YEAR; flag <= EcDate.GDATE_WDAY; flag++) {
			assertEquals(units[flag], LEAP.between(later, flag));
			assertEquals(units[flag], later.between(LEAP, flag));
		}
		// A day short of a full year counts as 0 years.
		assertEquals(0, LEAP.between(new EcDate(2025, 2, 28, 0, 0, 0, 0), EcDate.GDATE_YEAR));
	}

	@Test
	public void domainDates() throws Exception {
		DomainEnvironment env = new DomainEnvironment(new String[0]);
		DomainDate date = new DomainDate(env, "20240229");
		assertEquals("20240229", date.toString());
		assertEquals("20240329", date.add(1, EcDate.GDATE_MONTH).toString());
		// From the leap day to the 29th of the next month is 29 days.
		assertEquals(29, date.between(new DomainDate(2024, 3, 29, 0, 0), EcDate.GDATE_DAY));
		// The extended date keeps the seconds that DomainDate drops
		DomainExtDate ext = new DomainExtDate(LEAP);
		assertEquals(LEAP.getValue(), ext.getValue(), 0.0);
		// Converting to DomainDate keeps only the whole part of the value.
		assertEquals((long) LEAP.getValue(), new DomainDate(ext).getValue());
		assertEquals(30, ext.add(1, EcDate.GDATE_DAY).gdate(EcDate.GDATE_SECOND));
	}
}
