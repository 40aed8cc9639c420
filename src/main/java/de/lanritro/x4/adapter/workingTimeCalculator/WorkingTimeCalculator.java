package de.lanritro.x4.adapter.workingTimeCalculator;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME;
import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.FRIDAY;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONDAY;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SATURDAY;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.SUNDAY;
import static java.util.Calendar.THURSDAY;
import static java.util.Calendar.TUESDAY;
import static java.util.Calendar.WEDNESDAY;
import static java.util.Calendar.YEAR;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
		displayName = "Working Time Calculator",
		category = "Office",
		description = "Calculates the WorkingTime",
		configurationBeanClass = WorkingTimeCalculator.ConfigurationBean.class,
		version = "1.0.0")
public class WorkingTimeCalculator implements Adapter {

	// Configuration Beans
	public static class ConfigurationBean {
	}

	// default working time
	private final int DEFAULT_WORKING_DAY_BEGIN_HOUR = 8;
	private final int DEFAULT_WORKING_DAY_BEGIN_MINUTE = 0;
	private final int DEFAULT_WORKING_DAY_END_HOUR = 18;
	private final int DEFAULT_WORKING_DAY_END_MINUTE = 0;

	// The default day, without time periods
	// This setter assume that the working days start and end at the same time
	private TimeInterval defaultTimeInterval = new TimeInterval(DEFAULT_WORKING_DAY_BEGIN_HOUR, DEFAULT_WORKING_DAY_BEGIN_MINUTE, 
																DEFAULT_WORKING_DAY_END_HOUR, DEFAULT_WORKING_DAY_END_MINUTE);
	/**
	 * This list wraps the one shared defaultTimeInterval. So setWorkingDayBegin and
	 * setWorkingDayEnd change the hours of every day mapped to this list at once. The list itself
	 * cannot be modified.
	 */
	private final List<TimeInterval> DEFAULT_TIME_INTERVAL_LIST = Collections.singletonList(defaultTimeInterval);

	private final Map<String, Integer> CALENDAR_DAYS = new HashMap<>();
	
	//define holidays as a hash map to find them faster
	//holidays are stored in the form: 'year' '-' 'month' '-' 'day'
	private Map<String, Boolean> holidays = new HashMap<>();
		
	// Day = Key, Time Intervals = Value
	private Map<String, List<TimeInterval>> specialDays =  new HashMap<>();


	// Set entweder starten oder beenden - Setzen der Zeit
	final class TimeInterval implements Comparable<TimeInterval> {
		private int startMinute;
		private int endMinute;

		// from a day time to a day time in minutes
		TimeInterval(int startHour, int startMinute, int endHour, int endMinute) {
			// Stored as minutes since midnight, so 08:00 to 18:00 becomes 480 to 1080.
			this.startMinute = startHour * 60 + startMinute;
			this.endMinute = endHour * 60 + endMinute;
		}

		// string variant
		TimeInterval(String startHour, String startMinute, String endHour, String endMinute) {
			this(Integer.parseInt(startHour), Integer.parseInt(startMinute),
					Integer.parseInt(endHour), Integer.parseInt(endMinute));
		}

		// string array variant
		TimeInterval(String[] startToEnd) {
			this(startToEnd[0], startToEnd[1], startToEnd[2], startToEnd[3]);
		}

		// string variant
		TimeInterval(String startToEnd) {
			// Splits on ':' and '-', so "08:00-12:30" gives 8, 0, 12, 30, which is 480 to 750. At
			// least four numeric parts are required.
			this(startToEnd.split("[:-]"));
		}

		// set the beginning of the working time interval (hour and minute)
		void setWorkingBegin(int hour, int minute) {
			startMinute = hour * 60 + minute;
		}

		// set the end of working time interval (hour and minute)
		void setWorkingEnd(int hour, int minute) {
			endMinute = hour * 60 + minute;
		}

		// Contains this time (as minutes of day) this working time interval
		boolean contains(int minuteOfDay) {
			// The range is half-open: the start minute counts as working, the end minute does not.
			// A time exactly at the end of an interval yields no working period and is skipped
			// forward.
			return minuteOfDay >= startMinute && minuteOfDay < endMinute;
		}

