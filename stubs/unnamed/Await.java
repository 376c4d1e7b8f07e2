package unnamed;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Stand-in for the task library's blocking wait: the task's result within the given time. */
public final class Await {
    private Await() {}

    public static <T> T await(Future<T> task, long seconds) throws Exception {
        return task.get(seconds, TimeUnit.SECONDS);
    }
}
