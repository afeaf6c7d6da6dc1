/*
 * Stateless abstract contract with three methods: run a task, post a task to the main thread, and
 * report whether the caller is on it.
 */
package ads.admob;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class TaskExecutor {
    public TaskExecutor() {
    }

    public abstract void execute(@NonNull Runnable runnable);

    public abstract void postToMain(@NonNull Runnable runnable);

    public abstract boolean isMainThread();
}