		// Contains this time (as minutes of day) this working time interval
		boolean oldContains(int minuteOfDay) {
			return minuteOfDay > startMinute && minuteOfDay <= endMinute;
		}

		// Get working time (as minutes) after this time (as minutes of day) in this working time interval until the end of this interval 
		// or maxMinutes
		double getWorkingPeriod(int minuteOfDay, double maxMinutes) {
                        // Example: interval 08:00-18:00 (480-1080), minuteOfDay 1000 and
                        // maxMinutes 120 give 80.
                        return Math.min(maxMinutes, endMinute - minuteOfDay);
                }

		// Get working time (as minutes) before this time (as minutes of day) in this working time interval until the start of this interval 
		// or maxMinutes
		int getOldWorkingPeriod(int minuteOfDay, int maxMinutes) {
                        return Math.min(maxMinutes, minuteOfDay - startMinute);
                }

		//Get working time interval start
		int getStartMinute() {
			return startMinute;
		}

		//Get working time interval end
		int getEndMinute() {
			return endMinute;
		}
		
		// start (i.e. where the working time interval starts) is greater than minuteOfDay?
		boolean isGreater(int minuteOfDay) {
                        return startMinute > minuteOfDay;
                }

		// end (i.e. where the working time interval ends) is less than minuteOfDay?
		boolean isLess(int minuteOfDay) {
                        return endMinute < minuteOfDay;
                }

		/**
		 * Orders intervals by start minute only. It is used for sorting in parseTimes.
		 */
		@Override
		public int compareTo(TimeInterval timeIntervalCompare) {
			return Integer.compare(startMinute, timeIntervalCompare.getStartMinute());
		}
	}
	
	// working time intervals of the day for each week day
	private final Map<Integer, List<TimeInterval>> workingTimes = new HashMap<>();

	private Status status = null;
	private final ConfigurationBean config = new ConfigurationBean();
	
	/**
	 * logging facility
	 */
	protected static Logger logger = LoggerFactory.getLogger(WorkingTimeCalculator.class);
	

	// Add minutes to the start date, depending on the working hours, 
	// digit the minutes and throw out the result as a new date
	// sets the error status if AddWorkingTime is less than zero
	@AdapterOperation(name = "AddWorkingTimeMinutes")
	public X4Document doaddWorkingTimeMinutes(final X4Document input) {
		
		try {
			Document doc = input.getAsDocument();

			// define xpath
			XPath xpathAddMinutes = doc.createXPath("/WorkingTimeCalculator/addMinutesToWorkingTime");
			
			//Get number of minutes which could be added to the startdate
			Integer addMinutes = Integer.parseInt(xpathAddMinutes.selectSingleNode(doc.getRootElement()).getText());
			// Zero skips the loop and returns the start date unchanged. A negative value sets the
			// error status and returns the input document as it came.
			if (addMinutes >= 0) {
				// setup the working time
				setup(doc);
				
				final DocumentFactory factory = DocumentFactory.getInstance();
				final Document document = factory.createDocument();
				
                Date startDate = readStartDate(doc);
                Calendar cal = new GregorianCalendar();
                cal.setTime(startDate);
                
                //Count the reduced minutes to 0
                int minutesToWork = addMinutes;
                long oldCalTime = cal.getTimeInMillis();
                while (minutesToWork > 0) {
					double workingMinutes = getWorkingPeriod(cal, minutesToWork);
                	// The period is whole minutes here because maxMinutes is an int and the
                	// interval bounds are ints, so the cast loses nothing.
                	cal.add(MINUTE, (int) workingMinutes);
                	
                	// The calendar is moved to the next working start only when the interval ran
                	// out before the remaining minutes. If the minutes end exactly at an interval
                	// end, the result stays there: 08:00 plus 600 minutes gives 18:00 of the same
                	// day, not the next morning.
                	if (workingMinutes < minutesToWork) {
                		skipNonworkingPeriod(cal);
                	}
                	
                	// The compound assignment narrows the double result back to int.
                	minutesToWork -= workingMinutes;
                	
                	long newCalTime = cal.getTimeInMillis();
                	// Stops with an exception when an iteration leaves the calendar unchanged,
                	// rather than looping forever.
                	if (newCalTime == oldCalTime) {
                		throw new ArithmeticException("Prevent endless loop: missing working time intervals");
                	}
                	
                	oldCalTime = newCalTime;
                }
                
                createAddMinutesOutput(factory, document, cal);
                return X4DocumentFactory.createX4Document(document, UTF_8.name(), "text/xml");
			}
			else {
				this.status.setError();
				return input;
			}
		} 
		catch (DocumentException e) {
			this.status.setError();
			return X4DocumentFactory.createX4Document(e);
		} catch (ParseException e) {
			this.status.setError();
			return X4DocumentFactory.createX4Document(e);
		}
	}
	
