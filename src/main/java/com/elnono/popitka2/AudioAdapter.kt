/*
 * Binds a list of audio tracks to RecyclerView rows with a title, artist, a status icon and two
 * buttons, and highlights the row whose id matches the playing id. Each row draws on three
 * sources: the tracks list, the playing id and catalog-tab flag held by the adapter, and the cache
 * manager, which is asked on every bind whether the track is saved. Clicks go to callbacks
 * supplied by the owner. The owner drives updates through the three setters, each of which
 * replaces state and redraws all rows.
 */
package com.elnono.popitka2

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AudioAdapter(
    private var tracks: List<AudioTrackDto>,
    private val cacheManager: AudioCacheManager,
    private val onTrackClick: (Int) -> Unit,
    private val onDownloadClick: (AudioTrackDto) -> Unit,
    private val onAddClick: ((AudioTrackDto) -> Unit)? = null
) : RecyclerView.Adapter<AudioAdapter.AudioViewHolder>() {

    /**
     * Both values start empty, so until the owner calls the setters no row shows the add button or
     * the highlight.
     */
    private var isCatalogTab = false
    private var playingTrackId: Int? = null
    // ViewHolder хранит ссылки на ряд, иконку статуса и кнопки
    class AudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemTrackRoot: LinearLayout = view.findViewById(R.id.itemTrackRoot)
        val tvTrackStatus: TextView = view.findViewById(R.id.tvTrackStatus)
        val tvTrackTitle: TextView = view.findViewById(R.id.tvTrackTitle)
        val tvTrackArtist: TextView = view.findViewById(R.id.tvTrackArtist)
        val btnAddTrack: Button = view.findViewById(R.id.btnAddTrack)
        val btnSaveOffline: Button = view.findViewById(R.id.btnSaveOffline)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_track, parent, false)
        return AudioViewHolder(view)
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        // RecyclerView passes a position below getItemCount, so it always indexes the current
        // tracks list.
        val track = tracks[position]
        holder.tvTrackTitle.text = track.title
        holder.tvTrackArtist.text = track.artist

        // Логика подсветки и декоративных иконок статуса
        val isCurrentTrack = track.id == playingTrackId
        // Both branches set the icon and background because holders are recycled; if only the
        // highlighted case were set, a reused row would stay blue.
        if (isCurrentTrack) {
            holder.tvTrackStatus.text = "🔊" // Иконка активного воспроизведения
            // Нежно-голубой фон для текущего трека
            holder.itemTrackRoot.setBackgroundColor(Color.parseColor("#EEF3FA"))
        } else {
            holder.tvTrackStatus.text = "🎵" // Обычная иконка
            holder.itemTrackRoot.setBackgroundColor(Color.WHITE)
        }

        // Логика кнопки "+" (видна только во вкладке каталога, если трек ещё не добавлен)
        val isAlreadyAdded = track.is_added == true
        // is_added is compared with true, so both null and false count as not added and show the
        // button.
        if (isCatalogTab && !isAlreadyAdded) {
            holder.btnAddTrack.visibility = View.VISIBLE
            holder.btnAddTrack.setOnClickListener {
                // Защита от вылета: берем актуальную позицию
                val currentPosition = holder.bindingAdapterPosition
                if (currentPosition != RecyclerView.NO_POSITION && currentPosition in tracks.indices) {
                    onAddClick?.invoke(tracks[currentPosition])
                }
            }
        } else {
            // GONE takes the button out of the layout, and clearing the listener leaves a recycled
            // holder with no handler from an earlier bind.
            holder.btnAddTrack.visibility = View.GONE
            holder.btnAddTrack.setOnClickListener(null)
        }

        // Логика кнопки "💾 Сохр."
        val isDownloaded = cacheManager.isTrackDownloaded(track.id)
        // A saved copy's button removes it again (the screen's onDownloadClick decides).
        if (isDownloaded) {
            holder.btnSaveOffline.text = "💾 ✓"
        } else {
            holder.btnSaveOffline.text = "💾 Сохр."
        }
        // Re-enabled on every bind, so a recycled button does not keep a disabled state from
        // earlier use.
        holder.btnSaveOffline.isEnabled = true
        holder.btnSaveOffline.setOnClickListener {
            // Защита от вылета: берем актуальную позицию
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition != RecyclerView.NO_POSITION && currentPosition in tracks.indices) {
                onDownloadClick(tracks[currentPosition])
            }
        }

        // Нажатие на строку передаёт позицию трека
        holder.itemTrackRoot.setOnClickListener {
            // Защита от вылета: берем актуальную позицию
            val currentPosition = holder.bindingAdapterPosition
            // Unlike the buttons, only NO_POSITION is checked here, and the owner gets the
            // position rather than the track.
            if (currentPosition != RecyclerView.NO_POSITION) {
                onTrackClick(currentPosition)
            }
        }
    }

    override fun getItemCount(): Int = tracks.size

    /**
     * Replaces the list reference and redraws every row, because no per-item change is worked out.
     */
    fun setTracks(newTracks: List<AudioTrackDto>) {
        this.tracks = newTracks
        notifyDataSetChanged()
    }

    /**
     * The early return means a repeated call with the same id causes no redraw; otherwise all rows
     * rebind, which updates both the old and the new highlighted row.
     */
    fun setPlayingTrack(trackId: Int?) {
        if (playingTrackId == trackId) return // Экономим ресурсы
        playingTrackId = trackId
        notifyDataSetChanged()
    }

    fun setIsCatalogTab(catalog: Boolean) {
        if (isCatalogTab == catalog) return // Экономим ресурсы
        isCatalogTab = catalog
        notifyDataSetChanged()
    }

}
