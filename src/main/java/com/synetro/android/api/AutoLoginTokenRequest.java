/*
 * Requests the "user/autologin_token" endpoint, passing AutoLoginTokenResponse.class to the
 * requestor as the response type.
 */
package com.synetro.android.api;

import com.synetro.android.responses.AutoLoginTokenResponse;

public class AutoLoginTokenRequest extends ApiRequestor<AutoLoginTokenResponse> {
	
	public AutoLoginTokenRequest(){
		super("user/autologin_token",
				AutoLoginTokenResponse.class);
	}
}
