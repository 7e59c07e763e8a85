package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public class Region {
    public int id;
    public String name;
    /** Its icon's path. */
    public String codeName;
    /** The DNS server the tunnel uses while in this region. */
    public String description;
    /** The region code it is compared with. */
    public String tag;
    public final CopyOnWriteArrayList<ProxyNode> nodes = new CopyOnWriteArrayList<>();
}
