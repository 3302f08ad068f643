/*
 * Answers requests for device-information properties by mapping each property name to an integer
 * id and reading the value through native methods. getProperty first runs access checks for the
 * IMSI and MSISDN names. It then looks the name up in a static table that is filled when the class
 * loads. Date and time formats are built from two native reads (format and separator), network
 * access also passes the current suite id, and every other known name takes one native call. An
 * unknown name yields a null value.
 */
package com.nokia.mj.impl.rt.properties.mobinfo;

import com.nokia.mj.impl.rt.DynamicProperty;
import com.nokia.mj.impl.rt.DynamicPropertyInfo;
import com.nokia.mj.impl.runtime.rtport.RuntimeInfo;
import com.nokia.mj.impl.runtime.rtport.RuntimeInfoFactory;
import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.midp.runtime.MIDletSuiteAMS;
import com.galrara.midp.runtime.Security;

import java.util.Hashtable;

// Native library j9_23_mobinfo contains the implementations of the native methods below
public class DynamicPropertyHandler implements DynamicProperty
{
    /**
     * Static initializers run in textual order, so the library holding the native methods is
     * loaded as soon as the class initializes, before any call reaches _getProperty or
     * _getPropertyMsid.
     */
    static
    {
        VmPort.getInstance().System_loadLibrary("j9_23_mobinfo"); // Static Nokia specific library loading
    }

    /**
     * Passed as both the first and second argument to Security.ensurePermission when the IMSI
     * property is requested.
     */
    private static final String MOBINFO_IMSI_READ_PERMISSION = "com.nokia.mid.Mobinfo.IMSI";
    private static final String[] permArgs = {""}; // needed for auth

    // Property names
    private static String COM_NOKIA_MID_BATTERYLEVEL = "com.nokia.mid.batterylevel";
    private static String COM_NOKIA_MID_COUNTRYCODE = "com.nokia.mid.countrycode";
    private static String COM_NOKIA_MID_IMEI = "com.nokia.mid.imei";
    private static String COM_NOKIA_MID_IMSI = "com.nokia.mid.imsi";
    private static String COM_NOKIA_MID_NETWORKAVAILABILITY = "com.nokia.mid.networkavailability";
    private static String COM_NOKIA_MID_NETWORKID = "com.nokia.mid.networkid";
    private static String COM_NOKIA_MID_NETWORKSIGNAL = "com.nokia.mid.networksignal";
    private static String COM_NOKIA_MID_DATEFORMAT = "com.nokia.mid.dateformat";
    private static String COM_NOKIA_MID_TIMEFORMAT = "com.nokia.mid.timeformat";
    private static String COM_NOKIA_NETWORK_ACCESS = "com.nokia.network.access";
    private static String COM_NOKIA_MID_NETWORKSTATUS = "com.nokia.mid.networkstatus";
    private static String COM_NOKIA_MID_CELLID = "com.nokia.mid.cellid";
    private static String COM_NOKIA_MID_MSISDN = "com.nokia.mid.msisdn";

    // Property ids passed to the native side
    public static final int BATTERY_LEVEL = 0x0000;
    public static final int COUNTRY_CODE = 0x0001;
    public static final int IMEI = 0x0002;
    public static final int IMSI = 0x0003;
    public static final int NETWORK_AVAILABILITY = 0x0004;
    public static final int NETWORK_ID = 0x0005;
    public static final int NETWORK_SIGNAL = 0x0006;
    public static final int DATE_FORMAT = 0x0007;
    /**
     * DATE_SEPARATOR and TIME_SEPARATOR have no property name in the table below. They are only
     * read internally while building the date and time format patterns.
     */
    public static final int DATE_SEPARATOR = 0x0008;
    public static final int TIME_FORMAT = 0x0009;
    public static final int TIME_SEPARATOR = 0x000A;
    public static final int NETWORK_ACCESS = 0x000B;
    public static final int NETWORK_STATUS = 0x000C;
    public static final int CELL_ID = 0x000D;
    public static final int MSISDN = 0x000E;

    /**
     * Maps each property name string to its boxed id. It is filled once in the static block below
     * and only read afterwards, so a name missing from it leaves the value null.
     */
    private static Hashtable iPropertyKeys = new Hashtable();

    /**
     * Returns the raw native value for an id. The format branches check both of their reads for
     * null before using them.
     */
    private static native String _getProperty(int aProp);

    /* For Network Access MIDlet suite UID is needed */
    private static native String _getPropertyMsid(int aProp, int aUid);

