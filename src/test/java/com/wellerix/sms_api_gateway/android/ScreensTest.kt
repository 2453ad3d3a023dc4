package com.wellerix.sms_api_gateway.android

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendApiInterface
import com.wellerix.sms_api_gateway.android.home.HomeActivity
import com.wellerix.sms_api_gateway.android.login.jwt.LoginJwtActivity
import com.wellerix.sms_api_gateway.android.login.oauth2.LoginOAuth2WebViewActivity
import com.wellerix.sms_api_gateway.android.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {

    private fun visible(id: Int) = device.current!!.findViewById<View>(id).isShown

    private fun loginAs(username: String, password: String) {
        device.launch()
        device.idle()
        device.command("type username_edit_text $username")
        device.command("type password_edit_text $password")
        device.command("tap login_button")
    }

    @Test
    fun splashWithoutTokenOpensLoginAndLoginOpensHome() {
        device.launch()
        assertTrue(device.current is SplashActivity)
        device.idle()
        assertTrue(device.current is LoginJwtActivity)

        loginAs("alice", "s3cret")
        assertTrue(device.current is HomeActivity)
        assertEquals(emptyList<Any>(), records("device"))
    }

    @Test
    fun splashWithVerifiedTokenOpensHome() {
        logIn()
        device.launch()
        device.idle()
        assertTrue(device.current is HomeActivity)
    }

    @Test
    fun splashWithInvalidTokenLogsOut() {
        app.localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_TOKEN, "dead-token")
        device.launch()
        device.idle()
        assertTrue(device.current is SplashActivity)
        assertNull(storedToken)
    }

    @Test
    fun refusedLoginsShowLoginFailed() {
        loginAs("alice", "wrong")
        assertEquals(listOf("toast: " + app.getString(R.string.login_failed)), events)
        events.clear()
        device.command("type username_edit_text")
        device.command("type password_edit_text")
        device.command("tap login_button")
        assertEquals(listOf("toast: " + app.getString(R.string.login_failed)), events)
        assertTrue(device.current is LoginJwtActivity)
    }

    @Test
    fun oauthRedirectWithCodeStoresAccessTokenAndOpensHome() {
        device.command("open LoginOAuth2WebViewActivity")
        assertTrue(visible(R.id.web_view))
        device.command("redirect comaasag://selfdelivery?code=abc&state=state1")
        assertTrue(device.current is HomeActivity)
        assertTrue(!app.localSettingsService.get(SagBackendApiInterface.LOCAL_SETTINGS_KEY_OAUTH2_ACCESS_TOKEN, null).isNullOrEmpty())
    }

    @Test
    fun oauthErrorRedirectAndRedirectWithoutCodeShowLoginFailed() {
        device.command("open LoginOAuth2WebViewActivity")
        device.command("redirect comaasag://selfdelivery?error=access_denied")
        device.command("redirect comaasag://selfdelivery?state=state1")
        assertEquals(listOf("toast: Login failed.", "toast: Login failed."), events)
        assertTrue(device.current is LoginOAuth2WebViewActivity)

        device.command("redirect mailto:help@example.com")
        assertEquals("intent: android.intent.action.VIEW mailto:help@example.com", events.last())
    }

    @Test
    fun oauthPageErrorShowsErrorViewAndReloadHidesIt() {
        device.command("open LoginOAuth2WebViewActivity")
        val webView = device.current!!.findViewById<WebView>(R.id.web_view)
        val client = shadowOf(webView).webViewClient
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(webView.url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(webView, request, error)
        client.onPageFinished(webView, webView.url)
        assertTrue(visible(R.id.view_web_view_error))

        device.command("tap error_loading_web_view_reload_button")
        assertTrue(!visible(R.id.view_web_view_error))
        client.onPageFinished(webView, webView.url)
        assertTrue(visible(R.id.web_view))
    }

    @Test
    fun homePermissionFlowReachesHooksAndShowsReadyGroupWithBothPermissions() {
        loginAs("alice", "s3cret")
        assertTrue(visible(R.id.phone_status_permission_button))
        assertTrue(!visible(R.id.app_ready_title))

        // SMS before phone state: the hook's PermissionNotGrantedException is logged, no crash.
        device.command("tap sms_permission_button")
        device.command("grant READ_SMS")
        assertTrue(!visible(R.id.sms_permission_button))
        assertTrue(!visible(R.id.app_ready_title))
        assertEquals(0, records("device").size)

        device.command("tap phone_status_permission_button")
        device.command("grant READ_PHONE_STATE")
        assertEquals(1, records("device").size)
        assertTrue(visible(R.id.app_ready_title))
        assertTrue(visible(R.id.api_usage_examples_button))

        device.command("tap hooks_button")
        device.command("tap api_usage_examples_button")
        assertEquals(
            listOf(
                "intent: android.intent.action.VIEW https://www.textbridge.example/en/hooks/",
                "intent: android.intent.action.VIEW https://www.textbridge.example/en/sms/api_usage_examples/"
            ),
            events.filter { it.startsWith("intent:") }
        )
    }

    @Test
    fun closedHomeScreenNoLongerFollowsPermissionChanges() {
        loginAs("alice", "s3cret")
        val closed = device.current!!
        device.command("open HomeActivity")
        closed.finish()
        device.step()

        device.command("tap phone_status_permission_button")
        device.command("grant READ_PHONE_STATE")
        assertTrue(!visible(R.id.phone_status_permission_button))
    }

    @Test
    fun homeAsksForSendSmsAndItsGrantTriggersOutboxDelivery() {
        grant("READ_PHONE_STATE")
        logIn()
        device.launch()
        device.idle()
        device.command("queue +4917612345 Hello")
        device.command("grant SEND_SMS")
        assertEquals(listOf("DL"), records("sms-out").map { it.get("sent_out_state").asString })
    }
}
