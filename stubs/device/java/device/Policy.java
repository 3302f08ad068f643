/*
 * Stand-in phone: the security policy of a protection domain, set by device settings.
 * "policy.<domain>.granted", ".user" and ".denied" list the permissions (comma separated, "*"
 * for every permission the phone knows that the domain's other two lists do not name); an
 * untrusted suite has the domain "untrusted", where by default every permission is asked of the
 * user, and in any other domain every permission is granted. The user's answer is
 * "prompt.<permission>", else "prompt": granted, granted-once, denied, denied-once or dismissed
 * (default granted); "autolaunch.<permission>", else "autolaunch", is the answer for starting a
 * MIDlet on its own (default the user's answer). "blocked.<scheme>" lists the ports that no
 * connection of that scheme may use.
 */
package device;

import com.nokia.mj.impl.vmport.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Policy {
    public static final String[] PERMISSIONS = {
        "javax.microedition.io.Connector.http", "javax.microedition.io.Connector.https",
        "javax.microedition.io.Connector.datagram", "javax.microedition.io.Connector.datagramreceiver",
        "javax.microedition.io.Connector.socket", "javax.microedition.io.Connector.serversocket",
        "javax.microedition.io.Connector.ssl", "javax.microedition.io.Connector.comm",
        "javax.microedition.io.Connector.file.read", "javax.microedition.io.Connector.file.write",
        "javax.microedition.io.Connector.sms", "javax.microedition.io.Connector.cbs",
        "javax.microedition.io.Connector.mms",
        "javax.microedition.io.Connector.bluetooth.client", "javax.microedition.io.Connector.bluetooth.server",
        "javax.microedition.io.Connector.obex.client", "javax.microedition.io.Connector.obex.server",
        "javax.microedition.io.Connector.obex.client.tcp", "javax.microedition.io.Connector.obex.server.tcp",
        "javax.microedition.io.PushRegistry", "javax.microedition.content.ContentHandler",
        "javax.wireless.messaging.sms.send", "javax.wireless.messaging.sms.receive",
        "javax.wireless.messaging.cbs.receive",
        "javax.wireless.messaging.mms.send", "javax.wireless.messaging.mms.receive",
        "com.nokia.mid.Mobinfo.IMSI"};

    public static final int DENIED = 0;
    public static final int DENIED_ONCE = 1;
    public static final int GRANTED = 2;
    public static final int GRANTED_ONCE = 3;
    public static final int DISMISSED = 1001;

    private static final Handles<Policy> sPolicies = new Handles<Policy>();

    private final String iDomain;
    private EventServer iServer;

    private Policy(String aDomain) {
        iDomain = aDomain;
    }

    /**
     * @param aDomain the protection domain, null for an untrusted suite
     * @return the handle of the domain's policy
     */
    public static int create(String aDomain) {
        return sPolicies.put(new Policy(aDomain != null ? aDomain : "untrusted"));
    }

    public static Policy get(int aHandle) {
        return sPolicies.get(aHandle);
    }

    public String[] permissions(String aKind) {
        boolean untrusted = "untrusted".equals(iDomain);
        String fallback = "granted".equals(aKind) && !untrusted || "user".equals(aKind) && untrusted ? "*" : "";
        String value = Settings.get("policy." + iDomain + "." + aKind, fallback).trim();
        if ("*".equals(value)) {
            List<String> all = new ArrayList<String>(Arrays.asList(PERMISSIONS));
            for (String kind : new String[] {"granted", "user", "denied"}) {
                if (!kind.equals(aKind)) {
                    all.removeAll(Arrays.asList(Settings.get("policy." + iDomain + "." + kind, "").split("\\s*,\\s*")));
                }
            }
            return all.toArray(new String[0]);
        }
        return value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
    }

    /**
     * The user's answer for a permission.
     */
    public static int answer(String aPermission) {
        return parse(Settings.get("prompt." + aPermission, Settings.get("prompt", "granted")));
    }

    /**
     * The user's setting for a MIDlet that the phone starts on its own ("autolaunch.<permission>",
     * else "autolaunch"), else the answer for the permission.
     */
    public static int autoLaunchAnswer(String aPermission) {
        String answer = Settings.get("autolaunch." + aPermission, Settings.get("autolaunch", null));
        return answer != null ? parse(answer) : answer(aPermission);
    }

    private static int parse(String aAnswer) {
        String[] answers = {"denied", "denied-once", "granted", "granted-once"};
        for (int i = 0; i < answers.length; i++) {
            if (answers[i].equals(aAnswer)) {
                return i;
            }
        }
        if ("dismissed".equals(aAnswer)) {
            return DISMISSED;
        }
        throw new IllegalArgumentException("Unknown answer " + aAnswer);
    }

    /**
     * @return rows {"NegativePortFilter", scheme, port...}
     */
    public static String[][] connectionFilters() {
        List<String[]> filters = new ArrayList<String[]>();
        for (String key : SystemProperties.JDK.stringPropertyNames()) {
            if (key.startsWith("device.blocked.")) {
                List<String> row = new ArrayList<String>();
                row.add("NegativePortFilter");
                row.add(key.substring("device.blocked.".length()));
                for (String port : SystemProperties.JDK.getProperty(key).split(",")) {
                    row.add(port.trim());
                }
                filters.add(row.toArray(new String[0]));
            }
        }
        return filters.toArray(new String[0][]);
    }

    /**
     * @return Drives.READ | Drives.WRITE: what the domain's suites may do with the path of the
     *         phone aPath ("C:/dir/file"), by the settings "policy.<domain>.read" and ".write",
     *         each the folders where it may (comma separated; default "*", everywhere)
     */
    public int pathAccess(String aPath) {
        int access = 0;
        String[] kinds = {"read", "write"};
        for (int i = 0; i < kinds.length; i++) {
            for (String folder : Settings.get("policy." + iDomain + "." + kinds[i], "*").split("\\s*,\\s*")) {
                folder = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
                if ("*".equals(folder) || aPath.equalsIgnoreCase(folder)
                        || aPath.toUpperCase().startsWith(folder.toUpperCase() + "/")) {
                    access |= 1 << i;
                }
            }
        }
        return access;
    }

    public void setServer(EventServer aServer) {
        iServer = aServer;
    }

    /**
     * Asks the user; the answer comes later, on the policy's event server.
     */
    public void ask(Runnable aAnswered) {
        iServer.post(aAnswered);
    }
}
