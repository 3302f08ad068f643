/*
 * Prints the Hello-Greeting application property, then reads /hello.txt from its JAR, prints the
 * trimmed UTF-8 text, and ends itself within startApp.
 */
package example;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The example MIDlet: it greets, reads a resource of its JAR, and ends.
 */
public class Hello extends MIDlet {
    protected void startApp() {
        System.out.println("Hello: " + getAppProperty("Hello-Greeting"));
        try {
            InputStream in = getClass().getResourceAsStream("/hello.txt");
            // The buffer is sized by available(); a missing resource leaves in null, and the
            // exception that follows is caught below.
            byte[] text = new byte[in.available()];
            in.read(text);
            in.close();
            System.out.println("Hello: hello.txt says " + new String(text, "UTF-8").trim());
        } catch (Exception e) {
            System.out.println("Hello: no hello.txt: " + e);
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean aUnconditional) {
        System.out.println("Hello: destroyed");
    }
}
