/*
 * Collects what the phone reports about its SIM and turns it into a list holding a single SimCard.
 * createSimCard first checks READ_PHONE_STATE, then reads identifiers and network values from
 * TelephonyManager. It then asks two reflection helpers for per-slot device IDs and SIM states,
 * and formats the line number to E.164 through PhoneUtils. Each helper turns any failure into
 * GeminiMethodNotFoundException, so the caller can retry with the next method name. Most values
 * are only logged; only the SimCard constructor arguments leave the method.
 */
package com.wellerix.sms_api_gateway.android.sim.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

import com.wellerix.sms_api_gateway.android.device.SmartphoneDevice
import com.wellerix.sms_api_gateway.android.sim.datamodel.SimCard
import com.wellerix.sms_api_gateway.android.utils.PhoneUtils
import com.wellerix.sms_api_gateway.android.utils.exceptions.PermissionNotGrantedException

class SimCardFactory {

    companion object {
        /**
         * Tag for every Log call in this class and its helpers.
         */
        val TAG = SimCardFactory::class.java.simpleName

        /**
         * The permission is checked for the app's own package name, and a missing grant throws
         * before anything is read. When smartphoneDevice is null, the SimCard's device id is null.
         * A normal return always yields exactly one element.
         */
        fun createSimCard(context: Context, smartphoneDevice: SmartphoneDevice?): List<SimCard> {

            val res = context.packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.packageName)

            if (res != PackageManager.PERMISSION_GRANTED) {
                throw PermissionNotGrantedException()
            }

            // Only one card is ever added, at the end of this method.
            val simCards: MutableList<SimCard> = ArrayList()

            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            /*
                Only for Android O++
             */
            var imeiNumber: String? = null
            var meidNumber: String? = null
            var imeiSlot0: String? = null
            var imeiSlot1: String? = null
            var meidSlot0: String? = null
            var meidSlot1: String? = null


            // The per-slot getImei and getMeid getters exist only from API 26, so older devices
            // fall back to deviceId and leave the slot and MEID values null. From Android 10 only
            // privileged apps may read these identifiers and the SIM serial number; they stay null.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    imeiNumber = telephonyManager.imei
                    imeiSlot0 = telephonyManager.getImei(0)
                    imeiSlot1 = telephonyManager.getImei(1)

                    meidNumber = telephonyManager.meid
                    meidSlot0 = telephonyManager.getMeid(0)
                    meidSlot1 = telephonyManager.getMeid(1)

                } else {

                    /*
                        This is deprecated in Android 8.0 O.
                     */
                    imeiNumber = telephonyManager.deviceId
                }
            } catch (e: SecurityException) {
                // Values assigned before the throw are kept. For example, if getImei(0) throws,
                // imeiNumber already holds its value while both slot and MEID values stay null.
                Log.e(TAG, e.message, e)
            }

            // Read in its own try, so a SecurityException here gives a null serial without
            // touching the identifiers above.
            val SIMSerialNumber = try { telephonyManager.simSerialNumber } catch (e: SecurityException) { null }
            val networkCountryIso = telephonyManager.networkCountryIso
            val SIMCountryISO = telephonyManager.simCountryIso
            val nSimOperator = telephonyManager.simOperator
            val operatorName = telephonyManager.simOperatorName
            val softwareVersion = telephonyManager.deviceSoftwareVersion
            val voiceMailNumber = telephonyManager.voiceMailNumber
            val isRoaming: Boolean? = telephonyManager.isNetworkRoaming
            val phoneNumber = telephonyManager.line1Number
            val isSmsCapable = telephonyManager.isSmsCapable


            var imeiSIM: String? = null
            var imeiSIM2: String? = null
            var isSIM1Ready = false
            var isSIM2Ready = false

            //Getting DeviceID of a sim card
            try {
                // If the slot 0 call fails, slot 1 is not tried with this name. The fallback below
                // then reads both slots again with "getDeviceId".
                imeiSIM = getDeviceIdBySlot(context, "getDeviceIdGemini", 0)
                imeiSIM2 = getDeviceIdBySlot(context, "getDeviceIdGemini", 1)
            } catch (e: GeminiMethodNotFoundException) {
                Log.e(TAG, e.message, e)

                //Call here for next manufacturer's predicted method name if you wish
                try {
                    imeiSIM = getDeviceIdBySlot(context, "getDeviceId", 0)
                    imeiSIM2 = getDeviceIdBySlot(context, "getDeviceId", 1)
                } catch (e1: GeminiMethodNotFoundException) {
                    // When both names fail, each variable keeps its last successful assignment, or
                    // null if there was none.
                    Log.e(TAG, e.message, e)
                }

            }

            // Baseline from the default SIM state, overwritten by any reflective call below that
            // succeeds. If every call fails, isSIM1Ready keeps this value and isSIM2Ready stays
            // false.
            isSIM1Ready = telephonyManager.simState == TelephonyManager.SIM_STATE_READY

            //Get the sim state of sim slots
            try {
                isSIM1Ready = getSIMStateBySlot(context, "getSimStateGemini", 0)
                isSIM2Ready = getSIMStateBySlot(context, "getSimStateGemini", 1)
            } catch (e: GeminiMethodNotFoundException) {
                Log.e(TAG, e.message, e)

                //Call here for next manufacturer's predicted method name if you wish
                try {
                    isSIM1Ready = getSIMStateBySlot(context, "getSimState", 0)
                    isSIM2Ready = getSIMStateBySlot(context, "getSimState", 1)
                } catch (e1: GeminiMethodNotFoundException) {
                    Log.e(TAG, e.message, e)
                }

            }


            Log.v(TAG, "IMEINumber:$imeiNumber");
            Log.v(TAG, "imeiSlot0:$imeiSlot0");
            Log.v(TAG, "imeiSlot1:$imeiSlot1");
            Log.v(TAG, "meidSlot0:$meidSlot0");
            Log.v(TAG, "meidSlot1:$meidSlot1");

            Log.v(TAG, "MEIDNumber:$meidNumber");
            Log.v(TAG, "SIMSerialNumber:$SIMSerialNumber");
            Log.v(TAG, "networkCountryISO:$networkCountryIso");
            Log.v(TAG, "SIMCountryISO:$SIMCountryISO");
            Log.v(TAG, "softwareVersion:$softwareVersion");
            Log.v(TAG, "voiceMailNumber:$voiceMailNumber");
            Log.v(TAG, "isRoaming:$isRoaming");
            Log.v(TAG, "phone/line1Number:$phoneNumber");
            Log.v(TAG, "isSmsCapable:$isSmsCapable");

            //Getting DeviceID of a sim card
            Log.v(TAG, "imeiSIM1:$imeiSIM");
            Log.v(TAG, "imeiSIM2:$imeiSIM2");

            // ready(5) / not ready(Other Value)
            Log.v(TAG, "isSIM1Ready:$isSIM1Ready");
            Log.v(TAG, "isSIM2Ready:$isSIM2Ready");


            Log.v(TAG, "PhoneNumber:$phoneNumber county_code:$SIMCountryISO")
            // simCountryIso is reported in lower case (for example "us") and is upper-cased here
            // ("US") before being passed with the raw line number.
            val e164phoneNumber = PhoneUtils.formatE164Number(SIMCountryISO.toUpperCase(), phoneNumber)

            Log.v(TAG, "e164PhoneNumber:$e164phoneNumber county_code:$SIMCountryISO")

            // The device id comes through the safe call, so a null smartphoneDevice gives a null
            // id; the phone number stored is the E.164 form, not the raw line1Number.
            val simCard = SimCard(smartphoneDevice?.id, SIMSerialNumber, networkCountryIso, SIMCountryISO, nSimOperator,
                operatorName, SIMSerialNumber, softwareVersion, voiceMailNumber, isRoaming, e164phoneNumber)
            simCards.add(simCard)

            return simCards
        }

        /**
         * Looks up a public one-int method with the given name on the runtime class of the
         * TelephonyManager and calls it for the slot. A null result gives null, and any other
         * result is turned into text with toString. Every exception, including a missing method or
         * one thrown by the target, is logged and rethrown as GeminiMethodNotFoundException
         * carrying the method name.
         */
        private fun getDeviceIdBySlot(context: Context, predictedMethodName: String, slotID: Int): String? {

            var imei: String? = null
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            try {
                // Loading the class by its own name yields the runtime class, which may be a
                // subclass that declares the probed method.
                val telephonyClass = Class.forName(telephonyManager.javaClass.name)

                val parameter = arrayOfNulls<Class<*>>(1)
                // The primitive int type is needed so that getMethod matches a signature taking
                // int rather than Integer.
                parameter[0] = Int::class.javaPrimitiveType
                val getTelIMEI = telephonyClass.getMethod(predictedMethodName, *parameter)

                // The slot number is boxed here and unboxed by invoke.
                val values: Array<Any> = arrayOf(slotID)

                imei = getTelIMEI.invoke(telephonyManager, *values)?.toString()

            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                throw GeminiMethodNotFoundException(predictedMethodName)
            }

            return imei
        }

        /**
         * Uses the same reflective lookup as getDeviceIdBySlot. It returns true only when the
         * result's text parses to SIM_STATE_READY, and a null result gives false. A non-numeric
         * result throws NumberFormatException, which is caught and rethrown as
         * GeminiMethodNotFoundException like a missing method.
         */
        private fun getSIMStateBySlot(context: Context, predictedMethodName: String, slotID: Int): Boolean {

            var isReady = false

            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            try {
                val telephonyClass = Class.forName(telephonyManager.javaClass.name)

                val parameter = arrayOfNulls<Class<*>>(1)
                parameter[0] = Int::class.javaPrimitiveType
                val getSimStateGemini = telephonyClass.getMethod(predictedMethodName, *parameter)

                val values: Array<Any> = arrayOf(slotID)

                val simStateResult: Any? = getSimStateGemini.invoke(telephonyManager, *values)

                if(simStateResult != null){
                    val simState = Integer.parseInt(simStateResult.toString())
                    if (simState == TelephonyManager.SIM_STATE_READY)
                    {
                        isReady = true
                    }
                }

            } catch (e: Exception) {

                Log.e(TAG, e.message, e)
                throw GeminiMethodNotFoundException(predictedMethodName)
            }

            return isReady
        }

        /**
         * Thrown only by the two reflection helpers and caught only in createSimCard, where it
         * triggers the fallback method name; its message is the probed method name.
         */
        private class GeminiMethodNotFoundException(info: String) : Exception(info) {

            companion object {

                private val serialVersionUID = -996812356902545308L
            }
        }

    }
}
