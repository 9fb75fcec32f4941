/*
 * Slides a toolbar and a navigation bar in and out by animating the top margins of each bar and of
 * the container below it, so content moves up as a bar slides away. The activity supplies the
 * toolbar and outer container through initActivity, which also registers on the EventBus. The
 * fragment supplies the navigation bar and inner container through initFragment; hide requests
 * made before then are held in flags. Public methods and bus events all lead to
 * animateNavigationElements, which drops requests while an animation runs and records the target
 * hidden state. That state is saved across rotation and restored by setting margins directly.
 */
package com.synetro.android.managers

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import com.synetro.android.R
import com.synetro.android.activities.ClustersActivity
import com.synetro.android.events.AttachCreateClusterChooseFragmentEvent
import com.synetro.android.events.AttachProfilePhotoFragmentEvent
import com.synetro.android.events.ChangeNavigationVisibilityEvent
import com.synetro.android.events.ChangeTabsVisibilityEvent
import com.synetro.android.events.ChangeToolbarVisibilityEvent
import com.synetro.android.events.ClusterDetailsFragmentBackStackChanged
import com.synetro.android.utils.AnimateUtil
import de.greenrobot.event.EventBus
import org.greenrobot.eventbus.Subscribe

class NavigationAnimationManager {
    /**
     * Which elements one request moves; TOGETHER moves both bars with one sequenced animator
     * instead of two parallel ones.
     */
    enum class Type {
        TOOLBAR,
        NAVIGATION_BAR,
        TOGETHER
    }

    /**
     * Bundle keys used by onSaveStateBeforeRotate and onRestoreStateAfterRotate.
     */
    companion object State {
        var NAVIGATION_BAR_HIDDEN = "navigation_bar_hidden"
        var TOOLBAR_HIDDEN = "toolbar_hidden"
    }

    /**
     * Pixel heights read in initActivity; they stay 0 until then, so animations before
     * initActivity move nothing.
     */
    private var toolbarHeight = 0
    private var navigationBarHeight = 0

    /**
     * Set by an animation's start callback and cleared by its end callback; while true, new
     * requests are discarded rather than queued.
     */
    private var animationInProgress = false
    /**
     * These record the requested target state and are set as soon as an animation is started, not
     * when it finishes.
     */
    private var toolbarHidden = false
    private var navigationBarHidden = false

    private var duration = 0L
    private var shortDuration = 0L

    private val accelerateInterpolator = AccelerateInterpolator()
    private val decelerateInterpolator = DecelerateInterpolator()

    private var context: Context? = null
    private var isBigTablet: Boolean = false
    private var toolbar: Toolbar? = null
    private var fragmentContainer: ViewGroup? = null
    private var innerFragmentContainer: View? = null
    private var navigationBar: View? = null

    /**
     * Lets setValue snap the first-moving pair of views to their final margins once the animated
     * value passes the first bar's height.
     */
    private var firstPartAnimationFinalized = false

    /**
     * Hide requests made before initFragment has supplied the fragment views; initFragment replays
     * them.
     */
    private var requestedHideNavigationBar = false
    private var requestedHideTogether = false

    /**
     * Pair each call with releaseActivity, which unregisters this object from the bus.
     */
    fun initActivity(context: Context, toolbar: Toolbar, fragmentContainer: ViewGroup, isBigTablet: Boolean) {
        EventBus.getDefault().register(this)
        this.context = context
        this.toolbar = toolbar
        this.fragmentContainer = fragmentContainer
        this.isBigTablet = isBigTablet

        toolbarHeight = context.resources.getDimensionPixelOffset(R.dimen.action_bar_height)
        navigationBarHeight = context.resources.getDimensionPixelOffset(R.dimen.navigation_bar_height)
        duration = context.resources.getInteger(R.integer.navigation_animation_duration).toLong()
        shortDuration = context.resources.getInteger(R.integer.navigation_animation_duration_short).toLong()
    }

    /**
     * Only the context is cleared; view references stay until replaced by the next init calls.
     */
    fun releaseActivity() {
        EventBus.getDefault().unregister(this)
        context = null
    }

