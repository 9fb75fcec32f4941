/*
 * A ListView that ignores touches starting near the top while it is scrolled to its first item. On
 * ACTION_DOWN with firstVisibleItem at or below 0, a touch at or above the threshold line is
 * rejected. The threshold is bottomOffset minus offsetConstant, or bottomOffset alone when list
 * controls are hidden. Callers keep firstVisibleItem and the hidden flag current through the
 * setters.
 */
package com.synetro.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ListView;

public class UntappableListView extends ListView {

    int firstVisibleItem;
    int bottomOffset;

    int offsetConstant;
    boolean areListControlsHidden = false;

    public UntappableListView( Context context ) {
        super( context, null );

        initialize( );
    }

    public UntappableListView( Context context, AttributeSet attrs ) {
        super( context, attrs, 0 );

        initialize( );
    }

    public UntappableListView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        initialize( );
    }

    /**
     * Densities not listed leave both values at 0, so the threshold is 0 until setBottomOffset is
     * called.
     */
    private void initialize( ) {

        this.firstVisibleItem = 0;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int densityDpi = (int)( displayMetrics.densityDpi );
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                this.bottomOffset = 375;
                this.offsetConstant = 48;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                this.bottomOffset = 500;
                this.offsetConstant = 72;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                this.bottomOffset = 750;
                this.offsetConstant = 96;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                this.bottomOffset = 1000;
                this.offsetConstant = 144;
                break;

        }
    }

    public void setAreListControlsHidden(boolean areListControlsHidden) {
        this.areListControlsHidden = areListControlsHidden;
    }

    public void setFirstVisibleItem( int firstVisible ) {
        this.firstVisibleItem = firstVisible;
    }

    public void setBottomOffset(int bottomOffset){
        this.bottomOffset = bottomOffset;
    }

    private int getTrueOffsetConstant(){

        return areListControlsHidden ? 0 : offsetConstant;
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        float yEvent = ev.getY();
        // Returning false for ACTION_DOWN means this view receives no further events of that
        // gesture. For example, at high density with controls shown the threshold is 500-72=428: a
        // touch at y=300 is rejected and one at y=450 passes.
        if ( ev.getAction() == MotionEvent.ACTION_DOWN && this.firstVisibleItem <= 0 ) {
            if( !( yEvent > ( bottomOffset - getTrueOffsetConstant() ) ) ){
                return false;
            }
        }
        return super.dispatchTouchEvent( ev );
    }
}
