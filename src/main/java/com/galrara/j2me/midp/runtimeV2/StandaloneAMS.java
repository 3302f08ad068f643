package com.galrara.j2me.midp.runtimeV2;

/**
 * AMS used when the runtime is started without an external AMS.
 */
final class StandaloneAMS extends AMS {

    /**
     * Constructor.
     */
    protected StandaloneAMS() {
        // The standalone AMS has no external AMS connection, so all parent arguments are null.
        super(null, null, null); 
    }

    /**
     * Nothing needs to be initialized for the standalone AMS.
     * 
     * @param aArgs the command line arguments to the AMS.
     */
    protected void initializeSystemAMS(Args aArgs) {
    }

    /**
     * Returns the trust level of this AMS.
     */
    protected int getTrustLevel() {
        return 1;
    }

}
