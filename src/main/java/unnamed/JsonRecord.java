package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRecord {
    public String primary;
    public String secondary;
    public String tertiary;
    public String rawJson;

    public JsonRecord(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        primary = jsonObject.optString(StringDecoder.decode("", ""));
        secondary = jsonObject.optString(StringDecoder.decode("", ""));
        tertiary = jsonObject.optString(StringDecoder.decode("", ""));
        rawJson = jsonString;
    }


}
