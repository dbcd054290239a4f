package smile.android.api.util.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerExecutorTest {
    private final TimerExecutor timer = TimerExecutor.getInstance();

    @Test
    public void delayedActionsRunOnTheMainThreadInTheOrderOfTheirDelays() throws Exception {
        List<String> ran = new ArrayList<>();
        timer.setMyAction(() -> ran.add("late")).startWithDelayInGUIThread(300);
        timer.setMyAction(() -> ran.add("early")).startWithDelayInGUIThread(100);
        Thread worker = new Thread(() -> timer.runOnUiThread(() -> ran.add("posted")));
        worker.start();
        worker.join();

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("posted"), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(List.of("posted", "early"), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("posted", "early", "late"), ran);
    }

    @Test
    public void backgroundWorkRunsOffTheMainThreadAfterItsDelay() throws Exception {
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        Thread main = Thread.currentThread();
        long start = System.nanoTime();
        timer.setMyAction(() -> { ran.add("200ms"); done.countDown(); }).startWithDelay(200);
        timer.setMyAction(() -> { ran.add("50ms"); done.countDown(); }).startWithDelay(50);
        timer.start(() -> {
            assertNotSame(main, Thread.currentThread());
            ran.add("now");
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
        assertEquals(List.of("now", "50ms", "200ms"), ran);
    }
}
