/*
 * Starts a MIDlet that prints its application id and domain, registers UI toolkits and asks the
 * runtime to exit, then checks the printed lines. The domain comes from the suite setting
 * "domain", and the two tests pair two settings with the domain names they are expected to be
 * reported as.
 */
package com.nokia.mj.impl.runtime.rtport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.galrara.j2me.midp.runtimeV2.Suite;

public class RuntimeInfoTest {
    /**
     * Reads its runtime information, registers toolkits, then has the runtime end it by its uid.
     */
    public static class Info extends MIDlet {
        protected void startApp() {
            RuntimeInfo info = RuntimeInfoFactory.getRuntimeInfo();
            System.out.println("id " + info.getApplicationId() + " domain " + info.getApplicationDomain());
            UiToolkitRegister register = info.getUiToolkitRegister();
            register.registerUiToolkit("eSWT");
            // A second toolkit after eSWT is expected to be refused with a RuntimeException, which
            // leaves only eSWT registered.
            try {
                register.registerUiToolkit("LCDUI");
            } catch (RuntimeException e) {
                System.out.println("refused " + e.getMessage());
            }
            System.out.println("toolkits " + java.util.Arrays.asList(register.getRegisteredUiToolkits()));
            int uid = info.getApplicationUid();
            // An exit request with another uid comes first, and then one with the MIDlet's own
            // uid; the test expects destroyApp to be called with true.
            info.notifyExitCmd(uid + 1);
            info.notifyExitCmd(uid);
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
            System.out.println("destroyed " + aUnconditional);
        }
    }

    @Test
    public void theRuntimeTellsTheMIDletAndEndsItByItsUid() throws Exception {
        Suite.Run run = new Suite("Info").midlet(Info.class).setting("domain", "*TTPD*").start(Info.class);
        assertEquals(0, run.exitCode());
        String output = run.output();
        assertTrue(output, output.contains("id Info domain ITPD\n"));
        assertTrue(output, output.contains("refused Only one UI toolkit can be used at a time.\n"));
        assertTrue(output, output.contains("toolkits [eSWT]\n"));
        assertTrue(output, output.contains("destroyed true\n"));
    }

    @Test
    public void anUnmappedDomainIsAnUnidentifiedThirdParty() throws Exception {
        // Only the reported domain is checked here: the setting "operator" is expected to come out
        // as UTPD.
        String output = new Suite("Info").midlet(Info.class).setting("domain", "operator").start(Info.class)
            .waitFor("destroyed");
        assertTrue(output, output.contains("id Info domain UTPD\n"));
    }
}
