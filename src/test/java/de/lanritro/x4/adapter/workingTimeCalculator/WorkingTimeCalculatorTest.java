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

	private String add(String startDate, int minutes, String elements) throws DocumentException {
		X4Document output = adapter.doaddWorkingTimeMinutes(input("<StartDate>" + startDate + "</StartDate>"
				+ "<addMinutesToWorkingTime>" + minutes + "</addMinutesToWorkingTime>" + elements));
		return output.getAsDocument().getRootElement().elementText("addWorkingTimeMinutes");
	}

	@Test
	void addWorkingTimeMinutesSkipsTheWeekendAndHolidays() throws DocumentException {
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
		adapter.dogetWorkingTimeMinutes(new X4Document("<WorkingTimeCalculator>"));
		assertTrue(status.isError());
	}
}
