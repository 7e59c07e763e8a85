package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class JsObjectHelper {
    public static Iterator keyIterator(Map map) {
        return new JsKeyIterator(map.keySet().iterator());
    }

    public static JsValue callFunction(JsObject object, JsValue funcValue, JsScope scope, List<JsValue> args) {
        if (object.hasProperty(funcValue.asString())) {
            JsValue func = object.getProperty(funcValue.asString());
            if (func instanceof JsFunction) {
                return ((JsFunction) func).invoke(scope, args);
            }
            throw new IllegalArgumentException(String.format("%s is not a function", new Object[]{funcValue.asString()}));
        } else if (!"hasOwnProperty".equals(funcValue.asString())) {
            throw new IllegalArgumentException(String.format("Object has no function %s", new Object[]{funcValue.asString()}));
        } else {
            JsArgs.checkArgumentCount("hasOwnProperty", 1, args);
            if (object.hasProperty(scope.evaluate((JsValue) args.get(0)).asString())) {
                return JsValue.TRUE;
            }
            return JsValue.FALSE;
        }
    }
}
