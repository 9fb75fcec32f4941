/*
 * Animates a view's top margin or height by stepping an integer ValueAnimator and writing each
 * value back into the view's layout params. animateMarginTop picks the layout-params class from
 * the caller's LayoutType, or from the params' runtime class for UNKNOWN, and runs the same linear
 * animation in every case. animateHeight always treats the params as LinearLayout params. Neither
 * function returns its animator, so callers cannot cancel or reuse it.
 */
package com.synetro.android.utils

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import kotlin.jvm.JvmStatic

object AnimateUtil {

    // Enum that defines the Layout Types
    enum class LayoutType {
        RELATIVE,
        LINEAR,
        FRAME,
        /**
         * Makes animateMarginTop inspect the view's params at runtime instead of relying on the
         * caller's choice.
         */
        UNKNOWN
    }

    //Function to animation margin top change
    @JvmStatic fun animateMarginTop(
            view: View,
            from: Int,
            to: Int,
            duration: Long,
            layoutType: LayoutType,
            onStart: () -> Unit = {},
            onEnd: () -> Unit = {}
    ) {
        // Each named branch casts the params without checking, so passing RELATIVE for a view
        // inside a LinearLayout throws ClassCastException before any animation starts. Values move
        // linearly: going from 0 to 200 over 400 ms, the margin is 50 after 100 ms.
        when(layoutType) {
            LayoutType.RELATIVE -> {
                val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
                ValueAnimator.ofInt(from, to).apply {
                    this.duration = duration
                    this.interpolator = LinearInterpolator()
                    addUpdateListener {
                        // The same params object is changed and assigned back on every frame;
                        // assigning it and calling requestLayout makes the parent lay out the view
                        // again with the new margin.
                        layoutParams.topMargin = it.animatedValue as Int
                        view.layoutParams = layoutParams
                        view.requestLayout()
                    }
                    doOnStart {
                        onStart()
                    }
                    // onEnd also runs when the animation is cancelled, because the end callback
                    // fires after a cancel.
                    doOnEnd {
                        onEnd()
                    }
                    start()
                }
            }
            LayoutType.LINEAR -> {
                val layoutParams = view.layoutParams as LinearLayout.LayoutParams
                ValueAnimator.ofInt(from, to).apply {
                    this.duration = duration
                    this.interpolator = LinearInterpolator()
                    addUpdateListener {
                        layoutParams.topMargin = it.animatedValue as Int
                        view.layoutParams = layoutParams
                        view.requestLayout()
                    }
                    doOnStart {
                        onStart()
                    }
                    doOnEnd {
                        onEnd()
                    }
                    start()
                }
            }
            LayoutType.FRAME -> {
                val layoutParams = view.layoutParams as FrameLayout.LayoutParams
                ValueAnimator.ofInt(from, to).apply {
                    this.duration = duration
                    this.interpolator = LinearInterpolator()
                    addUpdateListener {
                        layoutParams.topMargin = it.animatedValue as Int
                        view.layoutParams = layoutParams
                        view.requestLayout()
                    }
                    doOnStart {
                        onStart()
                    }
                    doOnEnd {
                        onEnd()
                    }
                    start()
                }
            }
            LayoutType.UNKNOWN -> {
                when(view.layoutParams) {
                    is FrameLayout.LayoutParams, is LinearLayout.LayoutParams, is RelativeLayout.LayoutParams -> {
                        // All three classes extend MarginLayoutParams, which holds topMargin, so
                        // this one cast covers them.
                        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                        ValueAnimator.ofInt(from, to).apply {
                            this.duration = duration
                            this.interpolator = LinearInterpolator()
                            addUpdateListener {
                                layoutParams.topMargin = it.animatedValue as Int
                                view.layoutParams = layoutParams
                                view.requestLayout()
                            }
                            doOnStart {
                                onStart()
                            }
                            doOnEnd {
                                onEnd()
                            }
                            start()
                        }
                    }
                }
            }
        }
    }

    //Function to animation height change
    @JvmStatic fun animateHeight(view: View, from: Int, to: Int, duration: Long, interpolator: Interpolator) {
        // Unlike animateMarginTop, there is no layout choice here: params of any class other than
        // LinearLayout.LayoutParams throw ClassCastException. The caller's interpolator shapes the
        // timing, and there are no start or end callbacks.
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        ValueAnimator.ofInt(from, to).apply {
            this.duration = duration
            this.interpolator = interpolator
            addUpdateListener {
                layoutParams.height = it.animatedValue as Int
                // Assigning the params back makes the view request a new layout, so no explicit
                // requestLayout call is needed here.
                view.layoutParams = layoutParams
            }
            start()
        }
    }
}
