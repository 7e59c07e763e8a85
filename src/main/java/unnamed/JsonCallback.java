package unnamed;

import org.json.JSONObject;

/** Outcome of a JSON request. Implementers write onFailure or onError: each reaches the other. */
public interface JsonCallback {
    void onSuccess(JSONObject data);

    default void onFailure(int code, String message) {
        onError(code, message);
    }

    default void onError(int code, String message) {
        onFailure(code, message);
    }
}