    /**
     * Registers thirteen public names. The two separator ids are left out on purpose, so they
     * cannot be requested directly.
     */
    static
    {
        // Hashtable initialization.
        iPropertyKeys.put(COM_NOKIA_MID_BATTERYLEVEL, new Integer(BATTERY_LEVEL));
        iPropertyKeys.put(COM_NOKIA_MID_COUNTRYCODE, new Integer(COUNTRY_CODE));
        iPropertyKeys.put(COM_NOKIA_MID_IMEI, new Integer(IMEI));
        iPropertyKeys.put(COM_NOKIA_MID_IMSI, new Integer(IMSI));
        iPropertyKeys.put(COM_NOKIA_MID_NETWORKAVAILABILITY,
                          new Integer(NETWORK_AVAILABILITY));
        iPropertyKeys.put(COM_NOKIA_MID_NETWORKID, new Integer(NETWORK_ID));
        iPropertyKeys.put(COM_NOKIA_MID_NETWORKSIGNAL,
                          new Integer(NETWORK_SIGNAL));
        iPropertyKeys.put(COM_NOKIA_MID_DATEFORMAT, new Integer(DATE_FORMAT));
        iPropertyKeys.put(COM_NOKIA_MID_TIMEFORMAT, new Integer(TIME_FORMAT));
        iPropertyKeys.put(COM_NOKIA_NETWORK_ACCESS, new Integer(NETWORK_ACCESS));
        iPropertyKeys.put(COM_NOKIA_MID_NETWORKSTATUS,
                          new Integer(NETWORK_STATUS));
        iPropertyKeys.put(COM_NOKIA_MID_CELLID, new Integer(CELL_ID));
        iPropertyKeys.put(COM_NOKIA_MID_MSISDN, new Integer(MSISDN));
    }

    public DynamicPropertyHandler()
    {
    }

    /**
     * Fills in the value and the static flag for the requested name. Both access checks come
     * before any table lookup or native read, so a rejected request exits by exception without
     * touching the native side.
     */
    public void getProperty(DynamicPropertyInfo aDynamicPropertyInfo)
    {
        String property = aDynamicPropertyInfo.getPropertyName();

        if (property.equals(COM_NOKIA_MID_IMSI))
        {
            // check permissions for IMSI
            Security.ensurePermission(MOBINFO_IMSI_READ_PERMISSION,
                                      MOBINFO_IMSI_READ_PERMISSION, permArgs);
        }
        // Only operator and manufacturer domain suites may read MSISDN. Identified and
        // unidentified third-party domains get a SecurityException.
        if (property.equals(COM_NOKIA_MID_MSISDN))
        {
            // check domain
            RuntimeInfo info = RuntimeInfoFactory.getRuntimeInfo();
            String domain = info.getApplicationDomain();
            // Reference comparison works because getApplicationDomain returns these same interned
            // constants, an unmapped domain as the unidentified third party one.
            if (!(domain == RuntimeInfo.OPERATOR_DOMAIN
                    || domain == RuntimeInfo.MANUFACTURER_DOMAIN))
            {
                // MSISDN property allowed only for operator and manufacturer domain suites
                throw new SecurityException();
            }
        }

        String v = null;
        // Defaults every result, including unknown names, to dynamic. Only the IMEI/IMSI branch
        // below changes it.
        aDynamicPropertyInfo.setIsPropertyValueStatic(false);

        Integer key = (Integer) iPropertyKeys.get(property);
        if (key != null)
        {
            int id = key.intValue();
            // Example: format "European" with separator "." gives "dd.MM.yyyy", and "Japanese"
            // with "-" gives "yyyy-MM-dd". A format word matching none of the three, or a null
            // from either read, leaves v null.
            if (id == DATE_FORMAT)
            {
                String dateSeparator =
                    _getProperty(DynamicPropertyHandler.DATE_SEPARATOR);
                String dateFormat =
                    _getProperty(DynamicPropertyHandler.DATE_FORMAT);
                if (dateFormat != null && dateSeparator != null)
                {
                    if (dateFormat.equalsIgnoreCase("American"))
                    {
                        v = "MM" + dateSeparator + "dd" + dateSeparator + "yyyy";
                    }
                    else if (dateFormat.equalsIgnoreCase("European"))
                    {
                        v = "dd" + dateSeparator + "MM" + dateSeparator + "yyyy";
                    }
                    else if (dateFormat.equalsIgnoreCase("Japanese"))
                    {
                        v = "yyyy" + dateSeparator + "MM" + dateSeparator + "dd";
                    }
                }
            }
            else if (id == TIME_FORMAT)
            {
                String timeSeparator =
                    _getProperty(DynamicPropertyHandler.TIME_SEPARATOR);
                String timeFormat =
                    _getProperty(DynamicPropertyHandler.TIME_FORMAT);
                // Example: "12h" with separator ":" gives "hh:mm a", and "24h" gives "HH:mm".
                // Matching ignores case, as in the date branch.
                if (timeFormat != null && timeSeparator != null)
                {
                    if (timeFormat.equalsIgnoreCase("12h"))
                    {
                        v = "hh" + timeSeparator + "mm" + " a";
                    }
                    else if (timeFormat.equalsIgnoreCase("24h"))
                    {
                        v = "HH" + timeSeparator + "mm";
                    }
                }
            }
            else if (id == NETWORK_ACCESS)
            {
                // Get MIDlet suite UID to be able to check possible net conf
                int uid = MIDletSuiteAMS.getMIDletSuiteId();
                // This is the only property whose native read also receives the current MIDlet
                // suite id.
                v = _getPropertyMsid(DynamicPropertyHandler.NETWORK_ACCESS, uid);
            }
            else
            {
                // Every remaining known name maps to an id that the native side reads directly.
                v = _getProperty(id);
            }
            // All properties are dynamic except IMSI and IMEI.
            if (id == IMEI || id == IMSI)
            {
                // Marks the value static whatever was read, including a null.
                aDynamicPropertyInfo.setIsPropertyValueStatic(true);
            }
        }
        // Set on every path, so an unknown name or an unmatched format ends with a null value.
        aDynamicPropertyInfo.setPropertyValue(v);
    }


}
