package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public class Region {
    public int id;
    public String name;
    /** Its code's path. */
    public String iconPath;
    /** The DNS server the tunnel uses while in this region. */
    public String dnsServer;
    /** The region code it is compared with. */
    public String code;
    public final CopyOnWriteArrayList<ProxyNode> nodes = new CopyOnWriteArrayList<>();
}