	// get the working time in minutes between the start and end-date
	@AdapterOperation(name = "GetWorkingTimeMinutes")
	public X4Document dogetWorkingTimeMinutes(final X4Document input) {
		
		try {
			final Document doc = input.getAsDocument();

			// setup the working time
                        setup(doc);

			final DocumentFactory factory = DocumentFactory.getInstance();
			final Document document = factory.createDocument();

			Date startDate = readStartDate(doc);
			Date endDate = readEndDate(doc);
			
			// just do calculation if the endtime is after the starttime
			if (startDate.before(endDate)) {
				// start date without seconds
				Calendar fromCut = cutSeconds(startDate);
				// Both bounds are cut to whole minutes, so their difference in minutes is a whole
				// number.
				long toCutTime = cutSeconds(endDate).getTime().getTime();

				//Count the reduced minutes
				double workingTimeDiff = 0.0;

				long fromCutTime = fromCut.getTime().getTime();
				long oldFromCut = fromCutTime;

				// remaining time in minutes (the times are in milliseconds)
				double minutesToWork = (toCutTime - fromCutTime) / 60000.0;
				while (minutesToWork > 0) {
					double workingMinutes = getWorkingPeriod(fromCut, minutesToWork);
					workingTimeDiff += workingMinutes;
				
					fromCut.add(MINUTE, (int) workingMinutes);
					// Skipping after each period moves past breaks and non-working days. The
					// remaining minutes are then recomputed from the new position, so skipped time
					// is never counted. When the last period reaches the end date, the skip moves
					// past it, the remaining time turns negative and the loop ends.
					skipNonworkingPeriod(fromCut);
					fromCutTime = fromCut.getTime().getTime();
					if (fromCutTime == oldFromCut) {
						throw new ArithmeticException("Prevent endless loop: missing working time intervals");
					}
	
					oldFromCut = fromCutTime;
					minutesToWork = (toCutTime - fromCutTime) / 60000.0;
				}
				
				createGetMinutesOutput(factory, document, workingTimeDiff);
				return X4DocumentFactory.createX4Document(document, UTF_8.name(), "text/xml");
			}
			else {
				// An end date that is not after the start returns the input document unchanged and
				// does not set the error status.
				return input;
			}
		} 
		catch (DocumentException e) {
			this.status.setError();
			return X4DocumentFactory.createX4Document(e);
		} catch (ParseException e) {
			this.status.setError();
			return X4DocumentFactory.createX4Document(e);
		}
	}
	
	
	public WorkingTimeCalculator() {
		writeDaysDown();
	}
	
	private void setup(Document doc) {
		//define working days, working times, holidays and special days
		// The begin and end elements are required and must have the form "H:mm". They change the
		// shared default interval.
		setWorkingDayBegin(doc);
		setWorkingDayEnd(doc);
		setWorkingDays(doc);
		setHolidays(doc);
		setSpecialDays(doc);
	}
	
