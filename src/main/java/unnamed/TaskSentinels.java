package unnamed;

public abstract class TaskSentinels {

    public static final NamedSentinel removedTaskSentinel = new NamedSentinel("REMOVED_TASK");
    public static final NamedSentinel closedEmptySentinel = new NamedSentinel("CLOSED_EMPTY");

    public static final NamedSentinel getClosedEmptySentinel() {
        return closedEmptySentinel;
    }
}
