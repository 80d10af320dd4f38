// Stand-in for Google Maps' OnMapReadyCallback: told when a SupportMapFragment's map can be used.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {

    void onMapReady(@NonNull GoogleMap googleMap);
}