	// set the days with defined working times
	private void writeDaysDown() {
		// These are Calendar numbers MONDAY (2) to FRIDAY (6). This runs once, when the adapter is
		// created, so intervals given through setWorkingDayTimes stay in effect. Nothing clears
		// holidays or specialDays between calls, so entries from earlier calls stay in effect.
		workingTimes.put(MONDAY, DEFAULT_TIME_INTERVAL_LIST);
		workingTimes.put(TUESDAY, DEFAULT_TIME_INTERVAL_LIST);
		workingTimes.put(WEDNESDAY, DEFAULT_TIME_INTERVAL_LIST);
		workingTimes.put(THURSDAY, DEFAULT_TIME_INTERVAL_LIST);
		workingTimes.put(FRIDAY, DEFAULT_TIME_INTERVAL_LIST);
		
		CALENDAR_DAYS.put("MONDAY", MONDAY);
		CALENDAR_DAYS.put("MONTAG", MONDAY);
		
		CALENDAR_DAYS.put("TUESDAY", TUESDAY);
		CALENDAR_DAYS.put("DIENSTAG", TUESDAY);
		
		CALENDAR_DAYS.put("WEDNESDAY", WEDNESDAY);
		CALENDAR_DAYS.put("MITTWOCH", WEDNESDAY);
		
		CALENDAR_DAYS.put("THURSDAY", THURSDAY);
		CALENDAR_DAYS.put("DONNERSTAG", THURSDAY);
		
		CALENDAR_DAYS.put("FRIDAY", FRIDAY);
		CALENDAR_DAYS.put("FREITAG", FRIDAY);
		
		CALENDAR_DAYS.put("SATURDAY", SATURDAY);
		CALENDAR_DAYS.put("SAMSTAG", SATURDAY);
		
		CALENDAR_DAYS.put("SUNDAY", SUNDAY);
		CALENDAR_DAYS.put("SONNTAG", SUNDAY);
		
	}
	
	// set the start time of the day (hour and minute)
	private void setWorkingDayBegin(Document doc) {
		XPath xpathWorkingDayBegin = doc.createXPath("/WorkingTimeCalculator/setWorkingDayBegin");
		String workingDayBegin = xpathWorkingDayBegin.selectSingleNode(doc.getRootElement()).getText();
		String[] splitWorkingDayBegin = workingDayBegin.split(":");
		defaultTimeInterval.setWorkingBegin(Integer.parseInt(splitWorkingDayBegin[0]),Integer.parseInt(splitWorkingDayBegin[1]));
	}
	
	// set the finish time of the day (hour and minute)
	private void setWorkingDayEnd(Document doc) {
		
		XPath xpathWorkingDayEnd = doc.createXPath("/WorkingTimeCalculator/setWorkingDayEnd");
		String workingDayEnd = xpathWorkingDayEnd.selectSingleNode(doc.getRootElement()).getText();
		String[] splitWorkingDayEnd = workingDayEnd.split(":");
		defaultTimeInterval.setWorkingEnd(Integer.parseInt(splitWorkingDayEnd[0]),Integer.parseInt(splitWorkingDayEnd[1]));
	}
	
	// get the working day nodes and add each day
	// with the default working time to the working times
	private void setWorkingDays(Document doc) {
		XPath xpathWorkingDays = doc.createXPath("/WorkingTimeCalculator/WorkingDays/WorkingDay");
        List<Element> workingDayList = xpathWorkingDays.selectNodes(doc.getRootElement()).stream()
        		.map(Element.class::cast).collect(Collectors.toList());
        
        if (!workingDayList.isEmpty()) {
        	for (Element workingDay : workingDayList) 
        		workingTimes.put(dayToNr(workingDay.getText()), DEFAULT_TIME_INTERVAL_LIST);
        }
	}
	
	private int dayToNr(String day) {
		try {
			return Integer.parseInt(day);
		}
		catch (NumberFormatException nfe) {
			// Numbers are taken as Calendar day numbers (1 = Sunday to 7 = Saturday). Names may be
			// English or German, in any case. An unknown name gives null, and unboxing it throws
			// NullPointerException.
			return CALENDAR_DAYS.get(day.toUpperCase());
		}
	}
	
