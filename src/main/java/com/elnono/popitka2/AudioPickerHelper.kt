/*
 * Shows a dialog where the user ticks up to nine of their own audio tracks and hands the picks
 * back through a callback. The track list is fetched on the IO dispatcher inside the caller's
 * scope and kept in allTracks. The search field's watcher narrows that list into the adapter. Each
 * checkbox tap edits the caller's selectedIds in place, and chosenTracks mirrors those ids with
 * full TrackDto objects. Only the Done button calls onSelected, then dismisses the dialog.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AudioPickerHelper {
    fun show(
        context: Context,
        scope: CoroutineScope,
        selectedIds: MutableList<Int>,
        onSelected: (List<TrackDto>) -> Unit
    ) {
        // Grows and shrinks in step with selectedIds. Its order is preselected tracks added on
        // load first, then tap order.
        val chosenTracks = mutableListOf<TrackDto>()
        // The unfiltered fetch result, which stays empty until the fetch succeeds, so searching
        // before then shows nothing.
        var allTracks = listOf<TrackDto>()

        val dialog = Dialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_audio_picker, null)
        dialog.setContentView(view)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val etSearch = view.findViewById<EditText>(R.id.etPickerSearch)
        val rvAudios = view.findViewById<RecyclerView>(R.id.rvPickerAudios)
        val btnDone = view.findViewById<Button>(R.id.btnDoneAudioPicker)

        rvAudios.layoutManager = LinearLayoutManager(context)

        class PickerAdapter(
            var tracks: List<TrackDto>
        ) : RecyclerView.Adapter<PickerAdapter.VH>() {

            inner class VH(v: View) : RecyclerView.ViewHolder(v) {
                val cb: CheckBox = v.findViewById(R.id.cbSelectTrack)
                val tvTitle: TextView = v.findViewById(R.id.tvPickerTrackTitle)
                val tvArtist: TextView = v.findViewById(R.id.tvPickerTrackArtist)
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_picker_audio, parent, false)
                return VH(v)
            }

            override fun onBindViewHolder(holder: VH, position: Int) {
                val t = tracks[position]
                holder.tvTitle.text = t.title
                holder.tvArtist.text = t.artist

                // Holders are recycled, so each bind recomputes the check state from selectedIds
                // and replaces the click listener with one bound to this row's track.
                holder.cb.isChecked = selectedIds.contains(t.id)
                holder.cb.setOnClickListener {
                    if (holder.cb.isChecked) {
                        // The cap counts every id in selectedIds, including ones the caller passed
                        // in. With nine already there, ticking a tenth is undone and only the
                        // toast appears.
                        if (selectedIds.size >= 9) {
                            holder.cb.isChecked = false
                            Toast.makeText(context, "Максимум 9 треков", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        selectedIds.add(t.id)
                        chosenTracks.add(t)
                    } else {
                        selectedIds.remove(t.id)
                        // Matching by id drops every entry for this track from chosenTracks.
                        chosenTracks.removeAll { track -> track.id == t.id }
                    }
                }
            }
            override fun getItemCount() = tracks.size
        }

        val adapter = PickerAdapter(emptyList())
        rvAudios.adapter = adapter

        // Загружаем список треков пользователя с сервера
        scope.launch {
            try {
                val myAudiosResponse = withContext(Dispatchers.IO) {
                    NetworkConfigManager.api.getMyAudio()
                }
                // Keeps only id, title, artist and file_path from each response item.
                allTracks = myAudiosResponse.map { TrackDto(it.id, it.title, it.artist, it.file_path) }
                // При старте заполняем chosenTracks теми, что уже выбраны (если переоткрываем диалог)
                chosenTracks.addAll(allTracks.filter { selectedIds.contains(it.id) })
                // A query typed while the list loaded still filters it.
                val query = etSearch.text.toString().trim().lowercase()
                adapter.tracks = allTracks.filter { t -> query.isEmpty() || t.title.lowercase().contains(query) || t.artist.lowercase().contains(query) }
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {
                // On failure the list stays empty and the dialog stays open.
                Toast.makeText(context, "Ошибка загрузки музыки: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString().trim().lowercase()
                // Case-insensitive substring match on title or artist. A blank or whitespace-only
                // query restores the full list.
                adapter.tracks = if (query.isEmpty()) {
                    allTracks
                } else {
                    allTracks.filter { t -> t.title.lowercase().contains(query) || t.artist.lowercase().contains(query) }
                }
                adapter.notifyDataSetChanged()
            }
        })

        btnDone.setOnClickListener {
            // Passes the live chosenTracks list itself, not a copy. Closing the dialog any other
            // way skips onSelected, but selectedIds keeps every tap.
            onSelected(chosenTracks)
            dialog.dismiss()
        }
        dialog.show()
    }
}
