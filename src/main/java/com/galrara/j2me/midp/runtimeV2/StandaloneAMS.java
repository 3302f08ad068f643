package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;

/**
 * AMS used when the runtime is started without a suite id and incarnation; its suite is
 * untrusted.
 */
final class StandaloneAMS extends AMS {

    /**
     * Constructor.
     */
    protected StandaloneAMS() {
        super(Runtime.RUNTIME, Framework.getFramework(), new AMSPolicy());
    }

    /**
     * Returns the trust level of this AMS.
     */
    protected int getTrustLevel() {
        return TL_NONE;
    }

}