	//get the defined holidays and put them in a hash map
	//dates are stored in a specific format, which guarantees that looking-up the date will work
	private void setHolidays(Document doc) {
		XPath xpathHolidays = doc.createXPath("/WorkingTimeCalculator/Holidays/Holiday");
        List<Element> holidayList = xpathHolidays.selectNodes(doc.getRootElement()).stream()
        		.map(Element.class::cast).collect(Collectors.toList());
        
        if (!holidayList.isEmpty()) {
        	// Zeros after a dash are stripped so the key matches the one built from the calendar:
        	// "2024-01-09" becomes "2024-1-9", and "2024-10-05" becomes "2024-10-5".
        	for (Element holiday : holidayList) 
        		holidays.put(holiday.getText().replaceAll("-0(\\d)", "-$1"), true);
        }
	}
	
	// set the defined special days (day and minute)
	private void setSpecialDays(Document doc) {
		XPath xpathSpecialDays = doc.createXPath("/WorkingTimeCalculator/SpecialDays/SpecialDay");
        List<Element> specialDayList = xpathSpecialDays.selectNodes(doc.getRootElement()).stream()
        		.map(Element.class::cast).collect(Collectors.toList());

        if (!specialDayList.isEmpty()) 
        	putSpecialDaysIntoHashMap(specialDayList);
	}
	
	private void putSpecialDaysIntoHashMap(List<Element> specialDayList) {
		String specialDay = "";
        StringBuilder times = new StringBuilder();
        
        for (Element specialElement : specialDayList) {
        		
        	String specialString = specialElement.getText();
        	// Tokens are separated by comma, semicolon or space. A token containing ':' is a time
        	// range for the most recent date. Any other token starts a new date and stores the
        	// previous date with its collected ranges. The current date carries over between
        	// SpecialDay elements. Example: "2024-12-24 08:00-12:00" makes 24 December a working
        	// day from 08:00 to 12:00 only.
        	for (String special : specialString.split("[,; ]")) {
        		special = special.trim();
        		
        		if (!special.isEmpty()) {
	        		if (special.contains(":")) {
					if (times.length() > 0) times.append(",");
	        			times.append(special);
	        		}
	        		else {
	        			if (!specialDay.isEmpty()) specialDays.put(specialDay, parseTimes(times.toString()));
	        			specialDay = special.replaceAll("-0(\\d)", "-$1");
	        			times.setLength(0);
	        		}
        		}
        	}
        }
        
        if (!specialDay.isEmpty()) specialDays.put(specialDay, parseTimes(times.toString()));

	}

	//read the start Date defined in the xml-document
	private Date readStartDate(Document doc) throws ParseException {
		Date startDate;
		
		// the xpath varaiable contains the StartDate-part of the
		// Document
		XPath xpathStartDate = doc.createXPath("/WorkingTimeCalculator/StartDate");
        Element startDateElement = (Element) xpathStartDate.selectSingleNode(doc.getRootElement());
        String startDateString = startDateElement.getText();
        // A value without ':' is read as midnight of that date. Parsing uses the default time
        // zone, as do all the calendars here.
        if (startDateString.contains(":")) {
        	startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(startDateString);
        }
        else {
        	startDate = new SimpleDateFormat("yyyy-MM-dd").parse(startDateString);
        }
        return startDate;
	}
	
	//read the end Date defined in the xml-document
	private Date readEndDate(Document doc) throws ParseException {
		Date endDate;
		
		// the xpath varaiable contains the EndDate-part of the Document
		XPath xpathEndDate = doc.createXPath("/WorkingTimeCalculator/EndDate");
        Element endDateElement = (Element) xpathEndDate.selectSingleNode(doc.getRootElement());
        String endDateString = endDateElement.getText();
	        if (endDateString.contains(":")) {
	            endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(endDateString);
	        }
	        else {
	        	endDate = new SimpleDateFormat("yyyy-MM-dd").parse(endDateString);
	        }
        return endDate;
	}
	
