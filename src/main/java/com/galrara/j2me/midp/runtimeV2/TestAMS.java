package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;

/**
 * AMS used when the runtime is started by a test harness (-test): a full AMS that needs no suite
 * id or incarnation.
 */
final class TestAMS extends AMS {
    TestAMS() {
        // Uses the shared runtime and framework with a default AMSPolicy.
        super(Runtime.RUNTIME, Framework.getFramework(), new AMSPolicy());
    }
}
