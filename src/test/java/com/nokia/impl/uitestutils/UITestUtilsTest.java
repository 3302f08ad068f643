/*
 * Runs a MIDlet in a test suite that drives UITestUtils through a fixed sequence of key, pointer,
 * screenshot and resolution calls. It then checks the suite's output for one trace line per call
 * and checks the saved screenshot file. The JAD property Shots carries the screenshot folder from
 * the test into the MIDlet.
 */
package com.nokia.impl.uitestutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.galrara.j2me.midp.runtimeV2.Suite;

public class UITestUtilsTest {
    /**
     * Runs a UI test on the phone's toolkit, then ends.
     */
    public static class Tester extends MIDlet {
        protected void startApp() {
            UITestUtils utils = new UITestUtils();
            // The folder comes from the JAD property that the test sets, and the output is
            // expected to trace it as the second argument of _startTest.
            utils.startTest(getAppProperty("Shots"));
            utils.triggerKeyPressEvent(new Key(-5, 167));
            utils.triggerPointerDownEvent(10, 20);
            utils.triggerPointerDragEvent(30, 40);
            utils.triggerPointerUpEvent(30, 40);
            // The rectangle runs from (10, 20) to (110, 70), so the test expects area.png to be
            // 100 pixels wide and 50 high.
            System.out.println("screenshot " + utils.getScreenShot("area", 10, 20, 110, 70));
            System.out.println("resolution " + utils.switchResolution(0) + " " + utils.switchResolutionWithDelay(-1)
                + " " + utils.switchResolutionWithDelay(0));
            utils.endTest(true, "keys");
            utils.dispose();
            notifyDestroyed();
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    @Test
    public void aTestDrivesTheToolkitAndTakesAScreenshot() throws Exception {
        Suite suite = new Suite("UITest").midlet(Tester.class);
        File shots = new File(suite.getDir(), "shots");
        Suite.Run run = suite.jad("Shots", shots.getPath()).start(Tester.class);
        assertEquals(0, run.exitCode());
        String output = run.output();
        String[] calls = {"_create [1, 1]", "_startTest [1, " + shots + "]", "_triggerKeyPressEvent [1, -5, 167]",
            "_triggerPointerDownEvent [1, 10, 20]", "_triggerPointerDragEvent [1, 30, 40]",
            "_triggerPointerUpEvent [1, 30, 40]", "screenshot true", "resolution -5 -5 0",
            "_switchResolution [1, 1, 0]", "_endTest [1, true, keys]", "_dispose [1]"};
        // Each expected line is checked only for presence, not for order, and the whole output is
        // the failure message.
        for (int i = 0; i < calls.length; i++) {
            assertTrue(output, output.contains(calls[i]));
        }
        BufferedImage shot = ImageIO.read(new File(shots, "area.png"));
        assertEquals(100, shot.getWidth());
        assertEquals(50, shot.getHeight());
    }
}
