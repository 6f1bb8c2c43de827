/*
 * Checks that ElapsedTimer.elapsed() grows while the timer runs, reading about 300 ms after a 300
 * ms sleep, and that after stop() it keeps returning the value stop() gave.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ElapsedTimerTest {

    @Test
    void measuresWhileRunningAndFreezesWhenStopped() throws Exception {
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        Thread.sleep(300);
        long running = timer.elapsed();
        assertTrue(running >= 290 && running < 2000, "elapsed " + running);
        long stopped = timer.stop();
        Thread.sleep(100);
        assertEquals(stopped, timer.elapsed());
    }
}
