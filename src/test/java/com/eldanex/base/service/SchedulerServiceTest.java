/*
 * Exercises the shared SchedulerService singleton. The tests schedule named work that repeats,
 * replace work by scheduling again under the same name, use the scheduler after the singleton is
 * closed, and match cron expressions against the current minute. All tests get the same instance
 * from getInstance, so each one uses its own work name. Latches and short sleeps check timing
 * without relying on exact run counts.
 */
package com.eldanex.base.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SchedulerServiceTest {

    @Test
    void runsRepeatedlyUntilCancelled() throws Exception {
        SchedulerService s = SchedulerService.getInstance();
        CountDownLatch three = new CountDownLatch(3);
        AtomicInteger runs = new AtomicInteger();
        // The task throws on every run, so the latch reaching zero proves that a failing run does
        // not stop the repeats; the start is now and the period is 20 ms.
        s.scheduleWork("test-repeat", () -> {
            runs.incrementAndGet();
            three.countDown();
            throw new RuntimeException("must not stop the repeats");
        }, Calendar.getInstance(), 20, TimeUnit.MILLISECONDS);
        assertTrue(three.await(5, TimeUnit.SECONDS));

        s.cancelWork("test-repeat");
        // The 50 ms wait lets a run that is already under way finish before the count is sampled;
        // after that, the count must not change over the next 100 ms.
        Thread.sleep(50);
        int after = runs.get();
        Thread.sleep(100);
        assertEquals(after, runs.get());
    }

    @Test
    void reschedulingANameReplacesTheWork() throws Exception {
        SchedulerService s = SchedulerService.getInstance();
        AtomicInteger first = new AtomicInteger();
        CountDownLatch second = new CountDownLatch(1);
        s.scheduleWorkAfterDelay("test-once", first::incrementAndGet, 100, TimeUnit.MILLISECONDS);
        // Scheduling the same name again before the first 100 ms delay ends must cancel the first
        // work; the 200 ms sleep outlasts that delay.
        s.scheduleWorkAfterDelay("test-once", second::countDown, 10, TimeUnit.MILLISECONDS);
        assertTrue(second.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertEquals(0, first.get());
    }

    @Test
    void closedSchedulerIsReplaced() throws Exception {
        SchedulerService.getInstance().close();
        CountDownLatch ran = new CountDownLatch(1);
        // After close, getInstance must still hand out a scheduler that runs work, here with a
        // null start time and a period of zero.
        SchedulerService.getInstance().scheduleWork("test-after-close", ran::countDown, null, 0, TimeUnit.SECONDS);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    void cronMatchesTheCurrentMinute() {
        Calendar now = Calendar.getInstance();
        // Adding 30 and taking the result modulo 60 gives a minute other than the current one: for
        // example, minute 45 gives 15.
        int other = (now.get(Calendar.MINUTE) + 30) % 60;
        // Both five-field and six-field forms are accepted, while three fields are rejected with
        // IllegalArgumentException.
        assertTrue(SchedulerService.runNow("* * * * *"));
        assertTrue(SchedulerService.runNow("0 */1 * * * ?"));
        assertFalse(SchedulerService.runNow(other + " * * * *"));
        assertThrows(IllegalArgumentException.class, () -> SchedulerService.runNow("* * *"));
    }
}
