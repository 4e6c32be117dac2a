/*
 * Turns [kolobok:name] tags into inline image spans, both in text that is shown and in text being
 * typed. applySpans does the work for both cases: it clears the old KolobokSpan objects, then
 * covers each tag whose name is in KOLOBOK_NAMES with a square span sized to 1.4 times the view's
 * text size. Drawables come from gifConstantStateCache first, then from the asset file, and
 * otherwise a transparent square is used. insertKolobok only writes the raw tag text; the spans
 * appear when applySpans runs on that text.
 */
package com.elnono.popitka2

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap

/**
 * ICQ smileys ("koloboks"): a [kolobok:name] tag in a text is drawn as its GIF (KolobokSpan).
 * The GIFs ship as assets; preloadGifs keeps their decoded states in gifConstantStateCache.
 */
object KolobokManager {
    /**
     * Only these names become spans; any other tag stays plain text.
     */
    val KOLOBOK_NAMES = listOf("smile", "wink", "sad", "angry")
    val gifConstantStateCache: MutableMap<String, Drawable.ConstantState> = ConcurrentHashMap()
    private val TAG_REGEX = Regex("\\[kolobok:([A-Za-z0-9_]+)]")

    /** The bundled GIF, or the server's copy of it for a name the app does not ship. */
    fun getAssetOrUrl(name: String): Any {
        // Looks for name.gif in the asset folder listing; with no app context the result is null,
        // and the server URL is returned.
        val shipped = NetworkConfigManager.appContext?.assets?.list("smiles/kolobok")?.contains("$name.gif") == true
        return if (shipped) "file:///android_asset/smiles/kolobok/$name.gif" else "${NetworkConfigManager.BASE_URL}static/smiles/kolobok/$name.gif"
    }

    private fun drawableFor(context: Context, name: String, sizePx: Int): Drawable {
        // A cached state gives each span its own mutable copy, so the bounds set here do not
        // change other spans that share the state.
        val drawable = gifConstantStateCache[name]?.newDrawable()?.mutate()
            ?: runCatching { context.assets.open("smiles/kolobok/$name.gif").use { Drawable.createFromStream(it, name) } }.getOrNull()
            ?: ColorDrawable(Color.TRANSPARENT)
        drawable.setBounds(0, 0, sizePx, sizePx)
        return drawable
    }

    private fun applySpans(text: Spannable, context: Context, sizePx: Int) {
        // Old spans are stopped and removed first, so running this again on the same text neither
        // stacks spans nor leaves old ones running.
        text.getSpans(0, text.length, KolobokSpan::class.java).forEach { it.stop(); text.removeSpan(it) }
        TAG_REGEX.findAll(text).filter { it.groupValues[1] in KOLOBOK_NAMES }.forEach { match ->
            val name = match.groupValues[1]
            // range.last is inclusive, so the +1 makes the end exclusive: "[kolobok:wink]" at
            // 0..13 is spanned from 0 to 14.
            text.setSpan(KolobokSpan(drawableFor(context, name, sizePx), name, match.value),
                match.range.first, match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun bindTextWithKoloboks(textView: TextView, text: String) {
        val spannable = SpannableStringBuilder(text)
        applySpans(spannable, textView.context, (textView.textSize * 1.4f).toInt())
        textView.text = spannable
    }

    fun applyKoloboksToEditable(editable: Editable, editText: EditText) =
        applySpans(editable, editText.context, (editText.textSize * 1.4f).toInt())

    fun setupEditText(editText: EditText) = editText.addTextChangedListener(KolobokTextWatcher(editText))

    /** Animated koloboks are a premium feature: without it the premium offer is shown instead. */
    fun insertKolobok(editText: EditText, rawTag: String) {
        val context = editText.context
        if (!NetworkConfigManager.isPremiumUser(context)) {
            val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity }
            (activity as? Activity)?.let { DonateDialog.showPremium(it, "kolobok") }
            return
        }
        val at = editText.selectionStart.coerceAtLeast(0)
        editText.text.insert(at, rawTag)
        editText.setSelection(at + rawTag.length)
    }
}
