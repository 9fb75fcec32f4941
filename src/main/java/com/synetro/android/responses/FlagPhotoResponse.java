/*
 * Wraps the ClusterPhotoFlag read from the JSON key flag, held in a package-private field behind
 * plain accessors.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterPhotoFlag;

import org.codehaus.jackson.annotate.JsonProperty;

public class FlagPhotoResponse {

    @JsonProperty("flag")
    ClusterPhotoFlag flag;

    public ClusterPhotoFlag getFlag() {
        return flag;
    }

    public void setFlag(ClusterPhotoFlag flag) {
        this.flag = flag;
    }
}
