/*
 * Receives a synced SimCard, or an Exception when the service fails.
 */
package com.wellerix.sms_api_gateway.android.sim.service

import com.wellerix.sms_api_gateway.android.sim.datamodel.SimCard

interface SimCardListener{

    fun onSimCardSynced(simCard: SimCard)

    fun onServiceError(error: Exception)

}
