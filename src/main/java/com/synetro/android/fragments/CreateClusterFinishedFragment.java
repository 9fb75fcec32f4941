/*
 * Shows the fixed "finished" layout of the create-cluster flow inside TabletFragment's container,
 * titles the action bar with the finishing string and clears the options menu. It takes no input
 * and posts no events.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.synetro.android.R;

public class CreateClusterFinishedFragment extends TabletFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null listener still makes the root clickable, so touches stop at this screen.
        getView().setOnClickListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitleResource = R.string.finishing;
        hasDarkened = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected View getSubView() {
        return LayoutInflater.from(context).inflate(R.layout.fragment_create_cluster_finished, null);
    }

    @Override
    protected void setupTabletUI() {
        super.setupTabletUI();
    }
}
