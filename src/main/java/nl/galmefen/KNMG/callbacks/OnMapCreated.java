/*
 * Single-method callback that hands a created GoogleMap to its implementer.
 */
package nl.galmefen.KNMG.callbacks;

import com.google.android.gms.maps.GoogleMap;

public interface OnMapCreated {
    void onMapCreated(GoogleMap map);
}
