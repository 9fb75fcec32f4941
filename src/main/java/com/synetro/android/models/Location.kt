/*
 * Where a photo, video or location post was taken. Kotlin so that Kotlin callers can use named
 * arguments; @JvmOverloads gives Java callers the (latitude, longitude) constructor and Jackson the
 * no-argument one. Accuracy is in metres and defaults to 0 when unknown.
 */
package com.synetro.android.models

import org.codehaus.jackson.annotate.JsonProperty
import java.io.Serializable

class Location @JvmOverloads constructor(@field:JsonProperty("latitude") var latitude: Double = 0.0,
                                         @field:JsonProperty("longitude") var longitude: Double = 0.0,
                                         @field:JsonProperty("accuracy") var accuracy: Float = 0f) : Serializable {

    companion object {
        private const val serialVersionUID = 1029384756473829101L
    }
}
