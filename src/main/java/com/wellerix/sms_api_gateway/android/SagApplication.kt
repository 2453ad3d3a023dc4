/*
 * Application entry point that builds the app's service objects, routes permission grants and
 * network changes to them, and optionally drives a test MQTT exchange. onCreate builds the
 * services in dependency order, since each one is handed the ones built before it. A single
 * NetworkChangeReceiver is registered here, and this class is its first listener. Outbox delivery
 * and SMS sync only run when the network comes back and a user is logged in. The MQTT members
 * share companion state and need initMqtt to run before subscribeTopic or publishMessage can reach
 * a client.
 */
package com.wellerix.sms_api_gateway.android

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast

import com.wellerix.sms_api_gateway.android.backend.service.SagBackendService
import com.wellerix.sms_api_gateway.android.device.SmartphoneDevice
import com.wellerix.sms_api_gateway.android.device.SmartphoneDeviceService
import com.wellerix.sms_api_gateway.android.network.NetworkChangeListener
import com.wellerix.sms_api_gateway.android.network.NetworkChangeReceiver
import com.wellerix.sms_api_gateway.android.notifications.service.FcmPushNotificationService
import com.wellerix.sms_api_gateway.android.settings.service.LocalSettingsService
import com.wellerix.sms_api_gateway.android.settings.service.PermissionsService
import com.wellerix.sms_api_gateway.android.sim.datamodel.SimCard
import com.wellerix.sms_api_gateway.android.sim.service.SimCardListener
import com.wellerix.sms_api_gateway.android.sim.service.SimCardService
import com.wellerix.sms_api_gateway.android.sms.service.DeviceMessageBoxService

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class SagApplication : Application(), NetworkChangeListener {

    private val TAG: String = SagApplication::class.java.simpleName

    private val KEY_SMARTPHONE_DEVICE = "smartphone_device"
    private val KEY_SIM_CARD = "sim_card"
    private val KEY_FCM_DEVICE = "fcm_device"

    lateinit var localSettingsService: LocalSettingsService

    lateinit var sagBackendService: SagBackendService

    lateinit var smartphoneDeviceService: SmartphoneDeviceService

    lateinit var simCardService: SimCardService

    lateinit var fcmPushNotificationService: FcmPushNotificationService

    lateinit var deviceMessageBoxService: DeviceMessageBoxService

    lateinit var permissionsService: PermissionsService

    private val device: SmartphoneDevice? = null

    private val simCard: SimCard? = null

    private lateinit var networkBroadcastReceiver: NetworkChangeReceiver

    private lateinit var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener
    private lateinit var prefs: SharedPreferences

    /**
     * The order of the init calls matters: each constructor takes services built by earlier calls,
     * so moving a line up can touch an uninitialized lateinit and throw. For example,
     * SimCardService needs smartphoneDeviceService, and DeviceMessageBoxService needs
     * simCardService.
     */
    override fun onCreate() {
        super.onCreate()

        // init services
        initLocalSettingsService()
        initSagBackendService()
        initSmartphoneDeviceService()
        initSimCardService()
        initFcmPushNotificationService()
        initDeviceMessageBoxService()
        initNetworkChangeReceiver()
        initSharedPreferencesListener()
        initPermissionsService()

    }

    private fun initLocalSettingsService(){
        localSettingsService = LocalSettingsService(SETTINGS_FILE, this)
    }

    private fun initSagBackendService() {
        sagBackendService = SagBackendService(localSettingsService)
    }

    private fun initSmartphoneDeviceService() {
        smartphoneDeviceService = SmartphoneDeviceService(this, sagBackendService, localSettingsService)
    }

    private fun initSimCardService() {
        simCardService = SimCardService(this, sagBackendService, localSettingsService, smartphoneDeviceService)
        // Errors from SIM card syncing appear as a short Toast with the exception message. A
        // successful sync is ignored here.
        simCardService.addListener(object: SimCardListener{

            override fun onServiceError(error: Exception) {
                Toast.makeText(this@SagApplication, error.message, Toast.LENGTH_SHORT).show()
            }

            override fun onSimCardSynced(simCard: SimCard) {
            }

        })

    }

    private fun initFcmPushNotificationService() {
        fcmPushNotificationService = FcmPushNotificationService(this, sagBackendService, localSettingsService, smartphoneDeviceService)
    }

    private fun initDeviceMessageBoxService(){
        val packageManager = getPackageManager()
        deviceMessageBoxService = DeviceMessageBoxService(this, packageManager, sagBackendService, simCardService)
    }

    /**
     * This runs after deviceMessageBoxService exists because a delivered broadcast reaches
     * onNetworkStateChanged, which uses that service and sagBackendService.
     */
    private fun initNetworkChangeReceiver() {
        networkBroadcastReceiver = NetworkChangeReceiver()
        networkBroadcastReceiver.addNetworkChangeListener(this)
        val filter = IntentFilter()
        filter.addAction("android.net.wifi.STATE_CHANGE")
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        registerReceiver(networkBroadcastReceiver, filter)
    }

    private fun initSharedPreferencesListener(){
        // The listener only logs. A null key is skipped by the let, and keys other than the two
        // airplane-mode ones fall through the when with no effect.
        prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            Log.v(TAG, "OnSharedPreferenceChangeListener key:$key")
            key?.let{
                when(it){
                    "airplane_mode_radios"->{
                        Log.v(TAG, "AIRPLANE_MODE_RADIOS")
                    }
                    "airplane_mode_on"->{
                        Log.v(TAG, "AIRPLANE_MODE_ON")
                    }
                }
            }
        }
        // The listener is kept in a field so onTerminate can unregister the same instance.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    private fun initPermissionsService() {
        permissionsService = PermissionsService(this)
    }


    /**
     * This tears down in reverse of registration, stopping the FCM service first and then
     * detaching the preference listener and network receiver.
     */
    override fun onTerminate() {
        fcmPushNotificationService.onTerminate(applicationContext)
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        unregisterReceiver(networkBroadcastReceiver)
        super.onTerminate()

    }

    fun onReadPhoneStatePermissionWasGranted(){
        smartphoneDeviceService.syncSmartphoneDeviceToServer()
    }

    /**
     * Granting SMS read permission starts every sync path at once: device, SIM card, FCM device
     * and outbox delivery.
     */
    fun onReadSmsPermissionWasGranted(){
        smartphoneDeviceService.syncSmartphoneDeviceToServer()
        simCardService.syncSimCard()
        fcmPushNotificationService.syncFcmDevice()
        deviceMessageBoxService.triggerOutboxDelivery()
    }

    fun onSendSmsPermissionWasGranted(){
        deviceMessageBoxService.triggerOutboxDelivery()
    }

    /**
     * Extra listeners share the one receiver registered in initNetworkChangeReceiver, so this must
     * not be called before onCreate has run.
     */
    fun addNetworkStateListener(listener: NetworkChangeListener) {
        networkBroadcastReceiver.addNetworkChangeListener(listener)
    }

    /**
     * Only a change to connected (true) with a logged-in user does work. The outbox is flushed
     * first, then SMS are synced with the API. A change to false is only logged.
     */
    override fun onNetworkStateChanged(networkState: Boolean) {
        Log.v(TAG, "onNetworkStateChanged networkState:$networkState")

        if (networkState) {
            if (sagBackendService.userLoggedIn) {
                // network connection is available
                deviceMessageBoxService.triggerOutboxDelivery()
                deviceMessageBoxService.syncSmsBetweenDeviceAndApi()
            }
        }
    }

    companion object{

        val API_BASE_URL: String =  "https://www.messaging-service.example/"

        internal val CLIENT_ID: String = "YOUR_CLIENT_ID"
        internal val CLIENT_SECRET: String = ""

        val SETTINGS_FILE: String = "user.settings"

        // # mqtt
        var mqttClient: MqttAndroidClient? = null
        /**
         * The MQTT broker URI can be overridden through the sag.mqtt.uri system property.
         * Otherwise the default shown is used.
         */
        val mqttServerUri: String = System.getProperty("sag.mqtt.uri", "tcp://test.mosquitto.org:1883")
        /**
         * This is a var because initMqtt appends the current millisecond clock to it. Since it
         * lives in the companion, every call adds another suffix: "ClientID1234" becomes
         * "ClientID1234" + 5000 = "ClientID12345000", and a second call at 6000 gives
         * "ClientID123450006000".
         */
        var clientIdMqtt: String = "ClientID1234"
        val publishTopicMqtt = "TopicName123"
        val publishMessageMqtt = "Hello World"
    }

    /**
     * This replaces the shared mqttClient with a new client and starts an asynchronous connect.
     * Failures thrown by connect are logged, not rethrown.
     */
    internal fun initMqtt(){
        clientIdMqtt += System.currentTimeMillis()
        val  memoryPersistence = MemoryPersistence()
        mqttClient = MqttAndroidClient(applicationContext, mqttServerUri, clientIdMqtt)
        mqttClient!!.setCallback(object: MqttCallback{
            override fun connectionLost(cause: Throwable?) {
                Log.v(TAG, "connectionLost1")
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                Log.v(TAG, "messageArrived1 message:$message")
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                Log.v(TAG, "deliveryComplete1 token:$token")
            }

        })
        val options = MqttConnectOptions()
        // Paho takes the keep-alive in seconds. A non-clean session asks the broker to keep this
        // client id's subscriptions and queued messages across reconnects, and automatic reconnect
        // lets Paho retry after a lost connection.
        options.keepAliveInterval = 3000
        options.isCleanSession = false
        options.isAutomaticReconnect = true
        try
        {
            // Setting the callback again replaces the one set above, so the "2" log lines are what
            // shows up for connection loss and delivery.
            mqttClient!!.setCallback(object: MqttCallback{
                override fun connectionLost(cause: Throwable?) {
                    Log.v(TAG, "mqttClient connectionLost2")
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    Log.v(TAG, "mqttClient messageArrived2 topic:$topic message:$message")
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    Log.v(TAG, "mqttClient deliveryComplete2 token:$token")
                }

            })
            mqttClient!!.connect(options)
        }catch (e:Exception){
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * This subscribes to the shared topic at QoS 0. The first message that arrives triggers one
     * publish to that same topic. The messagePublished flag then stops the echoed copy, and every
     * later message, from publishing again, so the loop runs once per process.
     */
    fun subscribeTopic(){
        try {
            mqttClient!!.subscribe(publishTopicMqtt, 0, object: IMqttMessageListener{
                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    Log.v(TAG, "messageArrived3 topic:$topic message:$message")
                    if(!messagePublished){
                        publishMessage()
                        messagePublished = true
                    }
                }

            })
        }catch (e:MqttException){
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * The payload is the fixed text encoded with Kotlin's default UTF-8. The safe call makes this
     * a no-op while mqttClient is still null.
     */
    fun publishMessage(){
        try{
            val message = MqttMessage()
            message.payload = publishMessageMqtt.toByteArray()
            mqttClient?.publish(publishTopicMqtt, message)
        }catch (e:MqttException){
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * This starts false and is set true only after the first publish in subscribeTopic. Nothing
     * resets it.
     */
    private var messagePublished = false

}
