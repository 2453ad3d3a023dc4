/*
 * Holds a user's id, username and email, and prints all three for logging.
 */
package com.wellerix.sms_api_gateway.android.backend.datamodel.authentication

class User {

    var id: String? = null
    var username: String? = null
    var email: String? = null

    override fun toString(): String {
        return "User _id:$id _username:$username _email:$email"
    }

}
