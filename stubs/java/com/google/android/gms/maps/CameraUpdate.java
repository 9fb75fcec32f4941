/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the old Maps API, which no Maven registry
 * serves. Made by CameraUpdateFactory; GoogleMap.animateCamera applies it to the current camera
 * and the map's size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight);
}
