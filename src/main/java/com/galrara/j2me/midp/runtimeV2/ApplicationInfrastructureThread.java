/*
 * Abstract thread type that only passes its parent group and name to ThreadProxy.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.lcdjava.lang.ThreadProxy;

public abstract class ApplicationInfrastructureThread extends ThreadProxy {
    
    public ApplicationInfrastructureThread(com.galrara.lcdjava.lang.ThreadGroup aParent, String aName) {
        super(aParent, aName);
    }
}