    fun initFragment(navigationBar: View, innerFragmentContainer: View) {
        this.navigationBar = navigationBar
        this.innerFragmentContainer = innerFragmentContainer

        // If both deferred flags are set, only the navigation bar is hidden and both flags are
        // cleared.
        if (requestedHideNavigationBar) {
            animateNavigationElements(true, Type.NAVIGATION_BAR)
            requestedHideNavigationBar = false
            requestedHideTogether = false
        } else if (requestedHideTogether) {
            animateNavigationElements(true, Type.TOGETHER)
            requestedHideTogether = false
        }

    }

    /**
     * Saves the target flags, so an animation still running at rotation is stored as already
     * finished.
     */
    fun onSaveStateBeforeRotate(state: Bundle): Bundle {
        state.putBoolean(State.NAVIGATION_BAR_HIDDEN, navigationBarHidden)
        state.putBoolean(State.TOOLBAR_HIDDEN, toolbarHidden)
        return state
    }

    /**
     * Restores without animation or visibility changes. For example, with toolbarHidden true the
     * toolbar gets margin -toolbarHeight and the container 0; otherwise the container is pushed
     * down by toolbarHeight to sit below the toolbar. On big tablets the toolbar margins are left
     * untouched.
     */
    fun onRestoreStateAfterRotate(state: Bundle?) {
        if (state == null) return

        navigationBarHidden = state.getBoolean(State.NAVIGATION_BAR_HIDDEN)
        toolbarHidden = state.getBoolean(State.TOOLBAR_HIDDEN)

        if (!isBigTablet) {
            if (toolbar != null) {
                // The cast requires the toolbar's parent to be a FrameLayout.
                val params = toolbar!!.layoutParams as FrameLayout.LayoutParams
                params.topMargin = if (toolbarHidden) -toolbarHeight else 0
                toolbar!!.layoutParams = params
            }
            if (fragmentContainer != null) {
                val params = fragmentContainer!!.layoutParams as FrameLayout.LayoutParams
                params.topMargin = if (toolbarHidden) 0 else toolbarHeight
                fragmentContainer!!.layoutParams = params
            }
        }
        if (navigationBar != null) {
            val params = navigationBar!!.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = if (navigationBarHidden) -navigationBarHeight else 0
            navigationBar!!.layoutParams = params
        }
        if (innerFragmentContainer != null) {
            val params = innerFragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = if (!navigationBarHidden) navigationBarHeight else 0
            innerFragmentContainer!!.layoutParams = params
        }
    }

    /**
     * Sometimes fragment wants to change visibility of navigation elements (customized event)
     */

    @Subscribe
    fun onEvent(event: ChangeNavigationVisibilityEvent) {
        // On big tablets the toolbar is never animated, so these requests are mapped to the
        // navigation bar alone.
        animateNavigationElements(event.hideNavigation(), if (isBigTablet) Type.NAVIGATION_BAR else Type.TOGETHER)
    }

    @Subscribe
    fun onEvent(event: ChangeToolbarVisibilityEvent) {
        animateNavigationElements(event.hideNavigation(), if (isBigTablet) Type.NAVIGATION_BAR else Type.TOOLBAR)
    }

    @Subscribe
    fun onEvent(event: ChangeTabsVisibilityEvent) {
        animateNavigationElements(event.hideNavigation(), Type.NAVIGATION_BAR)
    }

    /**
     * Some events inform us about navigation elements visibility
     */

    @Subscribe
    fun onEvent(event: AttachProfilePhotoFragmentEvent) {
        animateNavigationElements(true, Type.TOGETHER)
    }

    @Subscribe
    fun onEvent(fragmentName: ClustersActivity.FRAGMENT_NAME) {
        // Only the space settings fragment triggers a reaction; every other fragment name is
        // ignored.
        when (fragmentName) {
            ClustersActivity.FRAGMENT_NAME.SPACE_SETTINGS_FRAGMENT -> {
                if (navigationBar != null) {
                    slideNavigationBarUpQuickWithDelay(navigationBar!!)
                }
            }

            else -> {}
        }
    }

