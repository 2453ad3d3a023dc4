/*
 * Exception with a fixed message, raised when a permission was not granted.
 */
package com.wellerix.sms_api_gateway.android.utils.exceptions

class PermissionNotGrantedException : Exception("Permission not granted.")
