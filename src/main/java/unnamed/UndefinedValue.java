package unnamed;

import java.util.Iterator;
import java.util.List;

public final class UndefinedValue implements JsValue {
    @Override
    public final Boolean toBoolean() {
        return false;
    }

    @Override
    public final JsValue getUndefined() {
        return UNDEFINED;
    }

    @Override
    public final Double toNumber() {
        return Double.NaN;
    }

    @Override
    public final String toJsString() {
        return "undefined";
    }

    @Override
    public final Iterator keys() {
        return null;
    }

    @Override
    public final JsValue callFunction(String str, JsScope jsScope, List list) {
        throw new IllegalStateException(String.format("Undefined has no function %s", new Object[]{str}));
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return obj instanceof UndefinedValue;
    }
}
