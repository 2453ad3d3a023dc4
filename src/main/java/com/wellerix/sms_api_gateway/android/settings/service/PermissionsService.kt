/*
 * Checks and requests the READ_PHONE_STATE, READ_SMS and SEND_SMS runtime permissions and passes
 * the user's answer on to registered listeners. A request method asks the activity only while the
 * permission is missing, tagging the request with one of the companion request codes. The host
 * activity must forward its onRequestPermissionsResult call here. There the code is matched back
 * to a Permission value, and granted or denied is sent to each listener in the order they were
 * added. Result codes outside the three request codes are ignored.
 */
package com.wellerix.sms_api_gateway.android.settings.service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import java.util.ArrayList

/**
 * Permissions service
 */
class PermissionsService
{
    val context: Context
    private val TAG = PermissionsService::class.java.simpleName
    // Plain list in insertion order, so notifications follow the order of registration.
    private val listeners = ArrayList<PermissionStateListener>()

    companion object {

        // onRequestPermissionsResult tells requests apart only by these codes, so each must stay
        // distinct.
        val REQUEST_PERMISSIONS_READ_PHONE_STATE = 0
        var REQUEST_SMS_ACTION_CHANGE_DEFAULT = 1
            private set
        var REQUEST_PERMISSIONS_READ_SMS = 2
            private set
        var REQUEST_PERMISSIONS_SENT_SMS = 3
            private set

    }


    /**
     * Constructor
     */
    constructor(context: Context)  {
        this.context = context
    }

    fun checkReadPhoneStatePermissionGranted(): Boolean {
        val pm = context.packageManager
        // Queries the app's own package through PackageManager, so no Activity is needed to read
        // the current grant state.
        return pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    fun checkReadSmsPermissionGranted(): Boolean {
        val pm = context.packageManager
        return pm.checkPermission(Manifest.permission.READ_SMS, context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    fun checkSendSmsPermissionGranted(): Boolean {
        val pm = context.packageManager
        return pm.checkPermission(Manifest.permission.SEND_SMS, context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    fun requestReadPhoneStatePermission(activity: Activity) {
        if(!this.checkReadPhoneStatePermissionGranted()) {
            // The answer arrives later through the activity's onRequestPermissionsResult, not as a
            // return value. If the permission is already held, nothing is requested and listeners
            // hear nothing.
            activity.requestPermissions(
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                REQUEST_PERMISSIONS_READ_PHONE_STATE
            )
        }
    }

    fun requestReadSmsPermissions(activity: Activity) {
        if(!this.checkReadSmsPermissionGranted()) {
            activity.requestPermissions(
                    arrayOf(Manifest.permission.READ_SMS),
                    REQUEST_PERMISSIONS_READ_SMS
            )
        }
    }

    fun requestSendSmsPermissions(activity: Activity) {
        if(!this.checkSendSmsPermissionGranted()) {
            activity.requestPermissions(
                    arrayOf(Manifest.permission.SEND_SMS),
                    REQUEST_PERMISSIONS_SENT_SMS
            )
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        Log.v(TAG, "onRequestPermissionsResult")
        if(requestCode == REQUEST_PERMISSIONS_READ_SMS) {
            // Each request asks for a single permission, so only the first result is read. An
            // empty array, which Android delivers when the request is interrupted, fires neither
            // callback.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                firePermissionGranted(Permission.READ_SMS)
            }
            else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                firePermissionDenied(Permission.READ_SMS)
            }
        } else
        if(requestCode == REQUEST_PERMISSIONS_READ_PHONE_STATE) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                firePermissionGranted(Permission.READ_PHONE_STATE)
            }
            else if(grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                firePermissionDenied(Permission.READ_PHONE_STATE)
            }
        } else
        if(requestCode == REQUEST_PERMISSIONS_SENT_SMS) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // SEND_SMS answers are reported as Permission.SENT_SMS, matching the
                // REQUEST_PERMISSIONS_SENT_SMS code.
                firePermissionGranted(Permission.SENT_SMS)
            }
            else if(grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                firePermissionDenied(Permission.SENT_SMS)
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "onActivityResult")
    }

    fun addPermissionStateListener(listener: PermissionStateListener) {
        // The same listener added twice is notified twice.
        this.listeners.add(listener)
    }

    fun removePermissionStateListener(listener: PermissionStateListener) {
        // Removes a single occurrence, so a listener added twice stays registered once.
        this.listeners.remove(listener)
    }

    private fun firePermissionGranted(permission: Permission) {
        // The live list is iterated directly, so a callback must not add or remove listeners while
        // it runs.
        for(listener: PermissionStateListener in this.listeners) {
            listener.onPermissionGranted(permission)
        }
    }

    private fun firePermissionDenied(permission: Permission) {
        for(listener: PermissionStateListener in this.listeners) {
            listener.onPermissionDenied(permission)
        }
    }

    // Values handed to listeners, one for each request code and Manifest permission above.
    enum class Permission {
        READ_PHONE_STATE,
        READ_SMS,
        SENT_SMS
    }
}