	//write the resulting date as a new xml document
	private void createAddMinutesOutput(final DocumentFactory factory, final Document document, final Calendar cal) throws ParseException {
        final Element root = factory.createElement("WorkingTimeCalculator");
        document.setRootElement(root);
        
        final Element addMinutesElement = factory.createElement("addWorkingTimeMinutes");
        // Written as a local date-time in the default zone, for example "2024-03-05T10:30:00".
        String isoDate = ISO_LOCAL_DATE_TIME.format(cal.toInstant().atZone(ZoneId.systemDefault()));
        addMinutesElement.addText(isoDate);
        root.add(addMinutesElement);
	}
        
	//write the minute-output
	private void createGetMinutesOutput(final DocumentFactory factory, final Document document, final double workingTimeDiff) {
        final Element root = factory.createElement("WorkingTimeCalculator");
        document.setRootElement(root);
        
		final Element getMinutesElement = factory.createElement("getWorkingTimeMinutes");
		// Written in Double's text form, for example "600.0".
		getMinutesElement.addText(Double.toString(workingTimeDiff));
        root.add(getMinutesElement);
	}
	
	public WorkingTimeCalculator setWorkingDayTimes(String daysAndTimes) {
		String day = "";
		StringBuilder times = new StringBuilder();
		// Replaces all weekday intervals. The input is a day followed by its ranges, separated by
		// commas or spaces, for example "MONDAY 08:00-12:00,13:00-17:00 FRIDAY 08:00-12:00".
		workingTimes.clear();
		
		for (String time : daysAndTimes.split("[, ]")) {
			if (time.contains(":")) {
				if (times.length() > 0) times.append(",");
    			times.append(time);
    		}
    		else {
    			if (!day.isEmpty()) workingTimes.put(dayToNr(day), parseTimes(times.toString()));
    			day = time;
    			times.setLength(0);
    		}
		}
		
		if (!day.isEmpty()) workingTimes.put(dayToNr(day), parseTimes(times.toString()));
		return this;
	}

	public WorkingTimeCalculator setWorkingDayTimes(String day, String times) {
		int dayNr = dayToNr(day);
		workingTimes.remove(dayNr);
		workingTimes.put(dayNr, parseTimes(times));
		return this;
	}
	
	private List<TimeInterval> parseTimes(String times) {  
		List<TimeInterval> timesList = new ArrayList<TimeInterval>();
		for (String timeStartToEnd : times.split(",")) 
			if (!timeStartToEnd.isEmpty()) timesList.add(new TimeInterval(timeStartToEnd));
		
		// Sorted by start minute, so the forward skip finds the earliest later interval first.
		Collections.sort(timesList); 
		return timesList.isEmpty() ? DEFAULT_TIME_INTERVAL_LIST : timesList;
	}
	
	public WorkingTimeCalculator clearHolidays() {
		holidays.clear();
		return this;
	}
	
	public WorkingTimeCalculator clearSpecialDays() {
		specialDays.clear();
		return this;
	}
	
	//the date without seconds and milliseconds
	private Calendar cutSeconds(Date date) { 
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(SECOND, 0);
		cal.set(MILLISECOND, 0);
		return cal;
	}

	// Get working time (as minutes) after cal-time until the end of this interval or max-minutes
	private double getWorkingPeriod(final Calendar cal, final double maxMinutes) {		
		// The lookup key is year-month-day without zero padding, with the month shifted from
		// Calendar's zero-based value. For example, 5 March 2024 gives "2024-3-5". Holiday and
		// special-day keys are normalised to the same form so they match.
		String dayKey = cal.get(YEAR) + "-" + (cal.get(MONTH) + 1) + "-" + cal.get(DAY_OF_MONTH);
		int minuteOfDay = minuteOfDay(cal);
		
		List<TimeInterval> timeIntervals = specialDays.get(dayKey);
		// A special day takes precedence over weekday and holiday. If the date is listed, only its
		// own intervals count, even on a weekend or a holiday.
		if (timeIntervals != null) {
			for (TimeInterval timeInterval : timeIntervals) {
				if (timeInterval.contains(minuteOfDay))
					return timeInterval.getWorkingPeriod(minuteOfDay, maxMinutes);
			}
			
			return 0.0D;
		}
		else if (isWorkingWeekDay(cal) && holidays.get(dayKey) == null) {
			timeIntervals = workingTimes.get(cal.get(DAY_OF_WEEK));
			for (TimeInterval timeInterval : timeIntervals) {
				if (timeInterval.contains(minuteOfDay)) 
					return timeInterval.getWorkingPeriod(minuteOfDay, maxMinutes);
			}
			
			return 0.0D;
		}
		else {
			return 0.0D;
		}
	}

