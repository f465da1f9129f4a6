/*
 * Builds display rows for a store's opening hours. mergeDaysToRanges groups consecutive days that
 * share opening and closing times into OpeningHoursDayRange objects, each with a weekday label and
 * an hours label. Days are numbered 0 to 6, and day 7 wraps to 0.
 */
package dk.tallazo.coop.generic.ui.generic;

import android.text.format.DateFormat;

import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.entities.butik.OpeningHours;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityButikCommon extends ActivityWithTopBar {

	public static class OpeningHoursDayRange {
		
		public int startDay;
		public int endDay;
		public String label;
		
		public String fraKlokken;
		public String tilKlokken;
		public String hours;
		
		public Date date = null;

		public static String makeLabelForDayNumbers(int startDay, int endDay) {
			// new Date(0, 0, n) is day n of January 1900, which began on a Monday. So 1 formats as
			// Monday, and 0, which rolls back to 31 December 1899, formats as Sunday.
			Date from = new Date(0, 0, startDay);
			Date till = new Date(0, 0, endDay);
			CharSequence fromDate = DateFormat.format("EEEE", from);
			CharSequence tillDate;
			String label;
			if (startDay != endDay) {
				tillDate = DateFormat.format("EEEE", till);
				label = String.format("%s - %s", fromDate, tillDate);
				label = Util.fixCaseStartFromUpperOthersLower(label);
			} else {
				label = String.format("%s", fromDate);
				label = Util.fixCaseStartFromUpperOthersLower(label);
			}
			
			return label;
		}
		
		public static int convertAndroidDayNumberToApplication(Integer dayNumberFromJSON){
			// Shifts the number down by one and wraps: 1 gives 0, 7 gives 6, and 0 gives 6.
			int positiveModulo = (dayNumberFromJSON - 1 + 7) % 7;
			return positiveModulo;
		}
		
		public static String makeLabelForHours(String from, String till) {
			String label;
			// A closing time is shown only when the opening value is not Lukket; a null from
			// throws NullPointerException.
			if (!from.equals("Lukket"))
				label = String.format("%s - %s", from, till);
			else
				label = String.format("%s", from);
			return label;
		}
		
		public OpeningHoursDayRange(int startDay, int endDay, String from, String till) {
			// Modulo 7 turns the 7 used for the week's last day in mergeDaysToRanges into 0, so it
			// formats like day 0.
			this.endDay = endDay % 7;
			this.startDay = startDay % 7;
			this.fraKlokken = from;
			this.tilKlokken = till;
			label = makeLabelForDayNumbers(this.startDay, this.endDay);
			hours = makeLabelForHours(fraKlokken, tilKlokken);
		}
		
		public OpeningHoursDayRange(int day, Date date, String from, String till) {
			this.date = date;
			this.endDay = day % 7;
			this.startDay = day % 7;
			this.fraKlokken = from;
			this.tilKlokken = till;
			label = makeLabelForException(this.startDay, this.date);
			hours = makeLabelForHours(fraKlokken, tilKlokken);
		}
		
		private String makeLabelForException(int day, Date date) {
			CharSequence dayLabel = DateFormat.format("EEEE", new Date(0, 0, day));
			CharSequence dateLabel = DateFormat.format("dd.MM.yy", date);
			return String.format("%s %s", dayLabel, dateLabel);
		}
		
	}
	
	public List<OpeningHoursDayRange> mergeDaysToRanges(OpeningHours[] openingHours) {
		List<OpeningHoursDayRange> results = new ArrayList<OpeningHoursDayRange>(7);
		
		if (openingHours != null && openingHours.length > 0) {
			// Place the entries in an array according to dagnummer.
			int[] map = new int[8];
			int ix = 0;
			for (OpeningHours oh : openingHours) {
				int dagnummer = oh.dagnummer;
				// map[d] holds the index of the entry whose dagnummer is d. Days with no entry
				// keep index 0, and a dagnummer above 7 throws ArrayIndexOutOfBoundsException.
				map[dagnummer] = ix;
				ix++;
			}
			// Slot 7 mirrors slot 0, so the walk from 1 to 7 ends on day 0's entry.
			map[map.length - 1] = map[0];
			
			// Start at 'Monday' (1) and traverse until the next day is not the same as the previous.
			// Then add a range from the start to the current index - 1
			int start = -1;
			int end = -1;
			for (int i = 1; i < 8; i++) {
				if (start == -1){
					// Start a new range at the current day.
					start = i;
					end = i;
				}
				if (!(openingHours[map[start]].fraKlokken.equals(openingHours[map[i]].fraKlokken) && openingHours[map[start]].tilKlokken.equals(openingHours[map[i]].tilKlokken))) {
					// If not the same add the range from start to the current to the output.
					results.add(new OpeningHoursDayRange(start, end, openingHours[map[start]].fraKlokken, openingHours[map[start]].tilKlokken));
					// And start at the current day.
					start = -1;
					// Stepping back makes the loop revisit day i, which then opens the next range.
					// For example, Monday to Friday 8-20 with Saturday and Sunday 9-18 gives
					// ranges (1,5) and (6,0).
					i--;
				} else {
					end = i;
				}
			}
			// The last open range is never closed inside the loop, so it is added here.
			if (start != -1) {
				results.add(new OpeningHoursDayRange(start, end, openingHours[map[start]].fraKlokken, openingHours[map[start]].tilKlokken));
			}
		}
		
		return results;
	}

}
