// Stand-in that replaces the outside toolkit's molecule property container: one plain
// name-to-value map in insertion order, with no typed values or persistence.
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

public class MolProperties {
    final Map<String, Object> map = new LinkedHashMap<>();

    public void set(String key, Object value) {
        map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }
}
