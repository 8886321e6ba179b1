package json;

import com.google.gson.Gson;

/**
 * Maps JSON text to and from the app's models by their field names (the JSON keys, e.g. a Region's
 * "r", "maxlt" and "a").
 */
public class JsonMapper {

    private final Gson gson = new Gson();

    public JsonMapper() {
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
