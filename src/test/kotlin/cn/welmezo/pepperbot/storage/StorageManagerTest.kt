/*
 * Tests StorageManager's persona-scoped memory keys, the fallback to the unscoped legacy memory,
 * and how it handles blank and malformed stored values.
 */
package cn.welmezo.pepperbot.storage

import androidx.test.core.app.ApplicationProvider
import cn.welmezo.pepperbot.storage.StorageManager.Keys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageManagerTest {
    private val storage = StorageManager(ApplicationProvider.getApplicationContext())

    @Test fun ltmKeySlugsThePersonaFilename() {
        // The directory is dropped, the name lowercased and spaces turned into underscores; ".txt"
        // is dropped here, yet "Notes.TXT" keeps it as "_txt".
        assertEquals("monday_ltm_pepper_bot", storage.ltmKey("dir/Pepper Bot.txt"))
        assertEquals("monday_ltm_notes_txt", storage.ltmKey("Notes.TXT"))
        // Only punctuation, or null, falls back to the default key.
        assertEquals("monday_ltm_default", storage.ltmKey(" !! "))
        assertEquals("monday_ltm_default", storage.ltmKey(null))
    }

    @Test fun legacyLtmServesOnlyTheDefaultPersonaAndRemoveDropsBoth() {
        // The legacy unscoped memory is read only for the default persona, matched regardless of
        // case, and never for another persona.
        storage.setString(Keys.LTM, "legacy")
        assertEquals("legacy", storage.getLTM("Pepper.txt"))
        assertEquals("", storage.getLTM("sage.txt"))
        storage.setLTM("scoped", "pepper.txt")
        assertEquals("scoped", storage.getLTM("pepper.txt"))

        // Removing the memory also drops the legacy value, or the default persona would read
        // "legacy" again.
        storage.removeLTM("pepper.txt")
        assertEquals("", storage.getLTM("pepper.txt"))
    }

    @Test fun blankLastPersonaClearsTheKey() {
        // Stored trimmed; a blank name removes the key instead.
        storage.setLastPersonaFilename(" sage.txt ")
        assertEquals("sage.txt", storage.getLastPersonaFilename())
        storage.setLastPersonaFilename("  ")
        assertNull(storage.getLastPersonaFilename())
    }

    @Test fun malformedNotesReadAsEmpty() {
        // Notes that fail to parse read as an empty list rather than throwing.
        storage.setString(Keys.NOTES, "{not json")
        assertEquals(emptyList<Any>(), storage.getNotes())
    }
}
