/*
 * Each @Implementation replaces the framework method for every VpnService.Builder in the host and
 * returns the real builder unchanged, so chained calls go on while addresses, routes, DNS servers
 * and app lists are ignored and never recorded.
 */
package host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The VPN builder's address methods parse with an Android-only InetAddress method the JVM lacks, and its app
 * methods ask the system package manager, which the host has not: here they keep the builder as it is.
 * establish() stays the framework's: the host has no VPN system service.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Robolectric injects the builder being shadowed, which each method returns.
     */
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return builder;
    }
}
