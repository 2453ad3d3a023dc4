/*
 * Callback contract through which PermissionsService reports the answer to a runtime permission
 * request.
 */
package com.wellerix.sms_api_gateway.android.settings.service

/**
 * Permission state listener
 */
interface PermissionStateListener {
    fun onPermissionGranted(permission: PermissionsService.Permission)
    fun onPermissionDenied(permission: PermissionsService.Permission)
}
