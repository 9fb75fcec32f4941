/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the old Maps API (a support-v4
 * Fragment with getMap()), which no Maven registry serves: play-services-maps 17 has an androidx
 * Fragment and no getMap(). Its view is a plain FrameLayout, which draws no map; getMap() returns
 * the GoogleMap over that view once the view exists, null before.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }

    public final GoogleMap getMap() {
        return map;
    }
}
