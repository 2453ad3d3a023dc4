/*
 * Holds one message's fields as nullable strings, all null until set individually.
 */
package com.wellerix.sms_api_gateway.android.sms.datamodel

class Sms {
    var id: String? = null
    var address: String? = null
    var msg: String? = null
    var readState: String? = null
    var time: String? = null
    var folderName: String? = null

}
