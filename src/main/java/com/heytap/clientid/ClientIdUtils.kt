/*
 * Produces a client id string for the device and holds it for the rest of the process. getClientId
 * resolves it once under a class lock, trying a reflectively found telephony method, then platform
 * IMEI or MEID queries, then the legacy device id. Below Android Q, when none of those gives a
 * usable value, loadOrCreateClientId reads a stored id from memory, an id file, mcs_msg.ini or
 * preferences, and otherwise generates a prefixed id and saves it. Failures along the way are
 * caught and become null or an empty string.
 */
package com.heytap.clientid

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

@SuppressLint("SimpleDateFormat")
object ClientIdUtils {
    private const val PREFIX: String = "G0"
    private const val ZERO: String = "0"
    private const val ID_LENGTH: Int = 15
    private val TAG: String = ClientIdUtils::class.java.simpleName
    /**
     * Paths are built once in init from the external storage directory at the object's first use.
     */
    private val mcsDirPath: String
    private val mcsMsgPath: String
    private val clientIdFilePath: String

    /**
     * Memory copy of the id last passed to saveClientId, blank values included; checked before any
     * file read.
     */
    private var cachedClientId: String? = null

    private const val PREFS_NAME: String = "e3c9997fed83a974"

    private var prefs: SharedPreferences? = null

    private const val EMPTY_STRING: String = ""
    private const val DEFAULT_VALUE: String = ""
    private const val UNKNOWN: String = "unknown"

    init {
        val externalStorageDir = Environment.getExternalStorageDirectory()
        mcsDirPath = externalStorageDir.getPath() + File.separator + ".mcs"
        mcsMsgPath = mcsDirPath + File.separator + "mcs_msg.ini"
        clientIdFilePath = mcsDirPath + File.separator + "e3c9997fed83a974" + ".ini"
    }

    /**
     * Starts empty rather than null so the first getClientId call passes the blank check and
     * resolves.
     */
    private var resolvedClientId: String? = EMPTY_STRING
    private val telephonyManagerClassName: String = decodeBase64("YW5kcm9pZC50ZWxlcGhvbnkuQ29sb3JPU1RlbGVwaG9ueU1hbmFnZXI=")
    private val getImeiMethodName: String = decodeBase64("Y29sb3JHZXRJbWVp")
    /**
     * Lazy, so the timestamp is taken once per process and every generated id shares its first six
     * digits, the yyMMdd date.
     */
    private val timeStamp: String by lazy { SimpleDateFormat("yyMMddHHmmssSSS").format(Date()) }
    private const val KEY_CLIENT_ID: String = "clientId"

    fun getClientId(context: Context?): String? {
        require(context != null) { "context is null.." }
        // Double-checked: the outer test skips the lock once an id is held, and the inner one
        // stops a waiting thread from resolving again.
        if (isBlank(resolvedClientId)) {
            synchronized(ClientIdUtils::class.java) {
                if (isBlank(resolvedClientId)) {
                    val appContext = context.getApplicationContext()
                    resolvedClientId = resolveDeviceId(appContext)
                    // && binds before ||, so a non-blank valid device id returns at once, and on Q
                    // or later whatever was resolved returns, null included; a blank result leaves
                    // the field blank, so the next call resolves again. isInvalidId runs only
                    // after the blank test, so its !! never sees null.
                    if (!isBlank(resolvedClientId) && !isInvalidId(resolvedClientId) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return resolvedClientId
                    }
                    resolvedClientId = loadOrCreateClientId(appContext)
                }
            }
        }
        return if (resolvedClientId == null) EMPTY_STRING else resolvedClientId
    }

