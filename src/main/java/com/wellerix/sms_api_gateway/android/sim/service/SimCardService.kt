/*
 * Keeps the gateway's record of up to two SIM cards in step with the backend. Construction checks
 * READ_PHONE_STATE and fills each slot from a card stored in local settings or, failing that, from
 * the cards read from the phone, then announces the cards that already carry a backend id.
 * syncSimCard either patches the first card when it has an id, or looks it up by serial number and
 * posts the phone's cards when the lookup finds nothing. Each successful reply replaces simCard1
 * and goes to the listeners. A backend logout clears the ids, and each device sync re-reads the
 * cards and syncs them.
 */
package com.wellerix.sms_api_gateway.android.sim.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.annotation.VisibleForTesting
import android.util.Log
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendService
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendStateListener
import com.wellerix.sms_api_gateway.android.device.SmartphoneDevice
import com.wellerix.sms_api_gateway.android.device.SmartphoneDeviceListener
import com.wellerix.sms_api_gateway.android.device.SmartphoneDeviceService
import com.wellerix.sms_api_gateway.android.settings.service.LocalSettingsService
import com.wellerix.sms_api_gateway.android.sim.datamodel.SimCard
import com.wellerix.sms_api_gateway.android.utils.exceptions.PermissionNotGrantedException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.telephony.TelephonyManager

/**
 * The device service is not kept as a property: only its current device and its sync events are
 * used.
 */
