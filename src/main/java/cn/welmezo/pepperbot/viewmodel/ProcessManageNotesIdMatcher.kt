/*
 * Builds a predicate that is true only for a note whose id equals the captured id, compared with
 * == on the string content.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.model.Note

private class ProcessManageNotesIdMatcher(
    private val id: String
) : (Note) -> Boolean {
    override fun invoke(note: Note): Boolean = note.id == id
}

@JvmName("processManageNotesIdMatcher")
internal fun LogiViewModel.processManageNotesIdMatcher(id: String): (Note) -> Boolean = ProcessManageNotesIdMatcher(id)
