// Stand-in for Baidu map's BaiduMap: keeps the markers, the info window and the map status; draws nothing.
// performMarkerClick and performInfoWindowClick hand a tap to the app's listeners.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindow infoWindow;
    private MapStatusUpdate mapStatus;

    public Marker addOverlay(MarkerOptions options) {
        Marker marker = new Marker(options.title, options.position);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public void clear() {
        markers.clear();
        infoWindow = null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public boolean performMarkerClick(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public void performInfoWindowClick() {
        if (infoWindow != null && infoWindow.listener != null) {
            infoWindow.listener.onInfoWindowClick();
        }
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update;
    }

    /**
     * Returns the last update passed in, or null before any. Baidu's own getMapStatus returns a
     * MapStatus that describes the current view.
     */
    public MapStatusUpdate getMapStatus() {
        return mapStatus;
    }
}
