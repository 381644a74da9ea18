package proxy.mp4;

import android.content.Context;

import java.net.URL;

/** A local proxy whose P2P side can be restarted and asked about its tracker connection. */
public interface Proxy {
    boolean restartP2p(Context context, URL url);

    boolean isConnected();
}
