/*
 * Contract between a video player and its on-screen controls. The overlay reports user actions and
 * visibility changes to one Listener. The player pushes state back through setTimes and the show
 * methods.
 */
package com.synetro.android.video.app;

import android.view.View;

public interface ControllerOverlay {

    public interface Listener {
        void onPlayPause();

        void onSeekStart();

        void onSeekMove(int time);

        void onSeekEnd(int time, int start, int end);

        void onShown();

        void onHidden();

        void onReplay();
    }

    public View getView();

    public void setListener( Listener listener );


    /**
     * Passes the current and total time together with the trim start and end, all as int values.
     */
    public void setTimes(int currentTime, int totalTime,int trimStartTime, int trimEndTime);

    public void show();


    public void showErrorMessage(String message);

    public void setCanReplay(boolean canReplay);


    public void showPlaying();

    public void showPaused();

    public void showEnded();

    public void showLoading();
}
