/*
 * Part of the phone stand-in: the Telephony SMS provider (authority "sms"), holding the phone's
 * SMS inbox in memory. It answers queries of content://sms/inbox and takes inserts there.
 */
package stubs.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony

class SmsInbox : ContentProvider() {

    private val columns = arrayOf(
        Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
        Telephony.Sms.READ, Telephony.Sms.DATE, Telephony.Sms.TYPE
    )
    private val rows = ArrayList<Array<Any?>>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(columns)
        rows.filter { uri.lastPathSegment != "inbox" || it[5] == Telephony.Sms.MESSAGE_TYPE_INBOX }.forEach { cursor.addRow(it) }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (rows.size + 1).toLong()
        rows.add(arrayOf(
            id, values?.getAsString(Telephony.Sms.ADDRESS), values?.getAsString(Telephony.Sms.BODY),
            values?.getAsInteger(Telephony.Sms.READ) ?: 0, values?.getAsLong(Telephony.Sms.DATE) ?: System.currentTimeMillis(),
            Telephony.Sms.MESSAGE_TYPE_INBOX
        ))
        return Uri.withAppendedPath(uri, id.toString())
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
