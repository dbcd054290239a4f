package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTest {
    @Test
    public void tracksTheResumedActivityAndWhetherAllWereClosed() throws Exception {
        // the count is kept across the tests of this class loader: start from none
        java.lang.reflect.Field count = Foreground.class.getDeclaredField("createdActivities");
        count.setAccessible(true);
        count.setInt(null, 0);
        java.lang.reflect.Field closed = Foreground.class.getDeclaredField("allActivitiesClosed");
        closed.setAccessible(true);
        closed.setBoolean(null, true);
        Foreground.init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        // still "closed" while the first activity comes up, until one is resumed
        assertTrue(Foreground.isAllActivitiesIsClosed());
        first.resume();
        assertEquals(first.get(), Foreground.currentResumedActivity);
        assertFalse(Foreground.isAllActivitiesIsClosed());

        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class);
        first.pause();
        assertNull(Foreground.currentResumedActivity);
        second.setup();
        assertEquals(second.get(), Foreground.currentResumedActivity);
        first.stop().destroy();
        assertFalse(Foreground.isAllActivitiesIsClosed());
        second.pause().stop().destroy();
        assertTrue(Foreground.isAllActivitiesIsClosed());
    }
}
