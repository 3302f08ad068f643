package com.nokia.mj.impl.runtime.rtport;

/**
 * Base interface for runtime specific info. All runtime must implement
 * this interface
 *
 */
public interface RuntimeInfo
{
    /**
     * Short domain codes returned by getApplicationDomain. Callers compare them with ==, so
     * implementations must return these constants rather than equal copies.
     */
    String MANUFACTURER_DOMAIN              = "MFD";
    String IDENTIFIED_THIRD_PARTY_DOMAIN    = "ITPD";
    String OPERATOR_DOMAIN                  = "OPD";
    String UNIDENTIFIED_THIRD_PARTY_DOMAIN  = "UTPD";

    /**
     * UI toolkit register
     *
     */
    UiToolkitRegister getUiToolkitRegister();

    /**
     * Application identifier, this is valid only for application context,
     * there is no need for it in library context
     */
    Object getApplicationId();

    /**
     * Application native identifier, this is valid only for application context,
     * there is no need for it in library context
     */
    int getApplicationUid();

    /**
     * Application domain, this is valid only for application context
     * there is no need for it in library context
     */
    String getApplicationDomain();

    /**
     * Exit command was selected from UI toolkit and this must be notified to
     * runtime
     */
    void notifyExitCmd(int aUid);
}
