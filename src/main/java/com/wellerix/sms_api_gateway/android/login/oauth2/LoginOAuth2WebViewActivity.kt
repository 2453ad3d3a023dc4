/*
 * Runs an OAuth2 authorization-code login inside a WebView. It loads the backend's authorize page,
 * lets backend pages load in place, hands other links to other apps and catches the custom-scheme
 * redirect. The "code" query parameter from that redirect is sent through a Retrofit call to get
 * an access token. The token's fields are written to the local settings service, and then
 * HomeActivity starts. A shared error flag is set by onReceivedError and cleared by the reload
 * button, and onPageFinished reads it to show either the page or the error view.
 */
package com.wellerix.sms_api_gateway.android.login.oauth2

import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import com.wellerix.sms_api_gateway.android.R
import com.wellerix.sms_api_gateway.android.SagApplication
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.oauth.AccessTokenResponse
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendApiInterface
import com.wellerix.sms_api_gateway.android.home.HomeActivity
import com.wellerix.sms_api_gateway.android.settings.service.LocalSettingsService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginOAuth2WebViewActivity : AppCompatActivity() {
    private val TAG: String = LoginOAuth2WebViewActivity::class.java.simpleName

    private lateinit var webView: WebView
    private lateinit var errorView: View

    /**
     * Set by any load error and only cleared by the reload button, so one failed resource makes
     * the whole page show the error view when it finishes.
     */
    private var errorWhileLoadingOccured: Boolean = false

    /**
     * Stays null until onCreate runs; saveCredentials uses safe calls, so nothing is stored if it
     * is still null.
     */
    private var settingsService: LocalSettingsService? = null

    /**
     * Serves twice: as the response_type value in the authorize URL and as the name of the query
     * parameter read from the redirect.
     */
    private val OAUTH2_AUTHORIZATION_TOKEN_KEY_NAME: String = "code"

    private val OAUTH2_GRANT_TYPE: String = "authorization_code"
    /**
     * The same value goes into the authorize URL and the token request, and its scheme and host
     * are what handleUri matches to detect the redirect.
     */
    private val OAUTH2_REDIRECT_URI: String = "comaasag://selfdelivery"

    /**
     * Built once when the activity is constructed: the base URL, then
     * "openid/authorize/?client_id=" and the client ID, then the redirect URI, a fixed state,
     * response_type=code and the scope openid email profile.
     */
    private val LOGIN_WEB_VIEW_URI: String = SagApplication.API_BASE_URL + "openid/authorize/?client_id=" + SagApplication.CLIENT_ID +
            "&redirect_uri=" + OAUTH2_REDIRECT_URI + "&state=state1&response_type=" + OAUTH2_AUTHORIZATION_TOKEN_KEY_NAME + "&scope=openid%20email%20profile"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login_oauth2_webview)

        // Initialize the Local Settings Service
        settingsService = (application as SagApplication).localSettingsService

        // Must follow setContentView, because initWebView looks up its views by ID in the inflated
        // layout.
        initWebView()
    }

    override fun onResume() {
        super.onResume()

        Log.v(TAG, "onResume")
    }

    private fun initWebView() {

        webView = findViewById(R.id.web_view)
        val progressBar = findViewById<ProgressBar>(R.id.indeterminate_progress_bar)
        errorView = findViewById(R.id.view_web_view_error)
        val reloadButton = findViewById<Button>(R.id.error_loading_web_view_reload_button)

        val webSettings = webView.settings
        webSettings.setJavaScriptEnabled(true)

        webView.setWebViewClient(object : WebViewClient() {
            // Older callback that receives the URL as a string; it is parsed to a Uri so both
            // variants share handleUri.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return handleUri(uri)
            }

            // In Android 7.0+ there is another variant of WebViewClient.shouldOverrideUrlLoading,
            // that accepts a WebResourceRequest (instead of a String url). On Android >= Nougat,
            // this method is the one that's called instead of the variant above that accepts
            // just a String.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri: Uri = request.url
                return handleUri(uri)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // The progress bar hides once loading ends, whether or not it failed; the flag
                // then picks which of the two views becomes visible.
                progressBar.visibility = View.GONE;
                if (!errorWhileLoadingOccured) {
                    webView.visibility = View.VISIBLE;
                } else {
                    errorView.visibility = View.VISIBLE;
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, errorResource: WebResourceError?) {
                super.onReceivedError(view, request, errorResource)
                // The error is only recorded here; the visible switch happens later in
                // onPageFinished.
                errorWhileLoadingOccured = true

                Log.e(TAG, "onReceivedError errorResource: " + errorResource)
            }
        })

        webView.loadUrl(LOGIN_WEB_VIEW_URI)

        reloadButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                errorView.visibility = View.GONE;
                progressBar.visibility = View.VISIBLE;
                // The flag is cleared before reloading, so only errors from the new load decide
                // what onPageFinished shows.
                errorWhileLoadingOccured = false;
                webView.reload();
            }
        })

    }

    /**
     * Returning false lets the WebView load the URI itself. Returning true means the URI was
     * handled here, either as the OAuth redirect or by passing it to another activity.
     */
    private fun handleUri(uri: Uri): Boolean {
        Log.v(TAG, "handleUri")
        Log.i(TAG, "Uri =$uri")
        // Links such as mailto: have no host.
        val host: String = uri.host ?: ""
        val scheme = uri.scheme

        // Pages of the backend site are loaded inside the web view
        if (host == "sms-api-gateway.com" || host.endsWith(".sms-api-gateway.com")) {
            return false
        } else if ((scheme == "comaasag") && (host == "selfdelivery")) {
            // The redirect target is not a real page, so the view is hidden while the code is
            // exchanged.
            webView.visibility = View.INVISIBLE
            evaluateUriForOAUTHRedirect(uri)
            return true
        }
        // Otherwise, the link is not for a page on the backend site, so launch another Activity that handles URLs
        startActivity(Intent(Intent.ACTION_VIEW, uri))

        return true
    }

    private fun evaluateUriForOAUTHRedirect(uri: Uri?) {
        if (uri != null && uri.toString().startsWith(OAUTH2_REDIRECT_URI)) {
            val authorizationToken = uri.getQueryParameter(OAUTH2_AUTHORIZATION_TOKEN_KEY_NAME)
            Log.v(TAG, "authorizationToken received:" + (authorizationToken != null))
            if (authorizationToken != null) {
                fetchAccessToken(authorizationToken)
                return;
            }
            // Reached only when no code is present. An "error" parameter, as an authorization
            // server sends on denial, gets its own log line before the user is told.
            if (uri.getQueryParameter("error") != null) {
                Log.e(TAG, "loginJwt denied error: " + uri.getQueryParameter("error"))
                messageToUser("loginJwt denied error")
                return
            }

            messageToUser("Unknown loginJwt error")
            return
        }
        // Any URI that fails the prefix check is only logged, and the user sees nothing.
        if (uri != null) {
            Log.v(TAG, "uri:" + uri.toString())
        }
    }

    private fun fetchAccessToken(authorizationToken: String) {
        Log.v(TAG, "fetchAccessToken")
        val sagApplication = application as SagApplication

        // Exchanges the one-time code for tokens. The grant type and redirect URI are sent along
        // with the client credentials.
        val call: Call<AccessTokenResponse> = sagApplication.sagBackendService.sagBackendApiInterface.getAccessToken(
                SagApplication.CLIENT_ID,
                SagApplication.CLIENT_SECRET,
                authorizationToken,
                OAUTH2_GRANT_TYPE,
                OAUTH2_REDIRECT_URI
        )
        // Execute the call asynchronously. Get a positive or negative callback.
        call.enqueue(object : Callback<AccessTokenResponse> {
            override fun onResponse(
                    call: Call<AccessTokenResponse>,
                    response: Response<AccessTokenResponse>
            ) {
                Log.v(TAG, "getAccessToken onResponse")
                Log.v(TAG, "response raw:" + response.raw())
                // isSuccessful covers HTTP 2xx only; other status codes take the else branch,
                // while network failures reach onFailure.
                if (response.isSuccessful) {
                    // accessToken is the access token for the currently logged in user!
                    handlingAccessTokenSuccessfullFetched(response.body())
                } else {
                    Log.e(TAG, response.body().toString())
                    messageToUser("Access token fetch failed")
                }
            }

            override fun onFailure(call: Call<AccessTokenResponse>, t: Throwable) {
                Log.e(TAG, "getAccessToken onFailure", t)
                messageToUser("error")
            }
        })
    }

    private fun messageToUser(s: String) {
        Log.e(TAG, "messageToUser ")
        Toast.makeText(this, "Login failed." , Toast.LENGTH_SHORT).show()
    }

    /**
     * Credentials are saved before HomeActivity starts, so they are already stored when the next
     * screen opens.
     */
    private fun handlingAccessTokenSuccessfullFetched(accessToken: AccessTokenResponse?) {
        saveCredentials(accessToken)
        webView.visibility = View.INVISIBLE

        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
    }

    private fun saveCredentials(accessToken: AccessTokenResponse?) {
        // Each token field is stored under its own key. If the response body is null, every key is
        // set to null.
        settingsService?.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_OAUTH2_ACCESS_TOKEN, accessToken?.access_token)
        settingsService?.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_OAUTH2_TOKEN_TYPE, accessToken?.token_type)
        settingsService?.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_OAUTH2_EXPIRES_IN, accessToken?.expires_in)
        settingsService?.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_OAUTH2_REFRESH_TOKEN, accessToken?.refresh_token)
        settingsService?.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_OAUTH2_SCOPE, accessToken?.scope)
    }

}
