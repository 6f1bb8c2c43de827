/*
 * Checks that one release of a CountGate of one lets every thread waiting in awaitZero go on. Also
 * checks that the default WorkQueue refuses tasks once it is shut down, while a later
 * getDefaultInstance() returns a queue that accepts them.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WorkQueueTest {

    @Test
    void gateReleasesEveryWaiter() throws Exception {
        CountGate gate = new CountGate(1);
        Thread[] waiters = new Thread[3];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread(gate::awaitZero);
            waiters[i].start();
        }
        // The pause gives the three threads time to block in awaitZero before the count drops.
        Thread.sleep(200);
        gate.release();
        for (Thread waiter : waiters) {
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        }
    }

    @Test
    void aTaskAfterShutdownIsRefused() {
        WorkQueue queue = WorkQueue.getDefaultInstance();
        queue.shutdown();
        assertFalse(queue.execute(() -> { }));
        assertTrue(WorkQueue.getDefaultInstance().execute(() -> { }));
    }
}
