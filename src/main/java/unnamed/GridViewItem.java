package unnamed;

/** An entry of a grid menu: the id its click is told by, its icon and its name. */
public class GridViewItem {
    public final int id;
    public final int iconRes;
    public final int nameRes;

    public GridViewItem(int id, int iconRes, int nameRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }
}
