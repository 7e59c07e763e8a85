package unnamed;

/** Region ids with a meaning of their own in the server's region list. */
public class RegionIds {
    /** The default region. */
    public static final int PRIMARY = 1;
    /** The region for users inside the country the rules call local. */
    public static final int LOCAL = 2;
    /** The region whose web hosts are rewritten. */
    public static final int REDIRECTED = 3;
    /** Never picked automatically. */
    public static final int EXCLUDED = 99;
}
