/*
 * Formats the current local time, such as "Mon, 5 May 12:00", and shows it as the host's status
 * text. update simply calls showCurrentTime, and any Throwable raised while building the text is
 * caught and swallowed.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class TimeStamper {
	
	private AppHost controller;
	
	public TimeStamper(AppHost controller) {
		this.controller = controller;
	}
	
	public final void update() {
		showCurrentTime();
	}
	
	public final void showCurrentTime() {
		try {
		
			Calendar dateNow = Calendar.getInstance();
			
			if (dateNow != null) {
				
				dateNow.setTime(new Date());
				String text = "";
				
				// e.g. Mon, 5 May 12:00
				
				int intPart = 0;
	
				// Calendar day and month constants map to three-letter English names. An unmatched
				// value adds no name, but the separators still follow.
				switch (intPart = dateNow.get(Calendar.DAY_OF_WEEK)) {
	
				case Calendar.SUNDAY:
					text += "Sun";
					break;
	
				case Calendar.MONDAY:
					text += "Mon";
					break;
	
				case Calendar.TUESDAY:
					text += "Tue";
					break;
	
				case Calendar.WEDNESDAY:
					text += "Wed";
					break;
	
				case Calendar.THURSDAY:
					text += "Thu";
					break;
	
				case Calendar.FRIDAY:
					text += "Fri";	
					break;
	
				case Calendar.SATURDAY:		
					text += "Sat";
					break;
	
				default:
					break;
				}
	
				// The day of the month follows without padding, so 5 stays "5".
				text += ", ";
	
				// Day of the month.
				text += dateNow.get(Calendar.DAY_OF_MONTH);
				
				text += " ";

				intPart = dateNow.get(Calendar.MONTH);

				switch (intPart) {

				case Calendar.JANUARY:
					text += "Jan";
					break;

				case Calendar.FEBRUARY:
					text += "Feb";
					break;

				case Calendar.MARCH:
					text += "Mar";
					break;

				case Calendar.APRIL:
					text += "Apr";
					break;

				case Calendar.MAY:
					text += "May";
					break;

				case Calendar.JUNE:
					text += "Jun";	
					break;

				case Calendar.JULY:		
					text += "Jul";
					break;

				case Calendar.AUGUST:		
					text += "Aug";
					break;

				case Calendar.SEPTEMBER:		
					text += "Sep";
					break;

				case Calendar.OCTOBER:		
					text += "Oct";
					break;

				case Calendar.NOVEMBER:		
					text += "Nov";
					break;

				case Calendar.DECEMBER:		
					text += "Dec";
					break;

				default:
					break;
				}

				text += " ";

				intPart = dateNow.get(Calendar.HOUR_OF_DAY);

				// Hours and minutes are zero-padded to two digits, so 9:05 becomes "09:05".
				if (intPart < 10) {
					text += "0";
				}

				text += intPart;

				text += ":";

				intPart = dateNow.get(Calendar.MINUTE);

				if (intPart < 10) {
					text += "0";
				}

				text += intPart;

				// The status text is set only after the whole string is built.
				controller.showStatus(text);
			}
		}
		catch (Throwable exception) {
			
			String error = "time " + exception;
		}
	}
	
}
