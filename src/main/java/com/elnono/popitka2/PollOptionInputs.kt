package com.elnono.popitka2

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/** Adds one option input (item_poll_option_input) to a poll composer; at least two stay. */
fun addPollOptionInput(container: LinearLayout) {
    val row = LayoutInflater.from(container.context).inflate(R.layout.item_poll_option_input, container, false)
    row.findViewById<Button>(R.id.btnDeleteOption).setOnClickListener {
        if (container.childCount > 2) container.removeView(row)
    }
    container.addView(row)
}

/** The non-empty option texts of a poll composer, in order. */
fun readPollOptions(container: LinearLayout): List<String> = (0 until container.childCount)
    .map { container.getChildAt(it).findViewById<EditText>(R.id.etOptionText).text.toString().trim() }
    .filter { it.isNotEmpty() }
