/*
 * Checks AdInTransit and how AdLauncherFrame uses it: equality and hash code go by ad id alone, a
 * blank ad id is refused, and the frame refuses a second transfer of the same ad until the first
 * is removed. A second test makes progress calls from a thread other than the event thread, as
 * JGit does. It checks that the label and bar change only on the event dispatch thread, and that
 * cancel marks the transfer cancelled and interrupts the thread given to it.
 */
package com.ralnoro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.net.exception.AdLauncherFrameException;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.Test;

public class AdInTransitTest {

    @Test
    public void equalByAdIdAndRefusedTwiceByTheFrame() throws Exception {
        AdInTransit ait = new AdInTransit("1001", "5001", Thread.currentThread());
        // Same ad id with a different order id and no thread still compares equal.
        assertEquals(ait, new AdInTransit("1001", "other", null));
        assertEquals(ait.hashCode(), new AdInTransit("1001", "other", null).hashCode());
        assertFalse(ait.equals(new AdInTransit("1002", "5001", null)));
        try {
            // A whitespace-only ad id makes the constructor throw InvalidParameterException.
            new AdInTransit(" ", "5001", null);
            fail("a blank ad id must be refused");
        } catch (InvalidParameterException expected) {
        }

        // A frame built with a null argument is enough to track transfers; it is disposed at the
        // end.
        AdLauncherFrame frame = new AdLauncherFrame(null);
        frame.createAdInTransit(ait);
        try {
            frame.createAdInTransit(new AdInTransit("1001", "5001", null));
            fail("an ad already in transit must be refused");
        } catch (AdLauncherFrameException expected) {
        }
        // After removal by ad id, the same object can be added again.
        frame.removeAdInTransit("1001");
        frame.createAdInTransit(ait);
        frame.dispose();
    }

    /** Waits until the event dispatch thread has run what was passed to it before. */
    private static void settle() throws Exception {
        // invokeAndWait on an empty task returns only after every event queued earlier has run, so
        // updates posted by AdInTransit are visible to the assertions that follow.
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
            }
        });
    }

    @Test
    public void showsProgressOnTheEventThreadAndCancelInterruptsItsThread() throws Exception {
        AdInTransit ait = new AdInTransit("1001", "5001", Thread.currentThread());
        // Component 0 of the panel is taken as the label and component 1 as the progress bar; the
        // casts fail if that layout changes.
        JLabel label = (JLabel) ait.getSingleAdInTransitPanel().getComponent(0);
        JProgressBar bar = (JProgressBar) ait.getSingleAdInTransitPanel().getComponent(1);
        final List<String> offEventThread = new ArrayList<String>();
        // Collects any text change made off the event thread; the list must stay empty.
        label.addPropertyChangeListener("text", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if (!EventQueue.isDispatchThread()) {
                    offEventThread.add((String) evt.getNewValue());
                }
            }
        });

        // JGit reports progress on the transfer thread, here the test's own
        ait.beginTask("Receiving objects", 4);
        // update gives the work done so far, so 2 of a total of 4 puts the bar at 50 percent once
        // the posted change has run.
        ait.update(2);
        settle();
        assertFalse(bar.isIndeterminate());
        assertEquals(50, bar.getValue());
        assertEquals("Receiving objects", label.getText());
        ait.endTask();
        settle();
        // endTask puts Finished in front of the task name.
        assertEquals("Finished Receiving objects", label.getText());
        // A total of 0 means the amount of work is unknown, so the bar turns indeterminate.
        ait.beginTask("Counting objects", 0);
        ait.update(7);
        settle();
        assertTrue(bar.isIndeterminate());
        assertEquals(new ArrayList<String>(), offEventThread);

        assertFalse(ait.isCancelled());
        // The test's own thread was given as the transfer thread, so cancelling interrupts it.
        ait.cancelActionPerformed(null);
        assertTrue(ait.isCancelled());
        // Thread.interrupted reads and clears the flag, so the test thread is not left
        // interrupted. isCancelled stays true afterwards, so it does not depend on that flag.
        assertTrue(Thread.interrupted());
        assertTrue(ait.isCancelled());
    }
}
