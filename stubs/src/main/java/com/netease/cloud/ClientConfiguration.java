// Stand-in for the NOS SDK (not served by any registry): client settings; only the subdomain flag is kept.
package com.netease.cloud;

public class ClientConfiguration {

    private boolean isSubdomain;

    public void setIsSubdomain(boolean isSubdomain) { this.isSubdomain = isSubdomain; }
    public boolean getIsSubdomain() { return isSubdomain; }
}
