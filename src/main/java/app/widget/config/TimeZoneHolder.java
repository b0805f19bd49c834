package app.widget.config;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeZoneHolder {

	/**
	 * Raw offset 0 and no daylight rules, so this never shifts.
	 */
	private static TimeZone fixedZone = new SimpleTimeZone(0, "13256");
	
	private static boolean enabled;
}
