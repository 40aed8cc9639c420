/*
 * Drives WorkingTimeCalculator's operations with XML inputs built around an 8:00 to 17:00 working
 * day, and reads each result from a named child of the output's root element. JUnit makes a new
 * test instance for each test method, so every test gets a fresh adapter and Status. Holidays,
 * special days or working-day times kept by one test therefore never reach another. The expected
 * dates rest on 2024-03-01 being a Friday.
 */
package de.lanritro.x4.adapter.workingTimeCalculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dom4j.DocumentException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;

class WorkingTimeCalculatorTest {

	private final WorkingTimeCalculator adapter = new WorkingTimeCalculator();
	/**
	 * Failures show only here: the error tests expect isError to be true, not a thrown exception.
	 */
	private final Status status = new Status();

	@BeforeEach
	void init() throws AdapterException {
		adapter.init(status, 1L);
	}

	// an input with the working day from 8:00 to 17:00 and the given elements
	private static X4Document input(String elements) {
		return new X4Document("<WorkingTimeCalculator><setWorkingDayBegin>8:00</setWorkingDayBegin>"
				+ "<setWorkingDayEnd>17:00</setWorkingDayEnd>" + elements + "</WorkingTimeCalculator>");
	}

	/**
	 * Returns the text of addWorkingTimeMinutes, which dom4j gives as null if the output lacks
	 * that element.
	 */
	private String add(String startDate, int minutes, String elements) throws DocumentException {
		X4Document output = adapter.doaddWorkingTimeMinutes(input("<StartDate>" + startDate + "</StartDate>"
				+ "<addMinutesToWorkingTime>" + minutes + "</addMinutesToWorkingTime>" + elements));
		return output.getAsDocument().getRootElement().elementText("addWorkingTimeMinutes");
	}

	@Test
	void addWorkingTimeMinutesSkipsTheWeekendAndHolidays() throws DocumentException {
		// Friday 15:00 plus 180 minutes: 120 minutes run to 17:00, the weekend is skipped, and the
		// other 60 end Monday 09:00. A Monday holiday moves that end to Tuesday 09:00.
		assertEquals("2024-03-04T09:00:00", add("2024-03-01 15:00", 180, ""));
		assertEquals("2024-03-05T09:00:00", add("2024-03-01 15:00", 180, "<Holidays><Holiday>2024-03-04</Holiday></Holidays>"));
		assertFalse(status.isError());
	}

	@Test
	void negativeMinutesSetTheErrorAndReturnTheInput() {
		X4Document input = input("<StartDate>2024-03-01 15:00</StartDate><addMinutesToWorkingTime>-1</addMinutesToWorkingTime>");
		assertSame(input, adapter.doaddWorkingTimeMinutes(input));
		assertTrue(status.isError());
	}

	@Test
	void getWorkingTimeMinutesCountsOnlyWorkingTime() throws DocumentException {
		X4Document output = adapter.dogetWorkingTimeMinutes(input("<StartDate>2024-03-01 15:00</StartDate><EndDate>2024-03-04 10:00</EndDate>"));
		// Friday 15:00-17:00 and Monday 08:00-10:00 give 120 minutes each, and the weekend counts
		// nothing; the total is written as a decimal.
		assertEquals("240.0", output.getAsDocument().getRootElement().elementText("getWorkingTimeMinutes"));
	}

	@Test
	void getEasterGivesEasterSunday() throws DocumentException {
		for (String[] yearAndEaster : new String[][] { { "2024", "2024-03-31" }, { "1981", "1981-04-19" } }) {
			X4Document output = adapter.dogetEaster(new X4Document("<WorkingTimeCalculator><GetEaster>" + yearAndEaster[0] + "</GetEaster></WorkingTimeCalculator>"));
			assertEquals(yearAndEaster[1], output.getAsDocument().getRootElement().elementText("EasterSunday"));
		}
	}

	@Test
	void malformedXmlSetsTheError() {
		// The root element is never closed, so parsing the input fails.
		adapter.dogetWorkingTimeMinutes(new X4Document("<WorkingTimeCalculator>"));
		assertTrue(status.isError());
	}

	@Test
	void setWorkingDayTimesStaysInForceAcrossOperations() throws DocumentException {
		adapter.setWorkingDayTimes("SATURDAY", "09:00-10:00");
		// Friday 16:00 plus 120 minutes: 60 minutes run to Friday 17:00, then Saturday 09:00-10:00
		// takes the other 60.
		assertEquals("2024-03-02T10:00:00", add("2024-03-01 16:00", 120, ""));

		adapter.setWorkingDayTimes("MONDAY 08:00-12:00,13:00-17:00 FRIDAY 08:00-12:00");
		// Monday 11:00 plus 120 minutes: 60 minutes run to 12:00, the gap to 13:00 is skipped, and
		// 60 more end at 14:00.
		assertEquals("2024-03-04T14:00:00", add("2024-03-04 11:00", 120, ""));
		// Friday now ends at 12:00, leaving 60 minutes. Ending on Monday 09:00 rather than
		// Saturday shows the second call dropped the first call's Saturday hours.
		assertEquals("2024-03-11T09:00:00", add("2024-03-08 11:00", 120, ""));
	}

	@Test
	void holidaysAndSpecialDaysStayUntilCleared() throws DocumentException {
		assertEquals("2024-03-05T09:00:00", add("2024-03-01 15:00", 180, "<Holidays><Holiday>2024-03-04</Holiday></Holidays>"));
		// No Holidays element is sent here, yet Monday stays a holiday until clearHolidays runs.
		assertEquals("2024-03-05T09:00:00", add("2024-03-01 15:00", 180, ""));
		adapter.clearHolidays();
		assertEquals("2024-03-04T09:00:00", add("2024-03-01 15:00", 180, ""));

		assertEquals("2024-03-02T10:00:00", add("2024-03-01 16:00", 120, "<SpecialDays><SpecialDay>2024-03-02 09:00-10:00</SpecialDay></SpecialDays>"));
		assertEquals("2024-03-02T10:00:00", add("2024-03-01 16:00", 120, ""));
		adapter.clearSpecialDays();
		assertEquals("2024-03-04T09:00:00", add("2024-03-01 16:00", 120, ""));
	}

	@Test
	void specialDayWithoutTimesTakesTheDefaultHours() throws DocumentException {
		// Saturday as a special day with no times works 08:00-17:00, so the 60 minutes left after
		// Friday 17:00 end there at 09:00.
		assertEquals("2024-03-02T09:00:00", add("2024-03-01 16:00", 120, "<SpecialDays><SpecialDay>2024-03-02</SpecialDay></SpecialDays>"));
	}
}
