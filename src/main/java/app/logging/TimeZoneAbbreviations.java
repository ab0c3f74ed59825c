/*
 * Maps the device's default time zone ID to a three-letter code from a fixed table that is built
 * once, when the class loads. currentAbbreviation reads TimeZone.getDefault on each call, so a
 * changed zone is seen on the next call. Any ID missing from the table yields null.
 */
package app.logging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneAbbreviations {

    public static final int DEFAULT_OFFSET = 0;

    /**
     * Made unmodifiable after it is filled, so the shared static table cannot change once class
     * initialization is done.
     */
    private static final Map<String, String> ZONE_ABBREVIATIONS;

    static {
        Map<String, String> zoneAbbreviations = new HashMap<>(64);

        zoneAbbreviations.put("Pacific/Apia", "MIT");
        zoneAbbreviations.put("Pacific/Guadalcanal", "SST");
        zoneAbbreviations.put("Australia/Sydney", "AET");
        zoneAbbreviations.put("Australia/Darwin", "ACT");
        zoneAbbreviations.put("Asia/Ho_Chi_Minh", "VST");
        zoneAbbreviations.put("Asia/Dhaka", "BST");
        zoneAbbreviations.put("Asia/Karachi", "PLT");
        zoneAbbreviations.put("Asia/Yerevan", "NET");
        zoneAbbreviations.put("Asia/Tokyo", "JST");
        zoneAbbreviations.put("Asia/Shanghai", "CTT");
        zoneAbbreviations.put("Asia/Kolkata", "IST");
        zoneAbbreviations.put("Africa/Cairo", "ART");
        zoneAbbreviations.put("Africa/Harare", "CAT");
        zoneAbbreviations.put("Africa/Addis_Ababa", "EAT");
        zoneAbbreviations.put("Europe/Paris", "ECT");
        zoneAbbreviations.put("Pacific/Auckland", "NST");

        zoneAbbreviations.put("America/Los_Angeles", "PST");
        zoneAbbreviations.put("America/Phoenix", "PNT");
        zoneAbbreviations.put("America/Chicago", "CST");
        zoneAbbreviations.put("America/Anchorage", "AST");
        zoneAbbreviations.put("America/Indiana/Indianapolis", "IET");
        zoneAbbreviations.put("America/Puerto_Rico", "PRT");
        zoneAbbreviations.put("America/St_Johns", "CNT");
        zoneAbbreviations.put("America/Argentina/Buenos_Aires", "AGT");
        zoneAbbreviations.put("America/Sao_Paulo", "BET");

        // These keys match only when the default zone's ID is exactly that offset string; a zone
        // such as "America/New_York" is not found by its offset.
        zoneAbbreviations.put("-05:00", "EST");
        zoneAbbreviations.put("-07:00", "MST");
        zoneAbbreviations.put("-10:00", "HST");

        ZONE_ABBREVIATIONS = Collections.unmodifiableMap(zoneAbbreviations);
    }

    public static String currentAbbreviation() {
        TimeZone timeZone = TimeZone.getDefault();
        String id = timeZone.getID();
        // The lookup is by exact ID, so an alias such as "Asia/Calcutta" is not matched even
        // though "Asia/Kolkata" is.
        return ZONE_ABBREVIATIONS.get(id);
    }
}