    private fun resolveDeviceId(context: Context): String? {
        var deviceId: String? = null

        try {
            deviceId = getImeiReflective(context)
            if (deviceId != null) {
                return deviceId
            }

            // On P and later the privileged query goes first and plain getImei follows if it gives
            // null; from O up to P only getImei runs; below O, or when these give null, the legacy
            // device id decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                deviceId = getImeiWithPrivilege(context)

                if (deviceId == null) {
                    deviceId = getImei(context)
                }

                if (deviceId != null) {
                    return deviceId
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceId = getImei(context)
                if (deviceId != null) {
                    return deviceId
                }
            }

            return getDeviceIdLegacy(context)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Calls the decoded class's static getDefault(Context), then the decoded method with slot 0; a
     * null result fails the String cast and, like any reflection error, is caught to give null.
     */
    private fun getImeiReflective(context: Context?): String? {
        try {
            val managerClass = Class.forName(telephonyManagerClassName)
            val getDefaultMethod = managerClass.getMethod("getDefault", Context::class.java)
            val getImeiMethod = managerClass.getMethod(getImeiMethodName, Int::class.javaPrimitiveType)
            val manager = getDefaultMethod.invoke(managerClass, context)
            return getImeiMethod.invoke(manager, 0) as String
        } catch (e: Exception) {
            return null
        }
    }

    @SuppressLint("MissingPermission")
    private fun getDeviceIdLegacy(context: Context): String? {
        try {
            // Without READ_PHONE_STATE granted no telephony call is made and the result is null.
            return if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                manager.getDeviceId()
            } else {
                null
            }
        } catch (ignored: Exception) {
            return null
        }
    }

    @SuppressLint("MissingPermission")
    @TargetApi(26)
    fun getImei(context: Context): String? {
        var imei: String? = null

        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // The inner catch lets a failing getImei still fall through to the MEID query, which
            // also runs when the IMEI is null or empty.
            try {
                imei = telephonyManager.getImei(0)
            } catch (ex: Exception) {
            }

            if (TextUtils.isEmpty(imei)) {
                imei = telephonyManager.getMeid(0)
            }
        } catch (e: Exception) {
            imei = null
        }

        return imei
    }

    @SuppressLint("MissingPermission")
    @TargetApi(28)
    fun getImeiWithPrivilege(context: Context): String? {
        try {
            // Only a granted READ_PRIVILEGED_PHONE_STATE leads to the queries; otherwise null lets
            // resolveDeviceId move on.
            if (context.checkCallingOrSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                var imei: String? = null

                try {
                    imei = telephonyManager.getImei(0)
                } catch (e: Exception) {
                }

                if (TextUtils.isEmpty(imei)) {
                    imei = telephonyManager.getMeid(0)
                }

                return imei
            } else {
                return null
            }
        } catch (e: Exception) {
            return null
        }
    }

    private fun loadOrCreateClientId(context: Context): String? {
        // Preferences are opened once and must exist before readCachedClientId, whose error path
        // reads from them.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        var clientId = readCachedClientId()
        // A blank id or a placeholder such as unknown, null or 0 in any case is replaced by a
        // fresh one and saved.
        if (isBlank(clientId) || isInvalidId(clientId)) {
            clientId = generateFallbackId()
            saveClientId(clientId)
        }

        return clientId
    }

    // Looks in memory, then the id file, then the JSON in mcs_msg.ini; falls back to preferences on error.
    private fun readCachedClientId(): String? {
        if (!isBlank(cachedClientId)) {
            return cachedClientId
        } else {
            var clientId: String? = null
            try {
                clientId = FileUtils.readFile(File(clientIdFilePath))
                // Mount state gates only the mcs_msg.ini read, not the id file read.
                if (isBlank(clientId) && isExternalStorageMounted()) {
                    val content = FileUtils.readFileWithCharset(mcsMsgPath, "utf-8")
                    if (!isBlank(content)) {
                        val json = parseJsonObject(content!!, null)
                        // A missing or JSON-null clientId key yields an empty string.
                        clientId = optJsonString(json, KEY_CLIENT_ID, EMPTY_STRING)
                    }
                }

                return clientId
            } catch (e: Exception) {
                // Uses whatever the file read produced before the exception as the preference
                // default.
                return prefs?.getString(KEY_CLIENT_ID, clientId)
            }
        }
    }

