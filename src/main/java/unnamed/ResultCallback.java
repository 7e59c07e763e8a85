package unnamed;

/** Outcome of an account or node request. Implementers write onFailure or onError: each reaches the other. */
public interface ResultCallback {
    void onSuccess();

    default void onFailure(int code, String message) {
        onError(code, message);
    }

    default void onError(int code, String message) {
        onFailure(code, message);
    }
}
