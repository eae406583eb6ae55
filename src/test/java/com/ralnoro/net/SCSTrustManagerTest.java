/*
 * Checks that SCSTrustManager.tryURL fetches a URL and prints the response body to System.out, by
 * capturing standard output while it requests the StandIn server's root page.
 */
package com.ralnoro.net;

import static org.junit.Assert.assertEquals;

import com.ralnoro.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SCSTrustManagerTest {

    @Test
    public void tryURLPrintsThePage() throws Exception {
        StandIn standIn = new StandIn();
        PrintStream out = System.out;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        System.setOut(new PrintStream(page, true));
        try {
            new SCSTrustManager().tryURL(standIn.url + "/");
        } finally {
            // System.out is restored and the server stopped even if tryURL throws, so later output
            // does not go into the buffer.
            System.setOut(out);
            standIn.stop();
        }
        assertEquals("AdLauncher ad server stand-in", page.toString().trim());
    }
}
