// Replacement for the JSON writer json.serial.util.JsonSerializer, which no registry serves:
// maps, lists, strings, numbers, booleans and characters are written as JSON through org.json.
package json.serial.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

public class JsonSerializer {

    public static String toJson(Object value) {
        return String.valueOf(wrap(value));
    }

    private static Object wrap(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
                } catch (org.json.JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(wrap(item));
            }
            return array;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }
}
