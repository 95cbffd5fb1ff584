package nl.veltetra.roe.api.amacom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class AmacomUtil {
	/**
	 * Base address of the Amacom API: the setting amacom.api.url, or the live API when unset.
	 */
	public static String getApiUrl() {
		String lUrl = ConfigurationProperties.get().get("amacom.api.url");
		return lUrl != null ? lUrl : "https://api.quecom.nl/customer/v3";
	}

	/**
	 * Format the date according to Amacom's needs
	 */
	public static String formatDate(Date pDateTime) {
		// SimpleDateFormat keeps mutable state, so each call builds its own formatter instead of
		// sharing one.
		// English names, as an HTTP date needs, whatever the machine's locale.
		DateFormat lDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		// Formatting in GMT makes the zzz field print the zone as GMT.
		lDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return lDateFormat.format(pDateTime);
	}
}
