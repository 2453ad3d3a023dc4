/*
 * An empty class used only as the reply type of logout.
 */
package com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt

class SagJwtResponse