    private fun saveClientId(clientId: String?) {
        try {
            // Locks the object instance, not the class object used in getClientId. Blank ids are
            // only cached; a non-blank id goes to preferences and, when storage is mounted, to the
            // id file.
            synchronized(this) {
                cachedClientId = clientId
                if (!isBlank(clientId)) {
                    prefs?.edit()?.putString(KEY_CLIENT_ID, clientId)?.apply()
                    if (isExternalStorageMounted()) {
                        val content = clientId!!.toByteArray(Charsets.UTF_8)
                        FileUtils.writeFile(content, File(clientIdFilePath))
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun parseJsonObject(content: String, defaultValue: JSONObject?): JSONObject? {
        val value = parseJsonValue(content, defaultValue)
        // Arrays, strings and numbers parse but are not objects, so they also return the default.
        return if (value is JSONObject) value else defaultValue
    }

    private fun parseJsonValue(content: String, defaultValue: Any?): Any? {
        var value = defaultValue
        if (!isBlank(content)) {
            try {
                value = JSONTokener(content).nextValue()
            } catch (e: JSONException) {
            }
        }

        return value
    }

    private fun optJsonString(json: JSONObject?, key: String?, defaultValue: String): String {
        val value: Any? = optJsonValue(json, key, defaultValue)
        return if (value != null) value.toString() else EMPTY_STRING
    }

    private fun optJsonValue(json: JSONObject?, key: String?, defaultValue: Any?): Any? {
        var value = defaultValue
        try {
            // isNull is true both for a missing key and for a JSON null, so either keeps the
            // default.
            if (json != null && !json.isNull(key)) {
                value = json.get(key)
            }
        } catch (e: Exception) {
        }

        return value
    }

    // Six timestamp digits plus nine random digits, padded to 15 characters.
    private fun generateFallbackId(): String? {
        // The first six characters of the yyMMddHHmmssSSS stamp keep the date; with the
        // nine-character random part the candidate is 15 long, and the prefix makes 17.
        val timeId = StringBuilder().append(timeStamp.substring(0, 6)).append(generateRandomPart()).toString()
        var safeId = timeId
        if (timeId.length < ID_LENGTH) {
            safeId = (timeId + "123456789012345").substring(0, ID_LENGTH)
        }

        return toSafeId(safeId)
    }

    private fun generateRandomPart(): String? {
        // Example: a hash of 12345 gives "12345", padded to "123450000"; 2147483647 is cut to
        // "214748364". Math.abs of Int.MIN_VALUE stays negative, and toSafeId later turns the
        // minus sign into 0.
        var randomPart = Math.abs(UUID.randomUUID().toString().hashCode()).toString()

        while (randomPart.length < 9) {
            randomPart += "0"
        }

        return randomPart.substring(0, 9)
    }

    // Replaces every non-alphanumeric byte with '0' and adds the "G0" prefix.
    private fun toSafeId(idCandidate: String?): String? {
        if (isBlank(idCandidate)) {
            return idCandidate
        } else {
            // Works on UTF-8 bytes, so each byte of a multi-byte character is replaced on its own.
            val idBytes = idCandidate!!.toByteArray(Charsets.UTF_8)


            for (i in idBytes.indices) {
                if (!isAlphanumeric(idBytes[i])) {
                    idBytes[i] = 48
                }
            }

            return PREFIX + String(idBytes, Charsets.UTF_8)
        }
    }

    private fun decodeBase64(encoded: String): String {
        val decoded = Base64.decode(encoded, 0)
        return String(decoded, Charsets.UTF_8)
    }

    /**
     * The ranges are the ASCII digits, lowercase letters and uppercase letters.
     */
    private fun isAlphanumeric(b: Byte): Boolean {
        return b >= 48 && b <= 57 || b >= 97 && b <= 122 || b >= 65 && b <= 90
    }

    private fun isExternalStorageMounted(): Boolean {
        var mounted = false

        try {
            if (Environment.getExternalStorageState() != null) {
                // Only MEDIA_MOUNTED counts; a read-only or absent volume, or a thrown exception,
                // gives false.
                mounted = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
            }
        } catch (e: Exception) {
        }

        return mounted
    }

    private fun isInvalidId(clientId: String?): Boolean {
        return clientId!!.equals(UNKNOWN, true) || clientId.equals("null", true) || clientId.equals(ZERO, true)
    }

    private fun isBlank(value: String?): Boolean {
        // Trimming every char at or below a space makes whitespace- or control-only strings blank.
        return value == null || value.trim { it <= ' ' }.isEmpty()
    }
}
