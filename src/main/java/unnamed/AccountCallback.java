package unnamed;

/** Told whether the user has an account session. */
public interface AccountCallback {
    void onSuccess();

    void onFailure();
}