	// Change cal-time to the next time in the next working day at the 
	// beginning of the first applicable working time interval 
	private void skipNonworkingPeriod(final Calendar cal) {
		String dayKey = cal.get(YEAR) + "-" + (cal.get(MONTH) + 1) + "-" + cal.get(DAY_OF_MONTH);
		int minuteOfDay = minuteOfDay(cal);
		
		List<TimeInterval> timeIntervals = specialDays.get(dayKey);
		if (timeIntervals != null) {
			for (TimeInterval timeInterval : timeIntervals) {
				if (timeInterval.isGreater(minuteOfDay)) {
					// Jumps to the start of the first interval that begins after the current
					// minute, set as the time of day, so a daylight-saving change does not shift it.
					cal.set(HOUR_OF_DAY, timeInterval.getStartMinute() / 60);
					cal.set(MINUTE, timeInterval.getStartMinute() % 60);
					return;
				}
			}
			
			skipNonWorkingPeriodNextDay(cal);
		}
		else if (isWorkingWeekDay(cal) && holidays.get(dayKey) == null) {
			timeIntervals = workingTimes.get(cal.get(DAY_OF_WEEK));
			for (TimeInterval timeInterval : timeIntervals) {
				if (timeInterval.isGreater(minuteOfDay)) {
					cal.set(HOUR_OF_DAY, timeInterval.getStartMinute() / 60);
					cal.set(MINUTE, timeInterval.getStartMinute() % 60);
					return;
				}
			}
			
			skipNonWorkingPeriodNextDay(cal);
		}
		else {
			skipNonWorkingPeriodNextDay(cal);
		}
	}
	
	// Skip next working times interval, and continue with next day
	private void skipNonWorkingPeriodNextDay(final Calendar cal) {
		// Moves to midnight of the next day and tries again. Each skipped day adds one recursion
		// level.
		cal.set(HOUR_OF_DAY, 0);
		cal.set(MINUTE, 0);
		cal.set(SECOND, 0);
		cal.set(MILLISECOND, 0);
		cal.add(DATE, 1);
		skipNonworkingPeriod(cal);
	}

	// Change cal-time to the previous time in the previous working day at the 
	// end of the first applicable working time interval 
	private void skipOldNonworkingPeriod(final Calendar cal) {
		String dayKey = cal.get(YEAR) + "-" + (cal.get(MONTH) + 1) + "-" + cal.get(DAY_OF_MONTH);
		int minuteOfDay = minuteOfDay(cal);
		
		List<TimeInterval> timeIntervals = specialDays.get(dayKey);
		if (timeIntervals != null) {
			for (int i = timeIntervals.size() -1; i >= 0; i--) {
				TimeInterval timeInterval = timeIntervals.get(i);
				if (timeInterval.isLess(minuteOfDay)) {
					cal.add(MINUTE, timeInterval.getEndMinute() - minuteOfDay);
					return;
				}
			}
			
			skipOldNonWorkingPeriodPreviousDay(cal);
		}
		else if (isWorkingWeekDay(cal) && holidays.get(dayKey) == null) {
			timeIntervals = workingTimes.get(cal.get(DAY_OF_WEEK));
			for (int i = timeIntervals.size() - 1; i >= 0; i--) {
				TimeInterval timeInterval = timeIntervals.get(i);
				if (timeInterval.isLess(minuteOfDay)) {
					cal.add(MINUTE, timeInterval.getEndMinute() - minuteOfDay);
					return;
				}
			}
			
			skipOldNonWorkingPeriodPreviousDay(cal);
		}
		else {
			skipOldNonWorkingPeriodPreviousDay(cal);
		}
	}
	
