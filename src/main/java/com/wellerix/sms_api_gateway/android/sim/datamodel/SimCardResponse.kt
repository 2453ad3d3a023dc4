package com.wellerix.sms_api_gateway.android.sim.datamodel

/**
 * SIM card response
 */
class SimCardResponse
{
}
