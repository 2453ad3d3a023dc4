/*
 * Part of the phone stand-in: the radio. Each SMS that the app hands to SmsManager is reported to
 * the phone's listener once Robolectric's SmsManager has accepted it.
 */
package stubs.phone

import android.app.PendingIntent
import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class PhoneRadio : ShadowSmsManager() {

    @Implementation
    override fun sendTextMessage(
        destinationAddress: String?, scAddress: String?, text: String?,
        sentIntent: PendingIntent?, deliveryIntent: PendingIntent?
    ) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent)
        sent.forEach { it("sms sent to $destinationAddress: $text") }
    }

    companion object {
        val sent = ArrayList<(String) -> Unit>()
    }
}
