/*
 * Keeps the module list from a JSON array in a lazily created singleton. load replaces the whole
 * list, and a null array gives an empty one.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ModuleChecker {
    public static ModuleChecker instance;
    public List<Object> modules = new ArrayList<>();

    public static synchronized ModuleChecker getInstance() {
        if (instance == null) {
            instance = new ModuleChecker();
        }
        return instance;
    }

    public void load(JSONArray moduleList) {
        modules = moduleList == null ? new ArrayList<>() : JsonUtils.toList(moduleList);
    }
}
