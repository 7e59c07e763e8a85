/*
 * Wraps a map of regions to delegate views in an accessibility TouchDelegateInfo, which Android
 * offers from API 29.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public abstract class TouchDelegateFactory {
    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map touchDelegates) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(touchDelegates);
    }
}
