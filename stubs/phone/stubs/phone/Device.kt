/*
 * The phone stand-in: under Robolectric it plays the host's part that a phone plays for the app.
 * It starts the app's activities as the system does, answers permission requests, carries the
 * SIM card, the SMS inbox, the network and FCM, and reports what leaves the app (toasts, SMS handed
 * to the radio, intents for other apps) to its listener. It runs inside a Robolectric sandbox,
 * after SagApplication has been created.
 */
package stubs.phone

import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Telephony
import android.telephony.TelephonyManager
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.wellerix.sms_api_gateway.android.SagApplication
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendApiInterface
import com.wellerix.sms_api_gateway.android.notifications.service.FcmPushNotificationReceiver
import okhttp3.OkHttpClient
import org.eclipse.paho.android.service.MqttService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import retrofit2.Retrofit
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

class Device(private val report: (String) -> Unit) {

    val app = RuntimeEnvironment.getApplication() as SagApplication
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val seenRequests = ArrayList<ShadowActivity.PermissionsRequest>()
    private val pendingRequests = ArrayList<Pair<Activity, ShadowActivity.PermissionsRequest>>()
    private val finishedPages = HashMap<WebView, String?>()
    private var toastsReported = 0
    private val fcm: FcmPushNotificationReceiver by lazy {
        Robolectric.buildService(FcmPushNotificationReceiver::class.java).create().get()
    }

    init {
        PhoneRadio.sent.clear()
        PhoneRadio.sent.add(report)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        telephony.setSimSerialNumber(SIM_SERIAL)
        telephony.setSimCountryIso(COUNTRY)
        telephony.setNetworkCountryIso(COUNTRY)
        telephony.setLine1Number(NUMBER)
        telephony.setSimOperator(OPERATOR)
        telephony.setSimOperatorName(OPERATOR_NAME)
        telephony.setImei(IMEI)
        Robolectric.buildContentProvider(SmsInbox::class.java).create("sms")
        setNetwork(true)
    }

    val current: Activity?
        get() = activities.lastOrNull()?.get()

