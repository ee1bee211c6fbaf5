/*
 * Gives a comparator that orders notes newest first, because the arguments to compareValues are
 * swapped.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.model.Note

private class BuildNotesToolResponseCreatedAtComparator : Comparator<Note> {
    /**
     * For createdAt values 5 and 9, compare(5, 9) is positive, so the note at 9 sorts first.
     */
    override fun compare(a: Note, b: Note): Int = compareValues(b.createdAt, a.createdAt)
}

@JvmName("buildNotesToolResponseCreatedAtComparator")
internal fun LogiViewModel.buildNotesToolResponseCreatedAtComparator(): Comparator<Note> = BuildNotesToolResponseCreatedAtComparator()
