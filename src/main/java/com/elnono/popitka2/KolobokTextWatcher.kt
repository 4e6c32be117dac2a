package com.elnono.popitka2

import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.widget.EditText

/**
 * TextWatcher that renders kolobok tags [kolobok:name] into inline GIF ImageSpans in real time.
 *
 * KEY BEHAVIOR: When the user deletes any part of a kolobok span,
 * the ENTIRE kolobok tag is removed as a whole unit (not just one character).
 */
class KolobokTextWatcher(private val editText: EditText) : TextWatcher {

    private var isSelfModifying = false

    // Stores span boundaries captured in beforeTextChanged so we can delete
    // the whole kolobok when the user hits Backspace near one.
    private var pendingDeleteRange: Pair<Int, Int>? = null
    // How many of the tag's characters the user's edit itself removed: one for a single deleted
    // character, the whole tag when the keyboard's backspace takes the image span as one unit.
    private var pendingRemovedCount = 0

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (isSelfModifying || s == null) return
        // Only pure deletions count: some characters removed and nothing inserted. Typing and
        // replacements go through unchanged.
        if (count <= 0 || after != 0) return

        val spannable = s as? Spannable ?: return

        // Check if the deleted range overlaps any KolobokSpan.
        val spans = spannable.getSpans(start, start + count, KolobokSpan::class.java)
        for (span in spans) {
            val spanStart = spannable.getSpanStart(span)
            val spanEnd = spannable.getSpanEnd(span)
            if (spanStart < 0 || spanEnd <= spanStart) continue

            // Store the whole span range — we'll delete the entire tag in afterTextChanged.
            pendingDeleteRange = spanStart to spanEnd
            pendingRemovedCount = minOf(spanEnd, start + count) - maxOf(spanStart, start)
            // Only the first overlapping span is recorded, so a deletion across several koloboks
            // expands just one of them.
            break
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // intentionally empty
    }

    override fun afterTextChanged(s: Editable?) {
        if (isSelfModifying || s == null) return

        // Handle pending deletion of entire kolobok tag.
        val pending = pendingDeleteRange
        pendingDeleteRange = null

        if (pending != null) {
            val (spanStart, spanEnd) = pending

            // Find the actual kolobok tag range right at spanStart.
            isSelfModifying = true

            // The stored offsets refer to the text before the deletion, so they are clamped to the
            // now shorter text.
            val safeStart = spanStart.coerceIn(0, s.length)
            // What is left of the tag after the user's edit; the search never reaches past it, so
            // the bracket of a following tag or text is not taken for this tag's.
            val leftOfTag = maxOf(0, spanEnd - spanStart - pendingRemovedCount)
            // A 35-character window fits "[kolobok:" plus a name of up to 25 characters and the
            // ']'. Longer tags fall through to the else branch.
            val maxEnd = minOf(safeStart + 35, safeStart + leftOfTag, s.length)
            val searchWindow = s.subSequence(safeStart, maxEnd).toString()
            val closeBracket = searchWindow.indexOf(']')

            // The "kolobok:" prefix covers the case where the deleted character was the leading
            // '['.
            val deleteEnd = if (closeBracket != -1 && (searchWindow.startsWith("[kolobok:") || searchWindow.startsWith("kolobok:"))) {
                safeStart + closeBracket + 1
            } else {
                // The user's edit already removed part of the tag, so only the rest is removed. For
                // example, one deleted character of a span 0..14 leaves 13 more to delete.
                safeStart + leftOfTag
            }
            val safeDeleteEnd = deleteEnd.coerceIn(safeStart, s.length)
            if (safeDeleteEnd > safeStart) {
                s.delete(safeStart, safeDeleteEnd)
            }

            isSelfModifying = false
        }

        // delete() and applying spans both fire this watcher again, and the flag stops that
        // re-entry.
        isSelfModifying = true
        // Re-apply kolobok spans to the remaining text.
        KolobokManager.applyKoloboksToEditable(s, editText)
        isSelfModifying = false
    }
}
