/*
 * Stand-in phone: the natives of com.nokia.mj.impl.rt.properties.mobinfo.DynamicPropertyHandler,
 * the phone's information, from its settings: batterylevel, countrycode, imei, imsi,
 * networkavailability, networkid, networksignal, dateformat (American, European or Japanese),
 * dateseparator, timeformat (12h or 24h), timeseparator, networkstatus, cellid, msisdn, and
 * networkaccess.<suite id> or networkaccess. An unset one is unknown (null).
 */
package device.com.nokia.mj.impl.rt.properties.mobinfo;

import device.Settings;

public final class DynamicPropertyHandler {
    // The settings, by property id.
    private static final String[] NAMES = {"batterylevel", "countrycode", "imei", "imsi",
        "networkavailability", "networkid", "networksignal", "dateformat", "dateseparator",
        "timeformat", "timeseparator", "networkaccess", "networkstatus", "cellid", "msisdn"};

    public static String _getProperty(int aProp) {
        return aProp >= 0 && aProp < NAMES.length ? Settings.get(NAMES[aProp], null) : null;
    }

    public static String _getPropertyMsid(int aProp, int aUid) {
        String name = NAMES[aProp];
        return Settings.get(name + "." + aUid, Settings.get(name, null));
    }
}