class SimCardService (
    val context: Context,
    val sagBackendService: SagBackendService,
    val localSettingsService: LocalSettingsService,
    smartphoneDeviceService: SmartphoneDeviceService
) {

    /**
     * The first slot is the only card that syncSimCard patches, looks up or replaces with a
     * backend reply.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var simCard1: SimCard? = null

    /**
     * Only initSimCards sets this slot, and a logout clears its id; no backend call here reads or
     * writes it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var simCard2: SimCard? = null

    val TAG = SimCardService::class.java.simpleName
    /**
     * Stored cards are read under these keys. A value found there takes priority over the card
     * read from the phone.
     */
    private val SETTINGS_KEY_SIMCARD_1: String = "SimCardService.key.simcard1"
    private val SETTINGS_KEY_SIMCARD_2: String = "SimCardService.key.simcard2"
    /**
     * This list only grows, because nothing removes a listener.
     */
    private var listeners: MutableList<SimCardListener> = ArrayList<SimCardListener>()
    /**
     * SimCardFactory reads this device. It is replaced on each device sync before the cards are
     * re-read.
     */
    private var smartphoneDevice: SmartphoneDevice?

    init {
        smartphoneDevice = smartphoneDeviceService.device

        // A missing permission is logged and reported instead of thrown, so construction still
        // finishes and the two listeners below are still registered.
        try {
            initSimCards()
        }
        catch (e:PermissionNotGrantedException) {
            Log.e(TAG, e.message, e)
            fireServiceError(e)
        }

        sagBackendService.addStateListener(object : SagBackendStateListener {
            override fun onStateChanged(state: SagBackendService.STATE) {
                when(state) {
                    // Only the ids are cleared and the serial numbers stay, so the next
                    // syncSimCard takes the lookup path instead of patching.
                    SagBackendService.STATE.LOGOUT_SUCCESSFULLY -> resetSimCards()
                    else -> {}
                }
            }
        })

        smartphoneDeviceService.addListener(object : SmartphoneDeviceListener {
            override fun onSmartphoneDeviceSynced(device : SmartphoneDevice) {
                // The device has to be stored before initSimCards, because the factory call there
                // reads it.
                smartphoneDevice = device
                // Re-reads stored and device SIM data with the new device before syncing. Without
                // READ_PHONE_STATE nothing is synced; the failure goes to the listeners as in init.
                try {
                    initSimCards()
                    syncSimCard();
                } catch (e: PermissionNotGrantedException) {
                    Log.e(TAG, e.message, e)
                    fireServiceError(e)
                }
            }
        })
    }

    private fun resetSimCards() {
        this.simCard1?.id = null
        this.simCard2?.id = null
    }

    /**
     * When the permission check fails, this throws before reading anything, and both slots keep
     * their previous values.
     */
    private fun initSimCards() {
        val permission = context.packageManager.checkPermission(
            Manifest.permission.READ_PHONE_STATE, context.packageName)
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            Log.e(TAG, "PermissionNotGrantedException")
            throw PermissionNotGrantedException()
        }

        val simCard1 : SimCard? = localSettingsService.getObjectValue(SETTINGS_KEY_SIMCARD_1, SimCard::class.java,)
        val simCard2 : SimCard? = localSettingsService.getObjectValue(SETTINGS_KEY_SIMCARD_2, SimCard::class.java,)

        // When nothing is stored, slot 1 takes index 0. Slot 2 takes index 1 only when at least
        // two cards were read and is null otherwise. For example, with nothing stored and one card
        // on the phone, simCard1 becomes that card and simCard2 becomes null.
        val simCardsFromPhone = SimCardFactory.createSimCard(context, smartphoneDevice)
        if(simCard1 != null) {
            this.simCard1 = simCard1
        } else {
            this.simCard1 = simCardsFromPhone.get(0)
        }
        if(simCard2 != null) {
            this.simCard2 = simCard2
        } else if (simCardsFromPhone.size >= 2) {
            this.simCard2 = simCardsFromPhone.get(1)
        } else {
            this.simCard2 = simCard2
        }


        // Cards read fresh from the phone have no id yet, so they are not announced until a
        // backend reply gives them one.
        if (this.simCard1?.id != null) {
            this.simCard1?.let { fireSimCardSynced(it) }
        }
        if (this.simCard2?.id != null) {
            this.simCard2?.let { fireSimCardSynced(it) }
        }
    }

    /**
     * Returns before any reply arrives, and results reach listeners only through
     * fireSimCardSynced. A card with an id is patched. A card without one is looked up by serial
     * number.
     */
    fun syncSimCard() {
        if (this.simCard1 != null && this.simCard1?.id != null) {
            Log.v(TAG, "SimCard available. update SimCard, if necessary")

            this.updateSimCardParameters()

        } else {

            //call the api
            var sim_serial_number : String? = this.simCard1?.sim_serial_number
            // Falls back to the serial read from TelephonyManager when the stored card has none.
            // This can throw PermissionNotGrantedException to the caller. Without any serial
            // number there is no card to look up, and nothing is synced.
            if (sim_serial_number == null) {
                sim_serial_number = getSimSerialNumber()
            }
            if (sim_serial_number == null) {
                Log.e(TAG, "syncSimCard no SIM serial number")
                return
            }
            sagBackendService.sagBackendApiInterface.getSimCard(sim_serial_number).enqueue(object : Callback<List<SimCard>> {
                override fun onFailure(call: Call<List<SimCard>>, t: Throwable) {
                    Log.e(TAG, "syncSimCard getSimCard1 onFailure")
                }
                override fun onResponse(call: Call<List<SimCard>>, response: Response<List<SimCard>>) {

                    Log.v(TAG, "syncSimCard getSimCard1 onResponse")
                    // A null body counts as empty, so a successful reply without a body is treated
                    // the same as an empty list.
                    var isEmpty=(response.body()?.isEmpty() ?: true)
                    var simCard1 : SimCard? = response.body()?.firstOrNull ()
                    if (response.isSuccessful && !isEmpty && simCard1 != null) {
                        //fire only if successful
                        this@SimCardService.simCard1 = simCard1
                        fireSimCardSynced(simCard1)
                    } else {
                        // A non-successful code, an empty list or a null body leads here. A
                        // network failure goes to onFailure instead and leaves simCard1 unchanged.
                        createSimCard()
                    }
                }
            })

        }
    }

    /**
     * Sends the whole local card under its id. A successful body replaces simCard1. An error code
     * is only logged and leaves simCard1 as it was.
     */
    private fun updateSimCardParameters() {
        this.simCard1?.let { localSimCard ->
            localSimCard.id?.let { simCardId ->
                sagBackendService.sagBackendApiInterface.patchSimCard(simCardId, localSimCard).enqueue(object : Callback<SimCard> {
                    override fun onFailure(call: Call<SimCard>, t: Throwable) {
                        Log.e(TAG, t.message, t)
                    }
                    override fun onResponse(call: Call<SimCard>, response: Response<SimCard>) {
                        if(response.isSuccessful) {
                            val result=response.body()
                            if(result != null) {
                                simCard1 = result
                                fireSimCardSynced(result)
                            }
                        } else {
                            Log.e(TAG, " patchDevice not successful code:" + response.code() + " errorBody:" +  response.errorBody())
                            Log.v(TAG, "message: " + response.message())
                        }
                    }
                })
            }
        }
    }

    /**
     * Posts every card read from the phone, the second one included. Each request is independent
     * and is handled in postSimCard.
     */
    private fun createSimCard() {
        val simCards: List<SimCard>? = SimCardFactory.createSimCard(context, smartphoneDevice)
        if (simCards != null) {
            for (simCard in simCards) {
                postSimCard(simCard)
            }
        }
    }

    /**
     * Throws when the permission is missing, so a null return means only that the serial number
     * could not be read.
     */
    private fun getSimSerialNumber() : String? {
        val permission = context.packageManager.checkPermission(
            Manifest.permission.READ_PHONE_STATE, context.packageName)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // From Android 10 only privileged apps may read the SIM serial number.
            return try { tm.simSerialNumber } catch (e: SecurityException) { null }
        } else {
            throw PermissionNotGrantedException()
        }
    }

    /**
     * Any successful body replaces simCard1 and is announced, whichever card was posted.
     */
    private fun postSimCard(simCard: SimCard) {
        sagBackendService.sagBackendApiInterface.postSimCard(simCard).enqueue(object : Callback<SimCard> {
            override fun onFailure(call: Call<SimCard>, t: Throwable) {
                Log.v(TAG, "postSimCard onFailure" + t.message)
            }
            override fun onResponse(call: Call<SimCard>, response: Response<SimCard>) {
                if (response.isSuccessful) {
                    Log.v(TAG, "postSimCard onResponse" + response.body())
                    val simCard1 = response.body()
                    if(simCard1 != null) {
                        this@SimCardService.simCard1 = simCard1
                        fireSimCardSynced(simCard1)
                    }
                } else {
                    // A 401 is dropped without a log entry or a listener call. For any other code,
                    // the error body is read once as text and wrapped in an Exception, which may
                    // carry a null message.
                    if(response.code() != 401) {
                        val errorBody: String? = response.errorBody()?.string()
                        Log.e(TAG, "postSimCard onResponse errorBody: " + errorBody)
                        fireServiceError(java.lang.Exception(errorBody))
                    }
                }
            }
        })
    }

    /**
     * Calls the listeners synchronously, in the order they were added, on the thread that fires
     * the event.
     */
    internal fun fireSimCardSynced(simCard : SimCard) {
        for (simCardListener : SimCardListener in listeners) {
            simCardListener.onSimCardSynced(simCard)
        }
    }

    private fun fireServiceError(e : Exception) {
        for (simCardListener : SimCardListener in listeners) {
            simCardListener.onServiceError(e);
        }
    }

    /**
     * There is no duplicate check, so a listener added twice is notified twice.
     */
    fun addListener(listener : SimCardListener) {
        this.listeners.add(listener);
    }

}
