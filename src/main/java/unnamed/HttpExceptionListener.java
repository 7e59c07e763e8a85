package unnamed;

/** Told of an exception a request met. */
public interface HttpExceptionListener {
}
