/*
 * Collects a snapshot of the running Android device's hardware, OS, locale, clock, network,
 * memory, CPU and SIM details into one SmartphoneDevice value. A caller fills a Builder with a
 * Context and a few Android fields, then build() runs the private constructor, which asks
 * DeviceInfo for every other value in a fixed positional order. DeviceInfo.getDeviceInfo switches
 * on a Device key and turns each reading into a String, falling back to an empty string when a key
 * has no branch or a lookup throws. CPU figures come from parsing one line of a single top run,
 * memory from ActivityManager, and network and SIM states from ConnectivityManager and
 * TelephonyManager.
 */
package com.wellerix.sms_api_gateway.android.device

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import com.google.gson.annotations.Expose
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone

class SmartphoneDevice(
    @field:Expose
    //region Device Id
    var id: String? = null,
    //endregion
    var imei: String? = null,
    val meid: String? = null,
    //region Android-specific properties
    val sdkInt: Int?,
    val androidVersion: String?,
    val androidBrand: String?,
    val manufacturer: String?,
    val androidModel: String?,
    //endregion
    val deviceType: String?,
    val deviceSystemName: String?,
    val deviceVersion: String?,
    val deviceSystemVersion: String?,
    val deviceToken: String?,
    val deviceName: String?,
    val deviceUuid: String?,
    val deviceManufacture: String?,
    val iphoneType: String?,
    val contactId: String?,
    val deviceLanguage: String?,
    val deviceTimezone: String?,
    val deviceLocalCountryCode: String?,
    val deviceCurrentYear: String?,
    val deviceDatetime: String?,
    val deviceCurrentDateTimeZeroGMT: String?,
    val deviceHardwareModel: String?,
    val deviceNumberOfProcessors: String?,
    val deviceLocale: String?,
    val deviceNetwork: String?,
    val deviceNetworkType: String?,
    val deviceIpAddressIPv4: String?,
    val deviceIpAddressIPv6: String?,
    val deviceMacAddress: String?,
    val deviceTotalCpuUsage: String?,
    val deviceTotalMemory: String?,
    val deviceFreeMemory: String?,
    val deviceUsedMemory: String?,
    val deviceTotalCpuUsageUser: String?,
    val deviceTotalCpuUsageSystem: String?,
    val deviceTotalCpuIdle: String?,
    val deviceInInch: String?,
    val deviceSimState: String?
) {

    /**
     * Arguments are positional, so their order must match the primary constructor's parameters
     * exactly; moving one shifts every later value into the wrong field. Each getDeviceInfo call
     * is independent, and the four CPU keys each start their own top process, so one build runs
     * top four times and the CPU fields may come from different moments.
     */
    private constructor(builder: Builder) : this(
        builder.deviceId,
        DeviceInfo.getImei(builder.context),
        DeviceInfo.getMeid(builder.context),
        builder.sdkInt,
        builder.androidVersion,
        builder.androidBrand,
        builder.manufacturer,
        builder.androidModel,
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_TYPE),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_SYSTEM_NAME),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_VERSION),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_SYSTEM_VERSION),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_TOKEN),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_NAME),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_UUID),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_MANUFACTURE),
        DeviceInfo.getDeviceInfo(builder.context, Device.IPHONE_TYPE),
        DeviceInfo.getDeviceInfo(builder.context, Device.CONTACT_ID),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_LANGUAGE),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_TIME_ZONE),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_LOCAL_COUNTRY_CODE),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_CURRENT_YEAR),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_CURRENT_DATE_TIME),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_CURRENT_DATE_TIME_ZERO_GMT),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_HARDWARE_MODEL),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_NUMBER_OF_PROCESSORS),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_LOCALE),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_NETWORK),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_NETWORK_TYPE),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_IP_ADDRESS_IPV4),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_IP_ADDRESS_IPV6),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_MAC_ADDRESS),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_TOTAL_CPU_USAGE),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_TOTAL_MEMORY),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_FREE_MEMORY),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_USED_MEMORY),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_TOTAL_CPU_USAGE_USER),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_TOTAL_CPU_USAGE_SYSTEM),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_TOTAL_CPU_IDLE),
        DeviceInfo.getDeviceInfo(builder.context, Device.DEVICE_IN_INCH),
        DeviceInfo.getSimState(builder.context)
    )

    /**
     * Holds the Context and the caller-supplied Android fields until build(). The setters return
     * nothing, so each must be called as its own statement before build(); any field left unset
     * reaches the device as null.
     */
    class Builder(val context: Context) {
        internal var sdkInt: Int? = null
        internal var androidVersion: String? = null
        internal var androidBrand: String? = null
        internal var manufacturer: String? = null
        internal var androidModel: String? = null
        internal var deviceId: String? = null
        // The private constructor reads IMEI and MEID through DeviceInfo using the context, not
        // from these two properties.
        var imei: String? = null
        var meid: String? = null

        // All DeviceInfo lookups run here, on the calling thread, so the snapshot reflects the
        // moment build() is called.
        fun build(): SmartphoneDevice {
            return SmartphoneDevice(this)
        }

        fun addAndroidSDK(sdkInt: Int) {
            this.sdkInt = sdkInt
        }

        fun addAndroidVersion(androidVersion: String?) {
            this.androidVersion = androidVersion
        }

        fun addAndroidBrand(brand: String?) {
            this.androidBrand = brand
        }

        fun addManufactorer(manufacturer: String?) {
            this.manufacturer = manufacturer
        }

        fun addAndroidModel(model: String?) {
            this.androidModel = model
        }

        fun addDeviceId(deviceId: String?) {
            this.deviceId = deviceId
        }
    }


    @SuppressLint("MissingPermission")
    private fun getDeviceIdFcm(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (tm != null) return tm.getDeviceId()

        return null
    }

    companion object {
        /**
         * Log tag shared by the nested DeviceInfo object for its error and verbose messages.
         */
        private val TAG = SmartphoneDevice::class.java.simpleName
    }

    /**
     * Keys that select a branch in DeviceInfo.getDeviceInfo; a key with no branch there yields an
     * empty string.
     */
    internal enum class Device {
        DEVICE_TYPE, DEVICE_SYSTEM_NAME,
        DEVICE_VERSION, DEVICE_SYSTEM_VERSION, DEVICE_TOKEN, DEVICE_NAME, DEVICE_UUID,
        DEVICE_MANUFACTURE, IPHONE_TYPE, CONTACT_ID, DEVICE_LANGUAGE, DEVICE_TIME_ZONE,
        DEVICE_LOCAL_COUNTRY_CODE, DEVICE_CURRENT_YEAR, DEVICE_CURRENT_DATE_TIME,
        DEVICE_CURRENT_DATE_TIME_ZERO_GMT, DEVICE_HARDWARE_MODEL,
        DEVICE_NUMBER_OF_PROCESSORS, DEVICE_LOCALE, DEVICE_NETWORK, DEVICE_NETWORK_TYPE,
        DEVICE_IP_ADDRESS_IPV4, DEVICE_IP_ADDRESS_IPV6, DEVICE_MAC_ADDRESS,
        DEVICE_TOTAL_CPU_USAGE, DEVICE_TOTAL_MEMORY, DEVICE_FREE_MEMORY,
        DEVICE_USED_MEMORY, DEVICE_TOTAL_CPU_USAGE_USER, DEVICE_TOTAL_CPU_USAGE_SYSTEM,
        DEVICE_TOTAL_CPU_IDLE, DEVICE_IN_INCH
    }


    /**
     * Stateless helpers; each call queries the system again, so repeated calls can return
     * different values.
     */
    internal object DeviceInfo {
        /**
         * Hashes Settings.Secure.ANDROID_ID with MD5 and returns the digest as a base-36 number,
         * so the same ANDROID_ID always maps to the same string.
         */
        fun getDeviceId(context: Context): String? {
            val deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // With no ANDROID_ID the fixed literal below is returned, so every such device gets
            // the same id.
            if (deviceId == null) {
                return "12356789"
            } else {
                try {
                    val bytesOfMessage = deviceId.toByteArray()
                    val md = MessageDigest.getInstance("MD5")
                    md.update(bytesOfMessage)
                    val digest = md.digest()
                    // BigInteger reads the 16 digest bytes as a signed two's-complement value;
                    // abs() below drops the sign so no '-' appears in the result.
                    val bigInt = BigInteger(digest)

                    // For example, a digest value of 71 becomes "1z" in base 36 (1×36 + 35).
                    return bigInt.abs().toString(36)

                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                }

            }
            // Reached only when hashing throws; the raw ANDROID_ID is returned unhashed.
            return deviceId
        }

        /**
         * Returns total RAM in whole megabytes, or 0 if the lookup throws.
         */
        @SuppressLint("NewApi")
        private fun getTotalMemory(context: Context): Long {
            var value: Long = 0
            try {
                val memInfo = ActivityManager.MemoryInfo()
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(memInfo)
                // Integer division truncates: 3,221,225,472 bytes gives 3072, and any remainder
                // below 1 MB is dropped.
                value = memInfo.totalMem / (1024 * 1024)
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }

            return value
        }

        /**
         * Returns available RAM in whole megabytes by the same truncating division, or 0 if the
         * lookup throws.
         */
        private fun getFreeMemory(context: Context): Long {
            var value: Long = 0
            try {
                val memInfo = ActivityManager.MemoryInfo()
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(memInfo)
                value = memInfo.availMem / (1024 * 1024)
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }

            return value
        }

        /**
         * Returns the string for one Device key. DEVICE_TOKEN, DEVICE_NAME, DEVICE_UUID,
         * IPHONE_TYPE, CONTACT_ID, DEVICE_IP_ADDRESS_IPV4 and DEVICE_IP_ADDRESS_IPV6 have no
         * branch and return "". Any exception not caught inside a branch is logged by the outer
         * catch and also yields "".
         */
        fun getDeviceInfo(context: Context, device: Device): String {
            val zeroString = ""
            // info stays empty unless the MAC branch sets it, so the CPU and used-memory branches
            // return "" when they have no data.
            var info = zeroString
            try {
                when (device) {
                    SmartphoneDevice.Device.DEVICE_HARDWARE_MODEL -> return getDeviceName()
                    // Tablet needs both a LARGE-or-bigger screen layout and a diagonal of at least
                    // 7 inches; failing either check gives "Mobile".
                    SmartphoneDevice.Device.DEVICE_TYPE -> return if (isTablet(context)) {
                        if (getDeviceAtLeast7Inch(context)) "Tablet" else "Mobile"
                    } else
                        "Mobile"
                    SmartphoneDevice.Device.DEVICE_SYSTEM_VERSION -> return Build.VERSION.RELEASE
                    SmartphoneDevice.Device.DEVICE_SYSTEM_NAME -> return "Android OS"
                    // The API level as text, e.g. "33"; DEVICE_SYSTEM_VERSION above gives the
                    // release name instead.
                    SmartphoneDevice.Device.DEVICE_VERSION -> return Build.VERSION.SDK_INT.toString()
                    SmartphoneDevice.Device.DEVICE_IN_INCH -> return getDeviceInch(context)
                    SmartphoneDevice.Device.DEVICE_NETWORK_TYPE -> return getNetworkType(context)
                    SmartphoneDevice.Device.DEVICE_NETWORK -> return checkNetworkStatus(context)
                    // If reading the manufacturer throws, control leaves the when and the method
                    // returns "".
                    SmartphoneDevice.Device.DEVICE_MANUFACTURE -> try {
                        return Build.MANUFACTURER
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                    }
                    // The language name in the default locale's own display form, e.g. "English"
                    // instead of a code.
                    SmartphoneDevice.Device.DEVICE_LANGUAGE -> return Locale.getDefault().displayLanguage
                    SmartphoneDevice.Device.DEVICE_TIME_ZONE -> return TimeZone.getDefault().id
                    SmartphoneDevice.Device.DEVICE_LOCAL_COUNTRY_CODE -> try {
                        return context.getResources().getConfiguration().locale.country
                    } catch (e: Exception) {

                        Log.e(TAG, e.message, e)
                    }
                    SmartphoneDevice.Device.DEVICE_CURRENT_YEAR -> {
                        val cal = Calendar.getInstance()
                        // The current year as plain digits from the default-zone Calendar.
                        return "" + cal.get(Calendar.YEAR)
                    }
                    SmartphoneDevice.Device.DEVICE_CURRENT_DATE_TIME -> {
                        val cal1 = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
                        // Whole seconds since the Unix epoch, truncated: 12,345,678 ms gives
                        // "12345".
                        return (cal1.timeInMillis / 1000).toString()
                    }
                    // timeInMillis does not depend on the Calendar's zone, so this gives the same
                    // epoch seconds as DEVICE_CURRENT_DATE_TIME, differing only if the calls
                    // straddle a second.
                    SmartphoneDevice.Device.DEVICE_CURRENT_DATE_TIME_ZERO_GMT -> {
                        val cal = Calendar.getInstance(
                            TimeZone.getTimeZone("GMT+0"),
                            Locale.getDefault()
                        )
                        return (cal.timeInMillis / 1000).toString()
                    }
                    SmartphoneDevice.Device.DEVICE_NUMBER_OF_PROCESSORS -> return "" + Runtime.getRuntime()
                        .availableProcessors()
                    // Three-letter ISO country of the default locale; if that locale has no such
                    // code the lookup throws and the outer catch returns "".
                    SmartphoneDevice.Device.DEVICE_LOCALE -> return Locale.getDefault().isO3Country
                    // Tries the interface named "wlan0", then "eth0"; only when both give an empty
                    // string is the fixed literal returned.
                    SmartphoneDevice.Device.DEVICE_MAC_ADDRESS -> {
                        info = getMACAddress("wlan0")
                        if (TextUtils.isEmpty(info)) info = getMACAddress("eth0")
                        if (TextUtils.isEmpty(info)) info = "DU:MM:YA:DD:RE:SS"
                        return info
                    }
                    // From API 16 up this is total RAM in MB; below that the free-memory figure is
                    // used.
                    SmartphoneDevice.Device.DEVICE_TOTAL_MEMORY -> return if (Build.VERSION.SDK_INT >= 16) "" + getTotalMemory(
                        context
                    ) else "" + getFreeMemory(context)

                    // Index 1 of the parsed top numbers. A null array gives ""; too short an array
                    // throws, which is logged here and then falls through to "".
                    SmartphoneDevice.Device.DEVICE_TOTAL_CPU_USAGE_SYSTEM -> {
                        try {
                            val sc = getCpuUsageStatistic()
                            return if (sc != null) sc[1].toString() else info
                        } catch (ee: Exception) {
                            Log.e(TAG, ee.message, ee)
                        }

                    }

                    // Index 0 of the parsed top numbers; an array with fewer entries throws and
                    // the outer catch returns "".
                    SmartphoneDevice.Device.DEVICE_TOTAL_CPU_USAGE_USER -> {
                        val sc1 = getCpuUsageStatistic()
                        return if (sc1 != null) sc1[0].toString() else info
                    }
                    // Sums the first four parsed numbers; e.g. [5, 3, 0, 0] gives "8". Fewer than
                    // four entries throws and the result is "".
                    SmartphoneDevice.Device.DEVICE_TOTAL_CPU_USAGE -> {
                        val sc = getCpuUsageStatistic()
                        return if (sc != null) (sc[0] + sc[1] + sc[2] + sc[3]).toString() else info

                    }
                    // Index 2 of the parsed top numbers, under the same null and length rules as
                    // the other CPU keys.
                    SmartphoneDevice.Device.DEVICE_TOTAL_CPU_IDLE -> {
                        val sc3 = getCpuUsageStatistic()
                        return if (sc3 != null) sc3[2].toString() else info
                    }
                    // Total minus available RAM in MB; e.g. 3072 − 1024 gives "2048". Below API 16
                    // the result is "".
                    SmartphoneDevice.Device.DEVICE_USED_MEMORY -> return if (Build.VERSION.SDK_INT >= 16) "" + (getTotalMemory(
                        context
                    ) - getFreeMemory(
                        context
                    )) else info

                    SmartphoneDevice.Device.DEVICE_FREE_MEMORY -> return "" + getFreeMemory(context)
                    else -> {
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }

            // Reached when no branch returned, either because the key has no branch or because a
            // branch's own catch swallowed an error.
            return zeroString
        }


        /**
         * Builds a display name from Build fields: a model that already starts with the
         * manufacturer is used alone, otherwise the two are joined. For example, manufacturer
         * "acme" and model "X1" give "Acme X1".
         */
        private fun getDeviceName(): String {
            try {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                return if (model.startsWith(manufacturer)) {
                    capitalize(model)
                } else capitalize(manufacturer) + " " + model
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }

            return ""
        }

        /**
         * Upper-cases only the first character and leaves the rest unchanged; null or empty input
         * gives "".
         */
        private fun capitalize(s: String?): String {
            if (s == null || s.length == 0) {
                return ""
            }
            val first = s[0]
            return if (Character.isUpperCase(first)) {
                s
            } else {
                Character.toUpperCase(first) + s.substring(1)
            }
        }

        private fun bytesToHex(bytes: ByteArray): String {
            val sbuf = StringBuilder()
            for (b in bytes) {
                val intVal = (b.toInt() and 0xff).toByte()
                if (intVal < 0x10) sbuf.append("0")
                sbuf.append(Integer.toHexString(intVal.toInt()).uppercase(Locale.getDefault()))
            }
            return sbuf.toString()
        }


        /**
         * Runs "top -n 1" and returns its first non-empty output line. If output ends first, the
         * result is null when no line was read, or "" when only empty lines were.
         */
        private fun executeTop(): String? {
            var p: Process? = null
            var firstLine: String? = null
            var br: BufferedReader? = null
            try {
                p = Runtime.getRuntime().exec("top -n 1")
                br = BufferedReader(
                    InputStreamReader(
                        p.inputStream
                    )
                )

                // read up to the first non-empty line, stop at end of output
                do {
                    // On end of stream the elvis break runs before the assignment, so firstLine
                    // keeps whatever the previous iteration read.
                    firstLine = br.readLine() ?: break
                } while (firstLine == null || firstLine.contentEquals(""))


            } catch (e: IOException) {
                Log.e("executeTop", "error in getting first line of top")
                Log.e(TAG, e.message, e)
            } finally {
                // Closes the reader and ends the top process once the line has been read, so the
                // process does not outlive the call.
                try {
                    br!!.close()
                    p!!.destroy()

                } catch (e: IOException) {
                    Log.e("executeTop", "error in closing and destroying top process")
                    Log.e(TAG, e.message, e)
                }

            }
            return firstLine
        }


        /**
         * Returns the colon-separated upper-case hex MAC of the first interface whose lower-cased
         * name equals interfaceName, or of the first interface at all when interfaceName is null;
         * returns "" when nothing matches or any lookup throws.
         */
        @SuppressLint("NewApi")
        private fun getMACAddress(interfaceName: String?): String {
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    if (interfaceName != null) {
                        // Only the interface name is lower-cased; interfaceName is compared as
                        // given, so it must already be lower case to match.
                        if (!intf.name.lowercase(Locale.getDefault()).equals(
                                interfaceName
                            )
                        )
                            continue
                    }
                    // An interface with no hardware address ends the search with "" rather than
                    // moving on to the next interface.
                    val macBytes = intf.hardwareAddress ?: return ""
                    val buf = StringBuilder()
                    for (aMacBytes in macBytes) {
                        // Each byte gets two hex digits and a colon; bytes 0x0A and 0xFF give
                        // "0A:FF:" before the trailing colon is removed.
                        buf.append(String.format("%02X:", aMacBytes))
                    }
                    if (buf.length > 0) {
                        buf.deleteCharAt(buf.length - 1)
                    }
                    return buf.toString()
                }
            } catch (ex: Exception) {
            }

            return ""
        }


        /**
         * Parses top's first line into integers in the order they appear. A null line or any token
         * that is not an integer makes it log and return null; an empty line gives an empty array.
         */
        private fun getCpuUsageStatistic(): IntArray? {

            try {
                val tempString = executeTop()

                // Strips commas, the words User, System, IOW and IRQ, and percent signs, so "User
                // 5%, System 3%, IOW 0%, IRQ 0%" becomes "5 3 0 0" once the spaces are collapsed.
                var toSearch =
                    tempString!!.replace(",".toRegex(), "").replace("User".toRegex(), "")
                        .replace("System".toRegex(), "").replace("IOW".toRegex(), "")
                        .replace("IRQ".toRegex(), "").replace("%".toRegex(), "")
                // Each pass halves runs of spaces, e.g. four spaces become two and then one; ten
                // passes are enough for any run up to about a thousand spaces.
                for (i in 0..9) {
                    toSearch = toSearch.replace("  ".toRegex(), " ")
                }
                toSearch = toSearch.trim { it <= ' ' }

                // Splits on single spaces; with limit 0 and dropLastWhile, the empty line ""
                // becomes an empty array instead of one empty token.
                val cpuSummary = toSearch.split(" ".toRegex(), 0).dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                val cpuStatistic = IntArray(cpuSummary.size)

                for (i in cpuSummary.indices) {
                    cpuSummary[i] = cpuSummary[i].trim { it <= ' ' }
                    // parseInt throws on any leftover text such as a word top printed, and the
                    // catch below then makes the whole method return null.
                    cpuStatistic[i] = Integer.parseInt(cpuSummary[i])
                }

                return cpuStatistic
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                Log.e("executeTop", "error in getting cpu statics")
                return null
            }

        }

        /**
         * Reports "Wifi" when Wi-Fi is connected, the cellular label from getDataType when mobile
         * is merely available, and "noNetwork" otherwise. Any exception gives "".
         */
        fun getNetworkType(context: Context): String {

            var Type = ""
            try {
                val cm =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                val mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)

                // A joined Wi-Fi is checked before mobile. If either NetworkInfo is null, the
                // exception is caught and the empty Type is returned.
                if (mWifi.isConnected) {
                    Type = "Wifi"
                } else if (mobile.isAvailable) {
                    Type = getDataType(context)
                } else {
                    Type = "noNetwork"
                }
            } catch (er: Exception) {
                Log.e(TAG, er.message, er)
            }

            return Type
        }

        /**
         * Same checks as getNetworkType, but the no-network result and the failure result are both
         * "0", so callers cannot tell the two apart.
         */
        fun checkNetworkStatus(context: Context): String {
            var status = "0"
            try {
                val cm =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                val mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)

                if (mWifi.isConnected) {
                    status = "Wifi"
                } else if (mobile.isAvailable) {
                    status = getDataType(context)
                } else {
                    status = "0"
                }
            } catch (er: Exception) {
                Log.e(TAG, er.message, er)
            }

            return status
        }

        /**
         * True when the screen layout size bucket is LARGE or bigger, which includes XLARGE; false
         * if reading the configuration throws.
         */
        fun isTablet(context: Context): Boolean {

            try {
                return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }

            return false
        }

        /**
         * True when the physical diagonal, computed from pixel counts divided by the per-axis dpi,
         * is at least 7 inches; any exception gives false.
         */
        fun getDeviceAtLeast7Inch(context: Context): Boolean {
            try {
                val dm = context.getResources().displayMetrics

                val x = dm.heightPixels / dm.ydpi //calculate height of device
                val y = dm.widthPixels / dm.xdpi //calculate width of device
                // Pythagoras on the width and height in inches gives the diagonal, as in
                // getDeviceInch.
                val screenInches = Math.sqrt((y * y + x * x).toDouble())
                return if (screenInches >= 7)
                    true
                else
                    false
            } catch (e: Exception) {
            }

            return false
        }

        /**
         * Returns the diagonal in inches as the raw Double text. For example, 1080×1920 pixels at
         * 480 dpi on both axes gives 2.25 and 4.0 inches, about "4.59".
         */
        fun getDeviceInch(context: Context): String {
            try {
                val dm = context.getResources().displayMetrics

                val x = dm.heightPixels / dm.ydpi //calculate height of device
                val y = dm.widthPixels / dm.xdpi //calculate width of device
                val screenInches = Math.sqrt((y * y + x * x).toDouble())
                return "" + screenInches
            } catch (e: Exception) {

            }

            // Returned only when reading the display metrics throws.
            return "-1"
        }

        /**
         * Maps four TelephonyManager network types to fixed labels and every other type to "Mobile
         * Data". It has no catch of its own; getNetworkType and checkNetworkStatus catch what it
         * throws.
         */
        fun getDataType(context: Context): String {
            val telephonyManager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            when (telephonyManager.networkType) {
                TelephonyManager.NETWORK_TYPE_GPRS -> {
                    Log.d("Type", "GPRS")
                    return "Mobile Data GPRS"
                }
                TelephonyManager.NETWORK_TYPE_EDGE -> {
                    Log.d("Type", "EDGE 2g")
                    return "Mobile Data EDGE 2G"
                }
                TelephonyManager.NETWORK_TYPE_HSDPA -> {
                    Log.d("Type", "3g")
                    return "Mobile Data 3G"
                }
                TelephonyManager.NETWORK_TYPE_HSPAP -> {
                    Log.d("Type", "4g")
                    return "Mobile Data 4G"
                }
                else -> return "Mobile Data"

            }

        }


        /**
         * Returns the SIM state as its constant name. States without a branch of their own also
         * give "SIM_STATE_UNKNOWN".
         */
        fun getSimState(context: Context): String {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            when (telephonyManager.simState) {

                TelephonyManager.SIM_STATE_ABSENT -> return "SIM_STATE_ABSENT"
                TelephonyManager.SIM_STATE_NETWORK_LOCKED -> return "SIM_STATE_NETWORK_LOCKED"
                TelephonyManager.SIM_STATE_PIN_REQUIRED -> return "SIM_STATE_PIN_REQUIRED"
                TelephonyManager.SIM_STATE_PUK_REQUIRED -> return "SIM_STATE_PUK_REQUIRED"
                TelephonyManager.SIM_STATE_READY -> {
                    // SIM details
                    val simCountry = telephonyManager.getSimCountryIso()
                    val simOperator = telephonyManager.getSimOperator()
                    val simOpName = telephonyManager.getSimOperatorName()

                    // Reading the serial may throw without phone-state rights; both catches only
                    // log, so a ready SIM still returns "SIM_STATE_READY".
                    try {
                        val simSerial = telephonyManager.getSimSerialNumber()
                        Log.v(TAG, "simSerial:$simSerial")


                    } catch (e: SecurityException) {
                        Log.e(TAG, e.message, e)
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                    }

                    return "SIM_STATE_READY"
                }
                TelephonyManager.SIM_STATE_UNKNOWN -> return "SIM_STATE_UNKNOWN"
                else -> return "SIM_STATE_UNKNOWN"
            }


        }

        /**
         * Returns null unless READ_PHONE_STATE is granted to this package and the system returns
         * an MEID; a SecurityException is logged and also gives null.
         */
        fun getMeid(context: Context): String? {
            val pm = context.packageManager
            val hasPerm = pm.checkPermission(
                Manifest.permission.READ_PHONE_STATE,
                context.packageName
            ) == PackageManager.PERMISSION_GRANTED
            if (hasPerm) {
                val telManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Before Android O the MEID is always null; from Android 10 only privileged apps
                // may read it.
                return try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telManager.getMeid() else null
                } catch (e: SecurityException) {
                    Log.e(TAG, e.message, e)
                    null
                }
            }
            return null
        }

        /**
         * Returns null unless READ_PHONE_STATE is granted to this package; with it, it returns
         * whatever the version-specific TelephonyManager call gives, and a SecurityException is
         * logged and gives null.
         */
        fun getImei(context: Context): String? {
            val pm = context.packageManager
            val hasPerm = pm.checkPermission(
                Manifest.permission.READ_PHONE_STATE,
                context.packageName
            ) == PackageManager.PERMISSION_GRANTED
            if (hasPerm) {
                val telManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                return try {
                    // Before Android O the older deviceId call is used instead of getImei; from
                    // Android 10 only privileged apps may read either.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telManager.getImei() else telManager.deviceId
                } catch (e: SecurityException) {
                    Log.e(TAG, e.message, e)
                    null
                }
            }
            return null
        }
    }


}
