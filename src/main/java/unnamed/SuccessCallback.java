package unnamed;

/** Told when an action succeeded. */
public interface SuccessCallback {
    void onSuccess();
}
