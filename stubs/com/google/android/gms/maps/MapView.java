// Stand-in for Google Maps: the served SDK draws nothing without Google Play services, which no
// machine here has; this MapView hands over at once a GoogleMap that keeps its state.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The map holds no saved state, so there is nothing to restore.
     */
    public void onCreate(Bundle savedInstanceState) {}

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    /**
     * No tiles are drawn, so there is nothing to resume.
     */
    public void onResume() {}

    /**
     * No tiles are cached, so there is nothing to release.
     */
    public void onLowMemory() {}
}
