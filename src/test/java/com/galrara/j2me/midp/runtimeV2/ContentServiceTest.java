package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.content.BasicIntent;
import com.galrara.j2me.framework.service.content.BasicRole;
import com.galrara.j2me.framework.service.content.ContentService;
import com.galrara.j2me.framework.service.content.Intent;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ContentServiceTest {
    public static class Fetcher extends MIDlet {
        private static final ContentService CONTENT = (ContentService) Framework.getFramework().getService(
            "com.galrara.j2me.framework.service.content.ContentService");

        protected void startApp() {
            String http = getAppProperty("Test-URL");
            System.out.println("http " + get(http, BasicIntent.ACCESS_CHECK)
                + ", file " + get("file:///C:/notes.txt", BasicIntent.ACCESS_CHECK)
                + ", file read " + get("file:///C:/notes.txt", BasicIntent.READ)
                + ", unknown " + get("nowhere:at/all", BasicIntent.ACCESS_CHECK));
            notifyDestroyed();
        }

        private static String get(String aURI, Intent aIntent) {
            try {
                CONTENT.getContent(aURI, aIntent, BasicRole.CONTENT_HANDLER_CLIENT, null, null).ensureAccess();
                return "allowed";
            } catch (Exception e) {
                return e.getClass().getSimpleName();
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    @Test
    public void checksAccessAndReadsContent() throws Exception {
        Suite.Run run = new Suite("Content").midlet(Fetcher.class).jad("Test-URL", "http://127.0.0.1:8080/notes.txt")
            .setting("prompt.javax.microedition.io.Connector.file.read", "denied").start(Fetcher.class);
        assertEquals(0, run.exitCode());
        String output = run.output();
        assertTrue(output, output.contains(
            "http allowed, file SecurityException, file read IOException, unknown ConnectionNotFoundException"));
    }
}
