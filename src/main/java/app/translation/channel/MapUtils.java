/*
 * Copies a string map and adds a trimmed, non-blank string under one fixed key, or hands the map
 * back as it was when the string is null or blank.
 */
package app.translation.channel;

import java.util.LinkedHashMap;
import java.util.Map;

import co.rendania.translation.StringFogHelper;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public abstract class MapUtils {

    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> putNonBlank(String value, Map<String, V> map) {
        String trimmed;
        // Input "  en " is stored as "en"; null, "" or "   " return the caller's map itself, which
        // may be null.
        if (value == null || (trimmed = StringsKt.trim(value).toString()) == null) return map;
        String nonBlank = trimmed.length() > 0 ? trimmed : null;
        if (nonBlank == null) {
            return map;
        }
        Map<String, V> resultMap;
        // The caller's map is never changed; a null map starts a new LinkedHashMap.
        if (map == null || (resultMap = MapsKt.toMutableMap(map)) == null) {
            resultMap = new LinkedHashMap<>();
        }
        final String key = StringFogHelper.fogImpl.decrypt(
                new byte[]{38, 125, -59, -90, -126, -110, -13, -40},
                new byte[]{82, 15, -92, -59, -25, -51, -102, -68});
        // putIfAbsent keeps a value already under this key, so an existing entry wins.
        resultMap.putIfAbsent(key, (V) nonBlank);
        return resultMap;
    }
}
