/*
 * Wraps one private SharedPreferences file with typed getters and setters, a Gson-encoded list of
 * Note values, and long-term-memory strings stored under keys derived from a persona filename.
 * Every write goes through apply(), so it is queued to disk asynchronously. getLTM and removeLTM
 * also reach the unscoped Keys.LTM entry, but only when the filename is null, blank or the default
 * persona file.
 */
package cn.welmezo.pepperbot.storage

import android.content.Context
import android.content.SharedPreferences

import cn.welmezo.pepperbot.model.Note

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class StorageManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("pepper_bot_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val defaultPersonaFilename = "pepper.txt"

    fun setString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? {
        return prefs.getString(key, null)
    }

    fun setBool(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * Returns null when the key was never stored, so callers can tell "unset" apart from a stored
     * false; getInt follows the same rule.
     */
    fun getBool(key: String): Boolean? {
        return if (prefs.contains(key)) prefs.getBoolean(key, false) else null
    }

    fun setInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getInt(key: String): Int? {
        return if (prefs.contains(key)) prefs.getInt(key, 0) else null
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    fun setNotes(notes: List<Note>) {
        val json = gson.toJson(notes)
        setString(Keys.NOTES, json)
    }

    /**
     * A missing key, a JSON literal null and any parse exception all end as an empty list.
     */
    fun getNotes(): List<Note> {
        val json = getString(Keys.NOTES) ?: return emptyList()
        return try {
            // The anonymous TypeToken subclass keeps the generic element type, which a plain List
            // class would lose.
            val type = object : TypeToken<List<Note>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Example: "personas/My Bot.txt" gives base "my bot", slug "my_bot", key "monday_ltm_my_bot";
     * null or "" gives "monday_ltm_default". The suffix is removed before lowercasing, so "A.TXT"
     * becomes "monday_ltm_a_txt".
     */
    fun ltmKey(forPersonalityFilename: String?): String {
        val raw = (forPersonalityFilename ?: "").trim()
        val base = raw.substringAfterLast("/")
            .removeSuffix(".txt")
            .lowercase()
        val slug = base.replace(Regex("[^a-z0-9]+"), "_").trim('_')
        val key = if (slug.isEmpty()) "default" else slug
        return "${Keys.LTM}_$key"
    }

    fun setLTM(ltm: String, forPersonalityFilename: String?) {
        setString(ltmKey(forPersonalityFilename), ltm)
    }

    /**
     * Prefers the per-persona key, then the unscoped key for the default persona, otherwise
     * returns "".
     */
    fun getLTM(forPersonalityFilename: String?): String {
        val scopedKey = ltmKey(forPersonalityFilename)
        val scoped = getString(scopedKey)
        if (scoped != null) return scoped

        // Unlike ltmKey, this keeps the ".txt" suffix so it can be compared with
        // defaultPersonaFilename.
        val normalizedFilename = (forPersonalityFilename ?: "")
            .trim()
            .substringAfterLast("/")
            .lowercase()
        // The unscoped key is only consulted for the default persona
        if (normalizedFilename.isEmpty() || normalizedFilename == defaultPersonaFilename) {
            val legacy = getString(Keys.LTM)
            if (legacy != null) return legacy
        }
        return ""
    }

    /**
     * Uses the same default-persona test as getLTM, so the unscoped value getLTM could return is
     * cleared too.
     */
    fun removeLTM(forPersonalityFilename: String?) {
        remove(ltmKey(forPersonalityFilename))
        val normalizedFilename = (forPersonalityFilename ?: "")
            .trim()
            .substringAfterLast("/")
            .lowercase()
        if (normalizedFilename.isEmpty() || normalizedFilename == defaultPersonaFilename) {
            remove(Keys.LTM)
        }
    }

    /**
     * A blank or whitespace-only name removes the stored value instead of saving an empty string.
     */
    fun setLastPersonaFilename(filename: String) {
        val trimmed = filename.trim()
        if (trimmed.isEmpty()) {
            remove(Keys.LAST_PERSONA_FILENAME)
        } else {
            setString(Keys.LAST_PERSONA_FILENAME, trimmed)
        }
    }

    fun getLastPersonaFilename(): String? {
        return getString(Keys.LAST_PERSONA_FILENAME)
    }

    fun setAuthEmail(email: String) {
        setString(Keys.AUTH_EMAIL, email)
    }

    fun getAuthEmail(): String? {
        return getString(Keys.AUTH_EMAIL)
    }

    fun setAuthCode(code: String) {
        setString(Keys.AUTH_CODE, code)
    }

    fun getAuthCode(): String? {
        return getString(Keys.AUTH_CODE)
    }

    fun clearAuth() {
        remove(Keys.AUTH_EMAIL)
        remove(Keys.AUTH_CODE)
    }

    /**
     * Changing any of these strings leaves data already saved under the old key unread.
     */
    object Keys {
        const val VOICE_ENABLED = "monday_voice_enabled"
        const val LTM = "monday_ltm"
        const val NOTES = "monday_notes"
        const val CONVERSATION_ID = "monday_conversation_id"
        const val AUTO_MODE = "monday_auto_mode"
        const val KEYBOARD_MODE = "monday_keyboard_mode"
        const val USE_LOCAL_TTS = "monday_use_local_tts"
        const val LAST_PERSONA_FILENAME = "monday_last_persona_filename"
        const val AUTH_EMAIL = "monday_auth_email"
        const val AUTH_CODE = "monday_auth_code"
    }
}
