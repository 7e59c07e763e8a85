package unnamed;

import android.content.ComponentName;
import android.content.Context;

/** A launcher icon the user can give the app: the activity alias that shows it. */
public class IconMaskItem {
    public final int id;
    public final int iconRes;
    public final int nameRes;
    public final ComponentName componentName;

    public IconMaskItem(Context context, int id, int iconRes, int nameRes, String aliasClassName) {
        this.id = id;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.componentName = new ComponentName(context, aliasClassName);
    }
}
