/*
 * Answers RuntimeInfo queries for the MIDP runtime by asking MIDletSuiteAMS about the current
 * application: its name, UID, protection domain, and shutdown by UID. Each instance creates one
 * toolkit register at construction and returns that same object every time. The domain query turns
 * platform protection-domain codes into the four RuntimeInfo domain constants.
 */
package com.nokia.mj.impl.runtime.rtport.midp;

import com.nokia.mj.impl.runtime.rtport.RuntimeInfo;
import com.nokia.mj.impl.runtime.rtport.UiToolkitRegister;
import com.galrara.j2me.midp.runtimeV2.Application;
import com.galrara.midp.runtime.MIDletSuiteAMS;

/**
 * RuntimeInfo implementation for MIDP runtime
 *
 */
public class RuntimeInfoImpl implements RuntimeInfo
{
    private UiToolkitRegister toolkitRegister = null;

    /**
     * Compared with equals against the platform protection domain. Both operator codes collapse
     * into the single operator constant.
     */
    private final String TRUSTED_THIRD_PARTY_DOMAIN         = "*TTPD*";
    private final String MANUFACTURER_DEFINED_DOMAIN        = "*MFD*";
    private final String OPERATOR_SIM_DOMAIN                = "*ODOPD*";
    private final String OPERATOR_DEVICE_DOMAIN             = "*OPD*";

    public RuntimeInfoImpl()
    {
        // Built once per instance and kept for its lifetime, so every caller of
        // getUiToolkitRegister shares this register's state.
        toolkitRegister = new UiToolkitRegisterImpl(this);
    }

    public UiToolkitRegister getUiToolkitRegister()
    {
        return toolkitRegister;
    }

    public Object getApplicationId()
    {
        return MIDletSuiteAMS.getCurrentApplication().getContainer().getName();
    }

    public int getApplicationUid()
    {
        // Reads the current application at call time, so the result follows whichever application
        // MIDletSuiteAMS reports then.
        return MIDletSuiteAMS.getCurrentApplication().getUID();
    }

    public String getApplicationDomain()
    {
        // A null domain, or a value matching none of the known codes, maps to unidentified third
        // party, so callers always receive one of the RuntimeInfo constants.
        String protectionDomain = MIDletSuiteAMS.getProtectionDomain();
        // conversion of s60 domain (protectionDomain) to JtMI public api format
        if (protectionDomain == null)
        {
            return RuntimeInfo.UNIDENTIFIED_THIRD_PARTY_DOMAIN;
        }
        else if (protectionDomain.equals(TRUSTED_THIRD_PARTY_DOMAIN))
        {
            return RuntimeInfo.IDENTIFIED_THIRD_PARTY_DOMAIN;
        }
        else if (protectionDomain.equals(OPERATOR_SIM_DOMAIN) ||
                 protectionDomain.equals(OPERATOR_DEVICE_DOMAIN))
        {
            return RuntimeInfo.OPERATOR_DOMAIN;
        }
        // Example: "*OPD*" or "*ODOPD*" returns OPERATOR_DOMAIN above, and "*MFD*" returns
        // MANUFACTURER_DOMAIN here. Any other non-null code falls through to the last return.
        if (protectionDomain.equals(MANUFACTURER_DEFINED_DOMAIN))
        {
            return RuntimeInfo.MANUFACTURER_DOMAIN;
        }

        return RuntimeInfo.UNIDENTIFIED_THIRD_PARTY_DOMAIN;

    }

    public void notifyExitCmd(int aUid)
    {
        // A UID with no matching application returns null, and the exit notification is then
        // ignored.
        Application app = MIDletSuiteAMS.getApplicationByUid(aUid);
        if (app != null)
        {
            app.shutdown();
        }
    }

}
