/*
 * Shows a web-based photo book in a WebView, logged in automatically with a token instead of a
 * password prompt. onCreate sets up the WebView first, so the close-URL check is in place before
 * any page can load. It then posts an auto-login token request, and only a successful response
 * with a non-null token builds and loads the page URL. If the request fails or no token arrives,
 * nothing is loaded.
 */
package com.synetro.android.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.synetro.android.R
import com.synetro.android.api.ApiRequest
import com.synetro.android.api.AutoLoginTokenRequest
import com.synetro.android.responses.ApiResponse
import com.synetro.android.responses.AutoLoginTokenResponse

class PhotoBookActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_book)

        val webView = findViewById(R.id.webView) as WebView
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning true keeps the WebView from navigating to the marker itself and hides the
            // view while the activity stays open. Returning false lets every other URL load in
            // place.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The page navigates to this marker URL to ask for the photo book to be closed
                if(url?.equals(CLOSE_PHOTO_BOOK_URL) == true) {
                    webView.stopLoading()
                    webView.visibility = View.GONE
                    return true
                }
                return false
            }
        }
        webView.webChromeClient = WebChromeClient()

        AutoLoginTokenRequest().post(object : ApiRequest.ApiResponseListener {
            override fun onSuccess(response: ApiResponse) {
                // The cast assumes this request always deserializes to AutoLoginTokenResponse; any
                // other result type would throw a ClassCastException.
                val token = (response.deserializedResult as AutoLoginTokenResponse).token
                if (token != null) {
                    // String.format fills the single %s in PHOTO_BOOK_URL, so a token abc becomes
                    // the value of the autologin query parameter.
                    webView.loadUrl(String.format(PHOTO_BOOK_URL, token))
                }
            }

            override fun onFailure(result: ApiResponse) {}
        })
    }

    companion object {
        const val PHOTO_BOOK_URL = "https://photobook-host.example/login?autologin=%s&next=/a/photobooks/"
        const val CLOSE_PHOTO_BOOK_URL = "http://x-cluster-close"
    }
}
