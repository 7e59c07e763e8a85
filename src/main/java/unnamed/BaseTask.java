package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/** Base of the app's tasks: a tag naming the task and the network it started on. */
public abstract class BaseTask {
    private static final AtomicLong taskCounter = new AtomicLong();
    public String tag;
    public NetworkState networkState;

    public String createTag() {
        return getClass().getSimpleName() + "#" + taskCounter.incrementAndGet();
    }

    public NetworkState getNetworkState() {
        return new NetworkState();
    }
}
