/*
 * Supplies a comparator that sorts notes by createdAt in descending order, newest first, just as
 * the notes-tool comparator does.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.model.Note

private class ProcessManageNotesCreatedAtComparator : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int = compareValues(b.createdAt, a.createdAt)
}

@JvmName("processManageNotesCreatedAtComparator")
internal fun LogiViewModel.processManageNotesCreatedAtComparator(): Comparator<Note> = ProcessManageNotesCreatedAtComparator()
