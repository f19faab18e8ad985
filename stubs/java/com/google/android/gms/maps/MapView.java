// Stand-in for Google Maps (Play services, not on this machine): the view that holds a map kept
// in memory. The renderer is not rebuilt: it shows one solid colour over its area, and hands its
// map to getMapAsync once it has been created.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap();
    private boolean created;
    private OnMapReadyCallback callback;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFAAD3DF);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        ready();
    }

    public void onResume() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        this.callback = callback;
        ready();
    }

    private void ready() {
        if (created && callback != null)
            callback.onMapReady(map);
    }
}
