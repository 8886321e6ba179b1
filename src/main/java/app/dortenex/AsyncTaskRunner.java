package app.dortenex;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background task in place of AsyncTask: onPreExecute on the calling (main) thread,
 * doInBackground on a worker thread, onPostExecute with its result on the main thread.
 */
public abstract class AsyncTaskRunner<Result> {

    /** One task after another, in the order they were started. */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    /** Tasks run side by side. */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground();

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
        onLocationLoaded(result);
    }

    /** Second name of the result slot, used by tasks that load one location. */
    protected void onLocationLoaded(Result result) {
    }

    /** Starts the task on the serial worker. */
    public void execute() {
        run(SERIAL);
    }

    /** Starts the task on the shared pool, alongside other tasks. */
    public void executeInParallel() {
        run(POOL);
    }

    private void run(Executor executor) {
        onPreExecute();
        executor.execute(() -> {
            final Result result = doInBackground();
            MAIN.post(() -> onPostExecute(result));
        });
    }
}
