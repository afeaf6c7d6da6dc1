/*
 * Abstract base whose run method does nothing unless a subclass overrides it.
 */
package ads.admob;

public abstract class TaskBase {

    public void run() {

    }
}
