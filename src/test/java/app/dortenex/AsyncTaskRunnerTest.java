package app.dortenex;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncTaskRunnerTest {

    private static class RecordingTask extends AsyncTaskRunner<String> {
        final List<String> calls = new ArrayList<>();
        final CountDownLatch worked = new CountDownLatch(1);
        Thread backgroundThread;
        Thread resultThread;
        String result;

        @Override
        protected void onPreExecute() {
            calls.add("pre");
        }

        @Override
        protected String doInBackground() {
            backgroundThread = Thread.currentThread();
            worked.countDown();
            return "done";
        }

        @Override
        protected void onPostExecute(String s) {
            calls.add("post");
            resultThread = Thread.currentThread();
            result = s;
        }
    }

    private void runAndDeliver(RecordingTask task, boolean pool) throws InterruptedException {
        if (pool) {
            task.execute2();
        } else {
            task.execute();
        }
        assertEquals("pre", task.calls.get(0));
        assertTrue(task.worked.await(5, TimeUnit.SECONDS));
        long end = System.currentTimeMillis() + 5000;
        while (task.result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void resultArrivesOnTheMainThread() throws InterruptedException {
        for (boolean pool : new boolean[]{false, true}) {
            RecordingTask task = new RecordingTask();
            runAndDeliver(task, pool);
            assertEquals("done", task.result);
            assertSame(Looper.getMainLooper().getThread(), task.resultThread);
            assertNotSame(Looper.getMainLooper().getThread(), task.backgroundThread);
            assertEquals(2, task.calls.size());
        }
    }

    @Test
    public void onLocationLoadedReceivesTheResultWhenOnPostExecuteIsNotOverridden() throws InterruptedException {
        final String[] got = new String[1];
        final CountDownLatch worked = new CountDownLatch(1);
        AsyncTaskRunner<String> task = new AsyncTaskRunner<String>() {
            @Override
            protected String doInBackground() {
                worked.countDown();
                return "stop";
            }

            @Override
            protected void onLocationLoaded(String s) {
                got[0] = s;
            }
        };
        task.execute2();
        assertTrue(worked.await(5, TimeUnit.SECONDS));
        long end = System.currentTimeMillis() + 5000;
        while (got[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("stop", got[0]);
    }
}
