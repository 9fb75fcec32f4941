/*
 * Holds the token field that Jackson deserializes from a response.
 */
package com.synetro.android.responses;

import org.codehaus.jackson.annotate.JsonProperty;

public class AutoLoginTokenResponse {

	@JsonProperty("token")
	public String token;
}
