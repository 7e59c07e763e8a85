/*
 * Holds one node's ids, type, latency and socket address, and round-trips them through JSON:
 * toString writes the fields and the string constructor parses them back. Equality and hashing use
 * only the address, so two nodes with the same host and port match whatever their ids.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;

/** A node of a region; toString gives the form the constructor reads back. */
public class ProxyNode {
    public int id;
    public int regionId;
    /** 1 a normal node, 4 a fast one. */
    public int type;
    /** The measured round trip in nanoseconds; Long.MAX_VALUE when unreachable. */
    public long latency = Long.MAX_VALUE;
    public InetSocketAddress address;
    public String rawAddress;

    public ProxyNode() {
    }

    public ProxyNode(String serialized) {
        try {
            JSONObject json = new JSONObject(serialized);
            id = json.optInt("id");
            regionId = json.optInt("regionId");
            // Absent fields fall back: type to 1 and latency to Long.MAX_VALUE. Host and port are
            // required; if either is missing, the JSONException is logged, address stays null and
            // the fields read before it keep their values.
            type = json.optInt("type", 1);
            latency = json.optLong("latency", Long.MAX_VALUE);
            rawAddress = json.optString("rawAddress");
            address = new InetSocketAddress(json.getString("host"), json.getInt("port"));
        } catch (JSONException e) {
            DebugLog.log(e);
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("regionId", regionId).put("type", type).put("latency", latency)
                    .put("rawAddress", rawAddress);
            // A node without an address is written without host and port, so reading it back
            // leaves address null.
            if (address != null) {
                json.put("host", address.getHostString()).put("port", address.getPort());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    @Override
    public boolean equals(Object o) {
        // A node whose address is null is never equal to any node, itself included.
        return o instanceof ProxyNode && address != null && address.equals(((ProxyNode) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
