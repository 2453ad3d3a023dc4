/*
 * The home screen: shows StatusFragment and answers the permission requests made through
 * PermissionsService. Each result goes on to PermissionsService's listeners, and a grant runs
 * SagApplication's hook for that permission. SEND_SMS, which outbox delivery needs, is asked for
 * when the screen opens.
 */
package com.wellerix.sms_api_gateway.android.home

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.wellerix.sms_api_gateway.android.SagApplication
import com.wellerix.sms_api_gateway.android.settings.service.PermissionsService
import com.wellerix.sms_api_gateway.android.status.StatusFragment

class HomeActivity : AppCompatActivity() {

    private val TAG = HomeActivity::class.java.simpleName

    private val sagApplication: SagApplication
        get() = application as SagApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, StatusFragment())
                .commit()
        }
        sagApplication.permissionsService.requestSendSmsPermissions(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        sagApplication.permissionsService.onRequestPermissionsResult(requestCode, arrayOf<String?>(*permissions), grantResults)

        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // A hook may throw, for example PermissionNotGrantedException when SMS is granted before
        // the phone state; the screen stays as it is.
        try {
            when (requestCode) {
                PermissionsService.REQUEST_PERMISSIONS_READ_PHONE_STATE -> sagApplication.onReadPhoneStatePermissionWasGranted()
                PermissionsService.REQUEST_PERMISSIONS_READ_SMS -> sagApplication.onReadSmsPermissionWasGranted()
                PermissionsService.REQUEST_PERMISSIONS_SENT_SMS -> sagApplication.onSendSmsPermissionWasGranted()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        sagApplication.permissionsService.onActivityResult(requestCode, resultCode, data)
    }
}
