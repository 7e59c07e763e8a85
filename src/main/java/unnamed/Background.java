package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Work off the main thread: a pool for tasks, and one ordered thread for posts. */
public class Background {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static Handler handler;

    public static Executor getExecutor() {
        return executor;
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /** Runs the task on the background thread, after those posted before it. */
    public static synchronized void post(Runnable task) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.post(task);
    }
}
