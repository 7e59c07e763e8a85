package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {

  public static final NoProxySelector INSTANCE = new NoProxySelector();

  public NoProxySelector () {
    super();
  }

  @Override
  public void connectFailed(final URI uri, final SocketAddress sa, final IOException e) {
  }

  @Override
  public List select(final URI uri) {
    if (uri == null)
      throw new IllegalArgumentException("uri must not be null");
    return ProxyLists.singletonList(Proxy.NO_PROXY);
  }
}
