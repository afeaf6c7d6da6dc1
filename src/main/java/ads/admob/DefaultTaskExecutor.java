/*
 * Runs work either on a two-thread background pool or on the Android main thread. Posting to the
 * main thread goes through one Handler bound to the main looper, which is created the first time
 * postToMain is called.
 */
package ads.admob;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DefaultTaskExecutor extends TaskExecutor {
    private final Object lock = new Object();
    private ExecutorService ioExecutor = Executors.newFixedThreadPool(2);

    @Nullable
    private volatile Handler handler;

    @Override
    public void execute(Runnable runnable) {
        ioExecutor.execute(runnable);
    }

    @Override
    public void postToMain(Runnable runnable) {
        // Double-checked creation: the volatile field and the lock let only one Handler be built,
        // even when several threads post at once.
        if (handler == null) {
            synchronized(lock){
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        handler.post(runnable);
    }

    @Override
    public boolean isMainThread() {
        // Compares threads rather than loopers, so this is true only on the main looper's own
        // thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