    @Subscribe
    fun onEvent(event: ClusterDetailsFragmentBackStackChanged) {
        // Reacts only when the back stack shrinks from 2 to 1. If the toolbar is fully shown, only
        // the navigation bar slides back; otherwise both bars are shown together.
        if (event.oldStackCount == 2 && event.newStackCount == 1) {
            if (isToolbarVisible()) {
                if (navigationBar != null) {
                    slideNavigationBarDownQuick(navigationBar!!)
                }
            } else {
                animateNavigationElements(false, Type.TOGETHER)
            }
        }
    }

    @Subscribe
    fun onEvent(event: AttachCreateClusterChooseFragmentEvent) {
        animateNavigationElements(true, Type.TOOLBAR)
    }

    /**
     * Public methods for controlling visibility of navigation elements
     */

    fun showToolbar() {
        animateNavigationElements(false, Type.TOOLBAR)
    }
    fun hideToolbar() {
        animateNavigationElements(true, Type.TOOLBAR)
    }
    fun showNavigationBar() {
        animateNavigationElements(false, Type.NAVIGATION_BAR)
    }
    fun hideNavigationBar() {
        //defer until the fragment views are attached in initFragment
        if (innerFragmentContainer != null && navigationBar != null) {
            animateNavigationElements(true, Type.NAVIGATION_BAR)
        } else {
            requestedHideNavigationBar = true
        }
    }
    fun hideToolbarAndNavigationBar() {
        //defer until the fragment views are attached in initFragment
        if (innerFragmentContainer != null && navigationBar != null) {
            animateNavigationElements(true, Type.TOGETHER)
        } else {
            requestedHideTogether = true
        }
    }


    /**
     * All animation methods
     */

    private fun animateNavigationElements(hide: Boolean, whatToAnimate: Type) {

        // A request arriving mid-animation is lost, and the hidden flags keep the earlier target.
        if (animationInProgress) return
        if (whatToAnimate == Type.TOOLBAR && isBigTablet) return

        when (whatToAnimate) {
            Type.TOOLBAR -> {
                animateToolbar(hide, { animationInProgress = true }, { animationInProgress = false })
                // The flag must be set after the call: animateToolbar compares the request with
                // the old value and would return early if it were updated first.
                toolbarHidden = hide
            }
            Type.NAVIGATION_BAR -> {
                animateNavigationBar(hide, { animationInProgress = true }, { animationInProgress = false })
                navigationBarHidden = hide
            }
            Type.TOGETHER -> {
                animateTogether(hide, duration, { animationInProgress = true }, { animationInProgress = false })
                navigationBarHidden = hide
                toolbarHidden = hide
            }
        }
    }

    private fun animateNavigationBar(hideNavigationBar: Boolean, onStart: () -> Unit = {}, onEnd: () -> Unit = {}) {
        // A request matching the current state returns before any callback, so animationInProgress
        // stays false.
        if (hideNavigationBar == navigationBarHidden) return

        val toolbarFrom: Int
        val toolbarTo: Int
        val fragmentFrom: Int
        val fragmentTo: Int

        // Example with navigationBarHeight 48: hiding moves the bar's margin from 0 to -48 and the
        // inner container's from 48 to 0; showing reverses both.
        if (hideNavigationBar) {
            toolbarFrom = 0
            toolbarTo = -navigationBarHeight
            fragmentFrom = -toolbarTo
            fragmentTo = 0
        } else {
            toolbarFrom = -navigationBarHeight
            toolbarTo = 0
            fragmentFrom = 0
            fragmentTo = -toolbarFrom
        }

        if (innerFragmentContainer != null) {
            // Visibility and the in-progress callbacks are tied to the container's animation only.
            // If innerFragmentContainer is null they never run, so the bar moves without being
            // marked in progress or hidden.
            AnimateUtil.animateMarginTop(innerFragmentContainer!!, fragmentFrom, fragmentTo, duration, AnimateUtil.LayoutType.RELATIVE, {
                if (!hideNavigationBar) {
                    navigationBar?.visibility = View.VISIBLE
                }
                onStart()
            }, {
                if (hideNavigationBar) {
                    navigationBar?.visibility = View.GONE
                }
                onEnd()
            })
        }

        if (navigationBar != null) {
            AnimateUtil.animateMarginTop(navigationBar!!, toolbarFrom, toolbarTo, duration, AnimateUtil.LayoutType.RELATIVE)
        }
    }

