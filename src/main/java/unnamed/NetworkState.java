package unnamed;

/** The network as a request finds it: the codes of NetworkUtils.getNetworkType. */
public class NetworkState {

    public int getType() {
        return NetworkUtils.getNetworkType(NetworkUtils.context);
    }
}
