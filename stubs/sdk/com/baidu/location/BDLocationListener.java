// Stand-in for Baidu location's BDLocationListener: told of each location the LocationClient relays.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
