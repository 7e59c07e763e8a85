/*
 * Plain mutable holder for one menu row's icon, texts, checked state and package name.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class MenuEntry {
    public Drawable icon;
    public CharSequence title;
    public CharSequence summary;
    public boolean checked;
    public CharSequence label;
    public String packageName;
}
