package com.synetro.android.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.synetro.android.R
import com.synetro.android.events.FinishIntroEvent
import com.synetro.android.utils.L

import de.greenrobot.event.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Shows a welcome screen that fades in the logo and message, then after a delay reveals and fades
 * in two buttons. Both buttons open the login screen, one in sign-in mode and one in sign-up mode,
 * and pass on the came_from_intro flag from the launching intent. The activity listens on the
 * default EventBus only between onStart and onStop, and it closes itself when a FinishIntroEvent
 * arrives.
 */
class WelcomeActivity : AppCompatActivity() {

    private fun launchLoginActivity(signup: Boolean, cameFromIntro: Boolean) {
        val loginIntent = Intent(this, LoginActivity::class.java)
        loginIntent.putExtra("came_from_intro", cameFromIntro)
        loginIntent.putExtra("signup", signup)

        startActivity(loginIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        val haveAccountButton = findViewById(R.id.haveAccountButton) as Button
        // The extra is read at click time from the launching intent and defaults to false when
        // absent.
        haveAccountButton.setOnClickListener { launchLoginActivity(false, intent.getBooleanExtra("came_from_intro", false)) }

        val createAccountButton = findViewById(R.id.createAccountButton) as Button
        createAccountButton.setOnClickListener { launchLoginActivity(true, intent.getBooleanExtra("came_from_intro", false)) }


        val logo = findViewById(R.id.logo) as ImageView
        fadeIn(logo)
        val welcomeMessage = findViewById(R.id.welcomeMessage) as TextView
        fadeIn(welcomeMessage)


        // With the default values the delay is 700 + 300 = 1000 ms, so the buttons start fading in
        // shortly after the logo and message have finished.
        Handler().postDelayed({
            haveAccountButton.visibility = View.VISIBLE
            createAccountButton.visibility = View.VISIBLE
            fadeIn(haveAccountButton)
            fadeIn(createAccountButton)
        }, ANIMATION_DURATION + PAUSE_BETWEEN_ANIMATION)
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with the unregister in onStop, so FinishIntroEvent is only
        // handled while the activity is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe
    fun onEvent(event: FinishIntroEvent) {
        finish()
    }

    private fun fadeIn(view: View) {
        L.i("fadeIn")
        val anim = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        // This overrides any duration set in the fade_in resource, so every fade lasts
        // ANIMATION_DURATION.
        anim.duration = ANIMATION_DURATION
        anim.interpolator = AccelerateInterpolator()
        view.startAnimation(anim)
    }

    companion object {
        /**
         * These are mutable and shared, so changing them alters both the fade length and the
         * button delay for every instance.
         */
        var ANIMATION_DURATION: Long = 700
        var PAUSE_BETWEEN_ANIMATION: Long = 300
    }
}
