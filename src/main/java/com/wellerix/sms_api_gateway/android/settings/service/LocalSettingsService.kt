/*
 * Wraps one private SharedPreferences file, named at construction, storing plain strings as they
 * are and other objects as Gson JSON under a key. Every write goes through commit, so it runs
 * synchronously and returns whether it reached storage. Reads of a missing key return the caller's
 * default.
 */
package com.wellerix.sms_api_gateway.android.settings.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson

/**
 * local settings service
 */
class LocalSettingsService
    /**
     * Constructor
     */
    constructor(settingsFile: String, context: Context) {
    val TAG = LocalSettingsService::class.java.simpleName

    val settings: SharedPreferences

    init {
        // With MODE_PRIVATE, only this app can read the file, and every call with the same name in
        // the process returns the same instance.
        this.settings = context.getSharedPreferences(settingsFile, Context.MODE_PRIVATE)
    }

    operator fun get(key: String, defaultValue: String?): String? {
            return this.settings.getString(key, defaultValue)
    }

    fun set(key: String, value: String?): Boolean {
        this.settings
            .edit()
            .let {
                it.putString(key, value)
                // commit, unlike apply, blocks until the write finishes and returns false if it
                // fails.
                return it.commit()
            }
    }

    fun setObject(key: String, value: Any): Boolean {
        var json: String? = null
        val gson = Gson()
        this.settings
            .edit()
            .let {
                // A plain Gson() ignores Expose annotations, so every non-transient field of the
                // value is written.
                json = gson.toJson(value)
                it.putString(key, json)
                return it.commit()
            }
    }

    /**
     * Reads back an object that setObject stored as JSON under the key, or null when there is none.
     */
    fun <T> getObjectValue(key: String, classOfT: Class<T>): T? {
        try {
            return Gson().fromJson(this.settings.getString(key, null), classOfT)
        } catch (e: Exception) {
            // Malformed or mismatched JSON is logged here and ends in a null result instead of an
            // exception.
            Log.e(TAG, e.message, e)
        }
        return null
    }

    private inline fun <reified T : Any> getObject(key: String, defaultValue: T): T {

        val gson = Gson()
        try {
            val json = this.settings.getString(key, null)
            return gson.fromJson(json, T::class.java)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
        return defaultValue
    }
}
