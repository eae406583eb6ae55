/*
 * Checks how QueueManager runs queued tasks. Tasks added while a worker is busy run on that same
 * thread, in order, and an interrupt left by one task does not reach the next. Once the queue is
 * empty the worker ends, so a later task gets a new thread. Latches order the steps: the first
 * task blocks until the second has been queued.
 */
package com.ralnoro.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class QueueManagerTest {

    @Test
    public void runsRequestsInOrderOnOneWorkerThatEndsWhenIdle() throws Exception {
        QueueManager queueManager = new QueueManager();
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        // Records the thread that ran each of the three tasks so the test can compare them.
        final Thread[] workers = new Thread[3];
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch added = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(2);
        queueManager.addToQueue(new Runnable() {

            public void run() {
                workers[0] = Thread.currentThread();
                started.countDown();
                try {
                    // Holds the first task until the second is queued, so the second is taken from
                    // the queue by the running worker.
                    added.await();
                } catch (InterruptedException ex) {
                }
                ran.add("first");
                // as Cancel does
                Thread.currentThread().interrupt();
            }
        });
        started.await();
        queueManager.addToQueue(new Runnable() {

            public void run() {
                workers[1] = Thread.currentThread();
                // Records the interrupt flag the second task sees. The expected false shows the
                // flag set at the end of the first task is cleared before the next task runs.
                ran.add("second, interrupted " + Thread.currentThread().isInterrupted());
                done.countDown();
            }
        });
        added.countDown();
        // With both tasks done and the queue empty, the worker is expected to end; join waits up
        // to five seconds for that.
        workers[0].join(5000);
        assertFalse(workers[0].isAlive());
        assertSame(workers[0], workers[1]);
        assertEquals(Arrays.asList("first", "second, interrupted false"), ran);

        queueManager.addToQueue(new Runnable() {

            public void run() {
                workers[2] = Thread.currentThread();
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // A task added after the first worker ended runs on a different thread.
        assertFalse(workers[0] == workers[2]);
    }
}
