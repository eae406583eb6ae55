package com.ralnoro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.net.exception.AdLauncherFrameException;

import java.security.InvalidParameterException;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.Test;

public class AdInTransitTest {

    @Test
    public void equalByAdIdAndRefusedTwiceByTheFrame() throws Exception {
        AdInTransit ait = new AdInTransit("1001", "5001", Thread.currentThread());
        assertEquals(ait, new AdInTransit("1001", "other", null));
        assertEquals(ait.hashCode(), new AdInTransit("1001", "other", null).hashCode());
        assertFalse(ait.equals(new AdInTransit("1002", "5001", null)));
        try {
            new AdInTransit(" ", "5001", null);
            fail("a blank ad id must be refused");
        } catch (InvalidParameterException expected) {
        }

        AdLauncherFrame frame = new AdLauncherFrame(null);
        frame.createAdInTransit(ait);
        try {
            frame.createAdInTransit(new AdInTransit("1001", "5001", null));
            fail("an ad already in transit must be refused");
        } catch (AdLauncherFrameException expected) {
        }
        frame.removeAdInTransit("1001");
        frame.createAdInTransit(ait);
        frame.dispose();
    }

    @Test
    public void showsProgressAndCancelInterruptsItsThread() {
        AdInTransit ait = new AdInTransit("1001", "5001", Thread.currentThread());
        JLabel label = (JLabel) ait.getSingleAdInTransitPanel().getComponent(0);
        JProgressBar bar = (JProgressBar) ait.getSingleAdInTransitPanel().getComponent(1);

        ait.beginTask("Receiving objects", 4);
        ait.update(2);
        assertFalse(bar.isIndeterminate());
        assertEquals(50, bar.getValue());
        assertEquals("Receiving objects", label.getText());
        ait.endTask();
        assertEquals("Finished Receiving objects", label.getText());
        ait.beginTask("Counting objects", 0);
        ait.update(7);
        assertTrue(bar.isIndeterminate());

        assertFalse(ait.isCancelled());
        ait.cancelActionPerformed(null);
        assertTrue(ait.isCancelled());
        assertTrue(Thread.interrupted());
        assertTrue(ait.isCancelled());
    }
}
