// Stand-in for the GL UI theme (the engine is not rebuilt): named values (colours, alphas) that take effect on apply().
package rs.lib.mp.ui.theme;

import java.util.HashMap;
import java.util.Map;

public class Theme {
    private final Map<String, Object> pending = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public void setValues(Map<String, Object> map) { pending.putAll(map); }

    public void apply() { values.putAll(pending); }

    public Object getValue(String key) { return values.get(key); }
}
