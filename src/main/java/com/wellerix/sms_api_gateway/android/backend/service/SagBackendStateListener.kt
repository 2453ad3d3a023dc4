/*
 * Single callback that receives the backend service's new STATE.
 */
package com.wellerix.sms_api_gateway.android.backend.service

interface SagBackendStateListener {
    fun onStateChanged(state: SagBackendService.STATE)
}