    private fun animateToolbar(hideToolbar: Boolean, onStart: () -> Unit = {}, onEnd: () -> Unit = {}) {
        // Same no-op rule as the navigation bar: a matching request runs no callbacks.
        if (hideToolbar == toolbarHidden) return

        val toolbarFrom: Int
        val toolbarTo: Int
        val fragmentFrom: Int
        val fragmentTo: Int

        if (hideToolbar) {
            toolbarFrom = 0
            toolbarTo = -toolbarHeight
            fragmentFrom = -toolbarTo
            fragmentTo = 0
        } else {
            toolbarFrom = -toolbarHeight
            toolbarTo = 0
            fragmentFrom = 0
            fragmentTo = -toolbarFrom
        }
        // The container's margin is animated with params matching its parent's layout type.
        val type = if (isBigTablet) AnimateUtil.LayoutType.LINEAR else AnimateUtil.LayoutType.FRAME

        if (fragmentContainer != null) {
            // As with the navigation bar, the start and end callbacks belong to the container
            // animation, not to the toolbar's own.
            AnimateUtil.animateMarginTop(fragmentContainer!!, fragmentFrom, fragmentTo, duration, type, {
                if (!hideToolbar) {
                    toolbar?.visibility = View.VISIBLE
                }
                onStart()
            }, {
                if (hideToolbar) {
                    toolbar?.visibility = View.GONE
                }
                onEnd()
            })
        }

        if (toolbar != null) {
            AnimateUtil.animateMarginTop(toolbar!!, toolbarFrom, toolbarTo, duration, AnimateUtil.LayoutType.FRAME)
        }
    }

    /**
     * Returns early only when both bars already match the request; if just one matches, setValue
     * still writes its margins, which puts it where it already is.
     */
    private fun animateTogether(hide: Boolean, duration: Long, onStart: () -> Unit = {}, onEnd: () -> Unit = {}) {

        if (hide == toolbarHidden && hide == navigationBarHidden) return

        val toTranslate = navigationBarHeight + toolbarHeight
        // All four views must be attached, since each cast throws on null. The params are captured
        // once, and setValue mutates these same objects on every frame.
        val toolbarParams = toolbar?.layoutParams as FrameLayout.LayoutParams
        val fragmentContainerParams = fragmentContainer?.layoutParams as FrameLayout.LayoutParams
        val navigationBarParams = navigationBar?.layoutParams as RelativeLayout.LayoutParams
        val innerFragmentContainerParams = innerFragmentContainer?.layoutParams as RelativeLayout.LayoutParams

        val animator = ValueAnimator.ofInt(0, toTranslate)
        animator.duration = duration
        // Accelerate when hiding and decelerate when showing, so motion eases into or out of the
        // on-screen position.
        animator.interpolator = if (hide) accelerateInterpolator else decelerateInterpolator
        animator.addUpdateListener {
            // The animated value runs from 0 to the sum of both heights; setValue splits it into
            // two phases.
            setValue(it.animatedValue as Int, hide, toolbarParams, fragmentContainerParams, navigationBarParams, innerFragmentContainerParams)
        }
        animator.doOnStart {
            if (!hide) {
                navigationBar?.visibility = View.VISIBLE
                toolbar?.visibility = View.VISIBLE
            }
            onStart()
        }
        animator.doOnEnd {
            if (hide) {
                navigationBar?.visibility = View.GONE
                toolbar?.visibility = View.GONE
            }
            onEnd()
        }
        animator.start()
    }

