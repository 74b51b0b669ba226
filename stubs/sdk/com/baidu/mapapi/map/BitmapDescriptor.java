// Stand-in for Baidu map's BitmapDescriptor: the image of a pin or info window (a bitmap, view or resource id).
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    final Object image;

    BitmapDescriptor(Object image) {
        this.image = image;
    }
}