    /** Starts the launcher activity from the manifest, as a tap on the app's icon does. */
    fun launch() {
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** One user or system action; false for an unknown command. */
    fun command(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        val arg = words.getOrElse(1) { "" }
        val rest = words.getOrElse(2) { "" }
        when (words[0]) {
            "type" -> (view(arg) as EditText).setText(rest)
            "tap" -> view(arg).performClick()
            "grant" -> answerPermission(arg, true)
            "deny" -> answerPermission(arg, false)
            "open" -> start(Intent().setComponent(activityComponent(arg)))
            "redirect" -> redirect(arg)
            "sms" -> receiveSms(arg, rest)
            "push" -> fcm.onMessageReceived(RemoteMessage("fcm", emptyMap(), null))
            "token" -> newToken(arg)
            "network" -> setNetwork(arg == "on")
            "queue" -> queueSms(arg, rest)
            "mqtt" -> connectMqtt()
            else -> return false
        }
        idle()
        return true
    }

    /**
     * Runs the main looper until it has been empty, with no HTTP answer due, for a while; at most
     * a few seconds.
     */
    fun idle(quietMillis: Long = 100, maxMillis: Long = 5000) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxMillis
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            if (!looper.isIdle || httpAnswersDue() > 0) {
                looper.idle()
                quietSince = System.currentTimeMillis()
            }
            if (step()) quietSince = System.currentTimeMillis()
            if (System.currentTimeMillis() - quietSince >= quietMillis) return
            Thread.sleep(10)
        }
    }

    /** Calls of the app's backend client (Retrofit on OkHttp) that have not been answered yet. */
    private fun httpAnswersDue(): Int {
        val handler = Proxy.getInvocationHandler(app.sagBackendService.sagBackendApiInterface)
        val retrofit = ReflectionHelpers.getField<Retrofit>(handler, "this$0")
        val dispatcher = (retrofit.callFactory() as OkHttpClient).dispatcher()
        return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount()
    }

    /** Handles what the app asked of the system since the last step; true when anything moved. */
    fun step(): Boolean {
        var moved = false
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            moved = true
            // A permission request is answered by grant or deny.
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            if (intent.component?.packageName == app.packageName) start(intent)
            else report("intent: ${intent.action} ${intent.dataString}")
        }
        activities.filter { it.get().isFinishing }.forEach {
            it.pause().stop().destroy()
            activities.remove(it)
            moved = true
        }
        current?.let { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && seenRequests.none { it === request }) {
                seenRequests.add(request)
                pendingRequests.add(activity to request)
            }
            views(activity).filterIsInstance<WebView>().forEach { webView ->
                val url = shadowOf(webView).lastLoadedUrl
                if (url != null && finishedPages[webView] != url) {
                    finishedPages[webView] = url
                    shadowOf(webView).webViewClient?.onPageFinished(webView, url)
                    moved = true
                }
            }
        }
        val toasts = shadowOf(app).shownToasts
        while (toastsReported < toasts.size) {
            val toast: Toast = toasts[toastsReported++]
            report("toast: " + ReflectionHelpers.getField<String>(Shadow.extract(toast), "text"))
        }
        return moved
    }

    fun screen(): List<String> {
        val activity = current ?: return listOf("screen: none")
        val lines = arrayListOf("screen: " + activity.javaClass.simpleName)
        for (view in views(activity)) {
            if (view.id == View.NO_ID || !view.isShown || app.resources.getResourcePackageName(view.id) == "android") continue
            val text = when (view) {
                is WebView -> shadowOf(view).lastLoadedUrl ?: ""
                is EditText -> if (view.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0) "•".repeat(view.text.length) else view.text
                is TextView -> view.text
                else -> ""
            }
            lines.add("  " + app.resources.getResourceEntryName(view.id) + ": " + text)
        }
        return lines
    }

    private fun views(activity: Activity): List<View> {
        val found = ArrayList<View>()
        fun visit(view: View) {
            found.add(view)
            if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
        }
        activity.findViewById<View>(android.R.id.content)?.let { visit(it) }
        return found
    }

    private fun view(name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return current?.findViewById(id) ?: throw IllegalArgumentException("no view $name on this screen")
    }

    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val previous = activities.lastOrNull()
        previous?.pause()
        val controller = Robolectric.buildActivity(type, intent).setup()
        previous?.stop()
        activities.add(controller)
    }

    private fun activityComponent(simpleName: String): ComponentName {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
        val activity = info.activities!!.firstOrNull { it.name.substringAfterLast('.') == simpleName }
            ?: throw IllegalArgumentException("no activity $simpleName in the manifest")
        return ComponentName(app.packageName, activity.name)
    }

    /**
     * The system's permission dialog answers the oldest pending request for the permission; with
     * none pending, it is a change in the system settings.
     */
    private fun answerPermission(name: String, grant: Boolean) {
        val permission = "android.permission.$name"
        if (grant) PhonePermissions.granted.add(permission) else PhonePermissions.granted.remove(permission)
        val pending = pendingRequests.firstOrNull { permission in it.second.requestedPermissions } ?: return
        pendingRequests.remove(pending)
        val (activity, request) = pending
        val results = request.requestedPermissions.map {
            if (it in PhonePermissions.granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
    }

    private fun redirect(url: String) {
        val webView = current?.let { views(it) }?.filterIsInstance<WebView>()?.firstOrNull()
            ?: throw IllegalArgumentException("no web view on this screen")
        @Suppress("DEPRECATION")
        if (shadowOf(webView).webViewClient?.shouldOverrideUrlLoading(webView, url) != true) {
            webView.loadUrl(url)
        }
    }

    /** An SMS arrives: it lands in the inbox and is broadcast with its SMS-DELIVER PDU. */
    fun receiveSms(from: String, text: String) {
        val values = ContentValues()
        values.put(Telephony.Sms.ADDRESS, from)
        values.put(Telephony.Sms.BODY, text)
        values.put(Telephony.Sms.DATE, System.currentTimeMillis())
        app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        intent.putExtra("pdus", arrayOf<Any>(deliverPdu(from, text)))
        intent.putExtra("format", "3gpp")
        app.sendBroadcast(intent)
    }

    private fun newToken(token: String) {
        FirebaseInstanceId.getInstance().setToken(token)
        fcm.onNewToken(token)
    }

    fun setNetwork(on: Boolean) {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        @Suppress("DEPRECATION")
        connectivity.setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            ) else null
        )
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** An API user queues an SMS on the backend for the phone's SIM card. */
    fun queueSms(to: String, text: String) {
        val token = app.localSettingsService.get(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_TOKEN, null)
        val simCardId = app.simCardService.simCard1?.id ?: throw IllegalStateException("the SIM card has not synced")
        val body = com.google.gson.JsonObject()
        body.addProperty("sim_card", simCardId)
        body.addProperty("to_number", to)
        body.addProperty("text", text)
        val connection = URL(System.getProperty("sag.api.url") + "/api/v1/sms-out/").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "JWT $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        connection.responseCode
        connection.disconnect()
    }

    /**
     * A caller connects the app to the MQTT broker and subscribes once connected; binding paho's
     * MqttService is the host's part.
     */
    fun connectMqtt() {
        val service = Robolectric.buildService(MqttService::class.java).create().get()
        val intent = Intent().setClassName(app, MqttService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, MqttService::class.java), service.onBind(intent)
        )
        app.initMqtt()
        val end = System.currentTimeMillis() + 5000
        while (SagApplication.mqttClient?.isConnected != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        if (SagApplication.mqttClient?.isConnected == true) {
            app.subscribeTopic()
            report("mqtt: connected to ${SagApplication.mqttServerUri}, subscribed to ${SagApplication.publishTopicMqtt}")
        } else {
            report("mqtt: not connected to ${SagApplication.mqttServerUri}")
        }
    }

    companion object {
        const val SIM_SERIAL = "8949020000123456789"
        const val COUNTRY = "de"
        const val NUMBER = "015123456789"
        const val E164_NUMBER = "+4915123456789"
        const val OPERATOR = "26201"
        const val OPERATOR_NAME = "Telekom.de"
        const val IMEI = "490154203237518"

        /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) with the text in UCS-2, without SMSC address. */
        fun deliverPdu(from: String, text: String): ByteArray {
            val pdu = ByteArrayOutputStream()
            pdu.write(0x00) // no SMSC address
            pdu.write(0x04) // SMS-DELIVER, no more messages to send
            val digits = from.removePrefix("+")
            pdu.write(digits.length)
            pdu.write(if (from.startsWith("+")) 0x91 else 0x81)
            pdu.write(semiOctets(digits))
            pdu.write(0x00) // protocol identifier
            pdu.write(0x08) // data coding: UCS-2
            val now = Calendar.getInstance()
            pdu.write(semiOctets(String.format("%02d%02d%02d%02d%02d%02d00",
                now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND))))
            val body = text.take(70).toByteArray(Charsets.UTF_16BE)
            pdu.write(body.size)
            pdu.write(body)
            return pdu.toByteArray()
        }

        private fun semiOctets(digits: String): ByteArray {
            val padded = if (digits.length % 2 == 1) digits + "F" else digits
            return ByteArray(padded.length / 2) { i ->
                ((padded[2 * i + 1].digitToInt(16) shl 4) or padded[2 * i].digitToInt(16)).toByte()
            }
        }
    }
}