    /**
     * Hiding moves the toolbar first and then the navigation bar, while showing moves the
     * navigation bar first and then the toolbar. Example with toolbarHeight 56 and
     * navigationBarHeight 48 (total 104), hiding: at 30 the toolbar margin is -30 and its
     * container 26. At 80 the toolbar is at -56, the bar at -24 and the inner container at 24. At
     * 104 the bar is at -48 and the inner container at 0.
     */
    internal fun setValue(value: Int, hide: Boolean, toolbarParams: FrameLayout.LayoutParams, fragmentContainerParams: FrameLayout.LayoutParams, navigationBarParams: RelativeLayout.LayoutParams, innerFragmentContainerParams: RelativeLayout.LayoutParams) {

        when {
            hide && value <= toolbarHeight -> {
                firstPartAnimationFinalized = false
                toolbarParams.topMargin = -value
                fragmentContainerParams.topMargin = toolbarHeight - value
                toolbar?.requestLayout()
                fragmentContainer?.requestLayout()
            }
            hide && value > toolbarHeight -> {
                // Animator frames can skip the exact value toolbarHeight, so the toolbar pair is
                // snapped to its final margins once on entering this phase.
                if (!firstPartAnimationFinalized) {
                    toolbarParams.topMargin = -toolbarHeight
                    fragmentContainerParams.topMargin = 0
                    toolbar?.requestLayout()
                    fragmentContainer?.requestLayout()
                    firstPartAnimationFinalized = true
                }
                navigationBarParams.topMargin = -(value - toolbarHeight)
                innerFragmentContainerParams.topMargin = navigationBarHeight - (value - toolbarHeight)
                navigationBar?.requestLayout()
                innerFragmentContainer?.requestLayout()
            }
            // Showing, with navigationBarHeight 48: at value 20 the bar margin is -28 and the
            // inner container 20.
            !hide && value <= navigationBarHeight -> {
                    firstPartAnimationFinalized = false
                    navigationBarParams.topMargin = -navigationBarHeight + value
                    innerFragmentContainerParams.topMargin = value
                    navigationBar?.requestLayout()
                    innerFragmentContainer?.requestLayout()
                }
            !hide && value > navigationBarHeight -> {
                if (!firstPartAnimationFinalized) {
                    navigationBarParams.topMargin = 0
                    innerFragmentContainerParams.topMargin = navigationBarHeight
                    navigationBar?.requestLayout()
                    innerFragmentContainer?.requestLayout()
                }
                // Continuing the example at value 70 with toolbarHeight 56: the toolbar margin is
                // -34 and the container 22.
                toolbarParams.topMargin = -toolbarHeight + (value - navigationBarHeight)
                fragmentContainerParams.topMargin = value - navigationBarHeight
                toolbar?.requestLayout()
                fragmentContainer?.requestLayout()
            }
        }
    }

    /**
     * Some helper methods
     */

    private fun isToolbarVisible(): Boolean {
        // Reads the toolbar's actual margin instead of toolbarHidden, so a toolbar caught
        // mid-slide counts as not visible. Throws if the toolbar is null.
        val params = toolbar?.layoutParams as FrameLayout.LayoutParams
        return params.topMargin == 0
    }

    /**
     * Some private animation methods
     */

    private fun slideNavigationBarUpQuickWithDelay(navigationBar: View) {
        // The flag flips immediately, but the slide starts only after the normal duration and then
        // runs for shortDuration. The bar stays VISIBLE and the inner container's margin does not
        // change.
        navigationBarHidden = true
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread.
        val handler = Handler()
        handler.postDelayed({
            AnimateUtil.animateMarginTop(navigationBar, 0, -navigationBarHeight, shortDuration, AnimateUtil.LayoutType.RELATIVE)
        }, duration)
    }

    private fun slideNavigationBarDownQuick(navigationBar: View) {
        // Moves only the navigation bar. The inner container's margin and the in-progress flag are
        // left unchanged.
        navigationBarHidden = false
        AnimateUtil.animateMarginTop(navigationBar, -navigationBarHeight, 0, shortDuration, AnimateUtil.LayoutType.RELATIVE)
    }

}
