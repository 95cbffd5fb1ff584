package nl.veltetra.roe.api.amacom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AmacomUtil {
	/**
	 * Format the date according to Amacom's needs
	 */
	public static String formatDate(Date pDateTime) {
		// SimpleDateFormat keeps mutable state, so each call builds its own formatter instead of
		// sharing one.
		DateFormat lDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		// Formatting in GMT makes the zzz field print the zone as GMT.
		lDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return lDateFormat.format(pDateTime);
	}
}