	// Skip previous working times interval, and continue with last minute of previous day
	private void skipOldNonWorkingPeriodPreviousDay(final Calendar cal) {
		cal.set(HOUR_OF_DAY, 23);
		cal.set(MINUTE, 59);
		cal.add(DATE, -1);
		skipOldNonworkingPeriod(cal);
	}	
	
	private int minuteOfDay(Calendar cal) {
		return cal.get(HOUR_OF_DAY) * 60 + cal.get(MINUTE);
	}
	
	private boolean isWorkingWeekDay(Calendar cal) {
		return workingTimes.keySet().contains(cal.get(DAY_OF_WEEK));
	}

        
	// get the Easter Sunday date
	@AdapterOperation(name = "GetEaster")
	public X4Document dogetEaster(final X4Document input) {
		
		final DocumentFactory factory = DocumentFactory.getInstance();
		final Document document = factory.createDocument();
		
		final String easter = readEasterYear(input);
		// A parse error has set the error status; the input is returned as it came.
		if (easter == null) return input;
		createEasterOutput(easter, factory, document);
		return X4DocumentFactory.createX4Document(document, UTF_8.name(), "text/xml");
	}
	
	//read the year for the Easter calculation from the xml-document
	private String readEasterYear(X4Document input) {
		try {
			Document doc = input.getAsDocument();

			// define xpath
			XPath xpathEaster = doc.createXPath("/WorkingTimeCalculator/GetEaster");
			
			//Get the year
			return xpathEaster.selectSingleNode(doc.getRootElement()).getText();
		}
		catch (DocumentException e) {
			this.status.setError();
			// On a parse error the error status is set and null is returned as the year.
			return null;
		}
	}
	
	// Calculate the Easter-sunday 
    // calculate method by Gauss (in a year, of course)
	private Calendar calculateEaster(String easter) {
		int day, month;
		
		// This is Gauss's Easter algorithm for the Gregorian calendar. Example for 2024: p=20,
		// q=6, r=5, x=24, y=5, a=10, b=0, c=1, d=4 and e=5. Then 22+4+5=31, which gives 31 March.
		int year = Integer.parseInt(easter);
		int p = year / 100; 
		int q = p / 3; 
		int r = p / 4; 
		int x = (15 + p - q - r) % 30; 
		int y = (4 + p - r) % 7; 
		int a = year % 19; 
		int b = year % 4;
		int c = year % 7;
		int d = (19 * a + x) % 30; 
		int e = (2 * b + 4 * c + 6 * d + y) % 7;
		
		// The two exception cases would otherwise give 26 and 25 April. They are moved back one
		// week, to 19 and 18 April.
		if ((d == 29) && (e == 6)) { day = 19; month = 4; } 
		else if ((d == 28) && (e == 6)) { day = 18; month = 4; }
		else if ((22 + d + e) < 32) { day = 22 + d + e; month = 3; }
		else { day = d + e - 9; month = 4; }
		
		Calendar ostern = Calendar.getInstance();
		// Calendar months are zero-based. The time of day stays at the current time, but only the
		// date is written out.
		ostern.set(year, month - 1, day);
		return ostern;
	}
	
	//write the Easter Sunday date as a new xml document
	private void createEasterOutput(final String easter, final DocumentFactory factory, final Document document) {
        final Element root = factory.createElement("EasterHolidays");
        document.setRootElement(root);
        Calendar ostern = calculateEaster(easter);
        
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		final Element easterElement = factory.createElement("EasterSunday");
		easterElement.addText(sdf.format(ostern.getTime()));		
        root.add(easterElement);
	}

	@Override
	public void cleanup() throws AdapterException {
	}

	@Override
	public Object getConfigurationBean() {
		return config;
	}

	@Override
	public void init(Status status, long actionId) throws AdapterException {
		// init must run before any operation, since the error paths call status.setError().
		this.status = status;
	}
}
