// Stand-in for the hosting server's cached device: whether it is monitored for availability only.
package com.me.opmanager.server.cache;

public class DeviceCache {

    private final boolean availabilityNode;

    public DeviceCache(boolean availabilityNode) {
        this.availabilityNode = availabilityNode;
    }

    public boolean getAvailabilityNode() {
        return availabilityNode;
    }
}
