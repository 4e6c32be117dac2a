/*
 * Shows a bottom sheet where the user picks up to nine audio files and uploads them one at a time
 * as multipart requests. Files come from the device's MediaStore listing, read once the audio
 * permission is granted, or from the system document picker. deviceAudioItems and selectedItems
 * are handed to the nested adapter by reference, so every change made here must be followed by
 * notifyDataSetChanged. The order of selectedItems sets both the numbered badges and the upload
 * order. After the last upload, onUploadCompleted fires and the sheet dismisses itself.
 */
package com.elnono.popitka2

import android.content.ContentUris
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class DeviceAudioPickerBottomSheet : BottomSheetDialogFragment() {

    companion object { const val TAG = "DeviceAudioPickerBottomSheet"
        fun newInstance() = DeviceAudioPickerBottomSheet() }
    private lateinit var rvDeviceAudioList: RecyclerView
    private lateinit var pbDeviceAudioLoading: ProgressBar
    private lateinit var tvNoDeviceAudioPlaceholder: TextView
    private lateinit var tvSelectedBadgeCount: TextView
    private lateinit var btnPickerClose: Button
    private lateinit var btnOpenSystemPicker: Button
    private lateinit var btnUploadDeviceAudios: Button
    private lateinit var pbUploadProgress: ProgressBar
    private lateinit var tvUploadStatus: TextView

    /**
     * Both lists are shared with the adapter, not copied. selectedItems keeps pick order and never
     * grows past 9, because toggleTrackSelection and handleSystemPickedUris each check that cap
     * before adding.
     */
    private val deviceAudioItems = mutableListOf<LocalAudioItem>()
    private val selectedItems = mutableListOf<LocalAudioItem>()
    private lateinit var pickerAdapter: DeviceAudioPickerAdapter

    /**
     * Invoked once, after every selected track has been tried, whether or not any upload
     * succeeded, and just before dismiss.
     */
    var onUploadCompleted: (() -> Unit)? = null

    /**
     * Registered while the fragment is being constructed, because the Activity Result API requires
     * registration before the fragment is created.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) queryDeviceAudioFiles() else {
            // On denial the list stays empty, but the system picker still works, since documents
            // it returns come with their own read grant.
            pbDeviceAudioLoading.visibility = View.GONE
            tvNoDeviceAudioPlaceholder.visibility = View.VISIBLE
            Toast.makeText(requireContext(), "Доступ к медиатеке ограничен. Используйте кнопку «📁 Обзор»", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A cancelled picker yields an empty list, which is ignored.
     */
    private val systemFilePickerLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (!uris.isNullOrEmpty()) handleSystemPickedUris(uris)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.dialog_device_audio_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Flipped to false for the duration of an upload.
        isCancelable = true

        rvDeviceAudioList = view.findViewById(R.id.rvDeviceAudioList)
        pbDeviceAudioLoading = view.findViewById(R.id.pbDeviceAudioLoading)
        tvNoDeviceAudioPlaceholder = view.findViewById(R.id.tvNoDeviceAudioPlaceholder)
        tvSelectedBadgeCount = view.findViewById(R.id.tvSelectedBadgeCount)
        btnPickerClose = view.findViewById(R.id.btnPickerClose)
        btnOpenSystemPicker = view.findViewById(R.id.btnOpenSystemPicker)
        btnUploadDeviceAudios = view.findViewById(R.id.btnUploadDeviceAudios)
        pbUploadProgress = view.findViewById(R.id.pbUploadProgress)
        tvUploadStatus = view.findViewById(R.id.tvUploadStatus)

        rvDeviceAudioList.layoutManager = LinearLayoutManager(requireContext())
        // The click callback routes every row tap to toggleTrackSelection.
        pickerAdapter = DeviceAudioPickerAdapter(deviceAudioItems, selectedItems) { item -> toggleTrackSelection(item) }
        rvDeviceAudioList.adapter = pickerAdapter

        btnPickerClose.setOnClickListener { dismiss() }
        btnOpenSystemPicker.setOnClickListener { systemFilePickerLauncher.launch(arrayOf("audio/*")) }
        btnUploadDeviceAudios.setOnClickListener { startUploadSelectedTracks() }

        // Runs last because the query's completion path touches pickerAdapter and the lateinit
        // views, which must already be assigned.
        checkAndRequestStoragePermissions()
    }

    override fun onStart() {
        super.onStart()
        // Forces the sheet fully open, and skipCollapsed makes a downward drag hide it instead of
        // stopping at the collapsed height.
        dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let { sheet ->
            sheet.setBackgroundColor(Color.parseColor("#ECE9D8"))
            BottomSheetBehavior.from(sheet).apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
            }
        }
    }

    private fun checkAndRequestStoragePermissions() {
        // From Android 13 (TIRAMISU), audio reads need READ_MEDIA_AUDIO; older releases use the
        // broad READ_EXTERNAL_STORAGE permission.
        val permission = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.READ_MEDIA_AUDIO else android.Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) queryDeviceAudioFiles() else permissionLauncher.launch(permission)
    }

    private fun queryDeviceAudioFiles() {
        pbDeviceAudioLoading.visibility = View.VISIBLE
        tvNoDeviceAudioPlaceholder.visibility = View.GONE

        lifecycleScope.launch {
            val resultItems = withContext(Dispatchers.IO) {
                val found = mutableListOf<LocalAudioItem>()
                // A detached fragment has no context, so an empty list comes back and the
                // placeholder is shown.
                val ctx = context ?: return@withContext found
                val projection = arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DISPLAY_NAME
                )
                // Keeps only music rows of at least 102400 bytes (100 × 1024), the same lower
                // bound the upload step enforces, so listed files are not refused for being too
                // small.
                val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND ${MediaStore.Audio.Media.SIZE} >= 102400"
                try {
                    // Newest additions come first; use closes the cursor even when reading a row
                    // throws.
                    ctx.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "${MediaStore.Audio.Media.DATE_ADDED} DESC")?.use { cursor ->
                        val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                        val titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                        val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                        val durCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                        val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                        val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)

                        while (cursor.moveToNext()) {
                            val id = cursor.getLong(idCol)
                            // Null columns get fallback text so the adapter never binds null.
                            val trackTitle = cursor.getString(titleCol) ?: "Аудиозапись"
                            val artistName = cursor.getString(artistCol) ?: "Неизвестный исполнитель"
                            val durationMsValue = cursor.getLong(durCol)
                            val sizeVal = cursor.getLong(sizeCol)
                            val name = cursor.getString(nameCol) ?: "track.mp3"
                            // This content URI is what the upload later opens for reading.
                            val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                            found.add(LocalAudioItem(id, uri, trackTitle, artistName, durationMsValue, sizeVal, name))
                        }
                    }
                } catch (e: Exception) { }
                // Exceptions are swallowed, so whatever rows were read before a failure are
                // returned, possibly none.
                return@withContext found
            }
            // Back on the main thread; the whole list is replaced before the adapter is told.
            deviceAudioItems.clear()
            deviceAudioItems.addAll(resultItems)
            pickerAdapter.notifyDataSetChanged()
            pbDeviceAudioLoading.visibility = View.GONE
            tvNoDeviceAudioPlaceholder.visibility = if (deviceAudioItems.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun handleSystemPickedUris(uris: List<Uri>) {
        // Context is captured before the coroutine starts so the IO block does not depend on the
        // fragment staying attached.
        val ctx = context ?: return
        lifecycleScope.launch {
            val systemPickedItems = withContext(Dispatchers.IO) {
                val list = mutableListOf<LocalAudioItem>()
                // One retriever is reused for every URI and released once after the loop.
                val retriever = MediaMetadataRetriever()
                for (uri in uris) {
                    var displayName = "audio_track.mp3"
                    var sizeVal: Long = 0
                    try {
                        // getColumnIndex returns -1 when a provider lacks a column, in which case
                        // the defaults above are kept.
                        ctx.contentResolver.query(uri, null, null, null, null)?.use { metaCursor ->
                            val nameIdx = metaCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                            val sizeIdx = metaCursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
                            if (metaCursor.moveToFirst()) {
                                if (nameIdx != -1) displayName = metaCursor.getString(nameIdx) ?: displayName
                                if (sizeIdx != -1) sizeVal = metaCursor.getLong(sizeIdx)
                            }
                        }
                    } catch (e: Exception) { }

                    // Defaults the title to the name without its last extension, e.g.
                    // "song.final.mp3" becomes "song.final"; a name with no dot is kept whole.
                    var trackTitle = displayName.substringBeforeLast(".")
                    var artistName = "Неизвестный исполнитель"
                    var durationMsValue: Long = 0
                    try {
                        // Embedded tags replace the defaults only when non-blank; an unparsable
                        // duration leaves 0.
                        retriever.setDataSource(ctx, uri)
                        val t = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                        if (!t.isNullOrBlank()) trackTitle = t
                        val a = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        if (!a.isNullOrBlank()) artistName = a
                        val d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                        if (d != null) durationMsValue = d
                    } catch (e: Exception) { }

                    // Picked documents have no MediaStore id, so a time-based one is generated
                    list.add(LocalAudioItem(System.currentTimeMillis() + (0..9999).random(), uri, trackTitle, artistName, durationMsValue, sizeVal, displayName))
                }
                try { retriever.release() } catch (e: Exception) {}
                return@withContext list
            }

            for (picked in systemPickedItems) {
                // New picks go to index 0, so the most recent picks appear at the top, ahead of
                // the MediaStore rows; a file already listed keeps its row and its id.
                val added = deviceAudioItems.firstOrNull { it.uri == picked.uri } ?: picked.also { deviceAudioItems.add(0, it) }
                // Picks are auto-selected only while fewer than 9 are chosen, silently. For
                // example, with 3 already selected, picking 8 files selects the first 6 and only
                // lists the other 2.
                if (selectedItems.size < 9 && !selectedItems.any { it.uri == added.uri }) selectedItems.add(added)
            }
            updateSelectionUI()
            pickerAdapter.notifyDataSetChanged()
            tvNoDeviceAudioPlaceholder.visibility = if (deviceAudioItems.isNotEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun toggleTrackSelection(item: LocalAudioItem) {
        // Selection is matched by id, whereas picked files are deduplicated by uri.
        val index = selectedItems.indexOfFirst { it.id == item.id }
        if (index != -1) selectedItems.removeAt(index) else {
            // At the cap the method returns early, so neither the badge nor the list is refreshed.
            if (selectedItems.size >= 9) { Toast.makeText(requireContext(), "Можно выбрать не более 9 аудиозаписей!", Toast.LENGTH_SHORT).show(); return }
            selectedItems.add(item)
        }
        updateSelectionUI()
        pickerAdapter.notifyDataSetChanged()
    }

    private fun updateSelectionUI() {
        val count = selectedItems.size
        tvSelectedBadgeCount.text = "$count / 9"
        // Enabled only when between 1 and 9 tracks are chosen.
        btnUploadDeviceAudios.isEnabled = count in 1..9
        btnUploadDeviceAudios.text = if (count > 0) "Выгрузить на сервер ($count)" else "Выгрузить на сервер (0)"
    }

    private fun startUploadSelectedTracks() {
        if (selectedItems.isEmpty()) return
        // A snapshot is taken, so taps on rows during upload cannot change what is sent. The close
        // and browse buttons and back/outside dismissal are locked until the loop ends.
        val tracksToUpload = ArrayList(selectedItems)
        val totalCount = tracksToUpload.size
        btnUploadDeviceAudios.isEnabled = false
        btnPickerClose.isEnabled = false
        btnOpenSystemPicker.isEnabled = false
        isCancelable = false

        pbUploadProgress.visibility = View.VISIBLE
        tvUploadStatus.visibility = View.VISIBLE
        pbUploadProgress.progress = 0

        lifecycleScope.launch {
            var successCount = 0
            for ((index, localItem) in tracksToUpload.withIndex()) {
                tvUploadStatus.text = "Выгрузка ${index + 1} из $totalCount: ${localItem.title}..."
                // Progress shows tracks finished before this one. With 3 tracks it reads 0, 33 and
                // 66, then jumps to 100 after the loop.
                pbUploadProgress.progress = (index * 100) / totalCount

                val success = withContext(Dispatchers.IO) {
                    try {
                        // Any failing step returns false for this track only; the loop moves on to
                        // the next.
                        val ctx = context ?: return@withContext false
                        // Reading stops one chunk past 50 MB, so a larger file is refused without
                        // being held in memory whole.
                        val bytes = ctx.contentResolver.openInputStream(localItem.uri)?.use { input ->
                            val out = ByteArrayOutputStream()
                            // Reads in 64 KB chunks.
                            val chunk = ByteArray(64 * 1024)
                            while (out.size() <= 50 * 1024 * 1024) { val n = input.read(chunk); if (n < 0) break; out.write(chunk, 0, n) }
                            out.toByteArray()
                        } ?: return@withContext false
                        // Accepted sizes run from 102400 to 52428800 bytes inclusive. A file over
                        // 50 MB has read one extra chunk by now, so it lands above the upper bound
                        // and is refused.
                        if (bytes.size < 100 * 1024 || bytes.size > 50 * 1024 * 1024) return@withContext false

                        // A blank title falls back to the display name without its extension.
                        var rawTitle = localItem.title.trim().ifEmpty { localItem.displayName.substringBeforeLast(".") }
                        // Removes ASCII control characters except tab (0x09), line feed (0x0A) and
                        // carriage return (0x0D).
                        rawTitle = rawTitle.replace(Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]"), "")
                        // Caps the title at 150 characters.
                        if (rawTitle.length > 150) rawTitle = rawTitle.substring(0, 150)

                        var rawArtist = localItem.artist.trim().ifEmpty { "Неизвестный исполнитель" }
                        // The literal "<unknown>", compared ignoring case, is replaced with the
                        // default artist text.
                        if (rawArtist.equals("<unknown>", true)) rawArtist = "Неизвестный исполнитель"
                        rawArtist = rawArtist.replace(Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]"), "")
                        if (rawArtist.length > 150) rawArtist = rawArtist.substring(0, 150)

                        val titleBody = NetworkConfigManager.createPartFromString(rawTitle)
                        val artistBody = NetworkConfigManager.createPartFromString(rawArtist)
                        // MIME comes from the resolver, falling back to audio/mpeg. A malformed
                        // type makes toMediaTypeOrNull return null, so the part is sent without a
                        // content type.
                        val mimeType = ctx.contentResolver.getType(localItem.uri) ?: "audio/mpeg"
                        val requestFile = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
                        // Sent in form field "file", using the stored display name as the
                        // filename.
                        val filePart = MultipartBody.Part.createFormData("file", localItem.displayName, requestFile)

                        // The response value is not inspected; only a thrown exception marks the
                        // track as failed. The 250 ms delay spaces out consecutive uploads.
                        NetworkConfigManager.api.uploadAudio(titleBody, artistBody, filePart)
                        delay(250)
                        return@withContext true
                    } catch (e: Exception) { return@withContext false }
                }
                if (success) successCount++
            }
            pbUploadProgress.progress = 100
            tvUploadStatus.text = "Готово! Успешно выгружено: $successCount из $totalCount"
            Toast.makeText(requireContext(), "Выгружено аудиозаписей: $successCount из $totalCount", Toast.LENGTH_SHORT).show()
            // The caller is notified before the sheet closes, even when zero uploads succeeded.
            onUploadCompleted?.invoke()
            dismiss()
        }
    }

    /**
     * Holds the fragment's own lists, so it always binds their current contents and depends on the
     * fragment to call notifyDataSetChanged.
     */
    private class DeviceAudioPickerAdapter(
        private val items: List<LocalAudioItem>,
        private val selectedList: List<LocalAudioItem>,
        private val onItemClicked: (LocalAudioItem) -> Unit
    ) : RecyclerView.Adapter<DeviceAudioPickerAdapter.DeviceAudioViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceAudioViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_audio_picker, parent, false)
            return DeviceAudioViewHolder(view)
        }

        override fun onBindViewHolder(holder: DeviceAudioViewHolder, position: Int) {
            val item = items[position]
            holder.tvDeviceTrackTitle.text = item.title

            // Size in binary megabytes with one decimal place, e.g. 5242880 bytes shows "5.0 МБ";
            // the decimal separator follows the default locale.
            val sizeStr = String.format("%.1f МБ", item.sizeBytes.toDouble() / (1024 * 1024))
            // Whole seconds become mm:ss, e.g. 245000 ms → 245 s → "04:05"; past 99 minutes the
            // minutes field widens to three digits.
            val durSec = item.durationMs / 1000
            val durStr = String.format("%02d:%02d", durSec / 60, durSec % 60)
            holder.tvDeviceTrackSubtitle.text = "${item.artist} • $durStr • $sizeStr"

            // The badge shows the row's 1-based place in selection order, which is also its upload
            // position.
            val selIndex = selectedList.indexOfFirst { it.id == item.id }
            if (selIndex != -1) {
                holder.tvSelectionBadge.text = (selIndex + 1).toString()
                holder.tvSelectionBadge.setBackgroundColor(Color.parseColor("#316AC5"))
                holder.tvSelectionBadge.setTextColor(Color.WHITE)
                holder.itemDeviceTrackRoot.setBackgroundColor(Color.parseColor("#EEF3FA"))
            } else {
                // Both branches set every property because holders are recycled and would
                // otherwise keep a previous row's selected look.
                holder.tvSelectionBadge.text = ""
                holder.tvSelectionBadge.setBackgroundResource(R.drawable.xp_inset_border)
                holder.tvSelectionBadge.setTextColor(Color.TRANSPARENT)
                holder.itemDeviceTrackRoot.setBackgroundColor(Color.WHITE)
            }

            holder.itemDeviceTrackRoot.setOnClickListener {
                // The position is read at tap time rather than captured at bind, since system
                // picks insert rows at index 0 and shift older rows down.
                val idx = holder.bindingAdapterPosition
                if (idx != RecyclerView.NO_POSITION && idx >= 0 && idx < items.size) {
                    onItemClicked(items[idx])
                }
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks each view up once per holder so binding does no findViewById calls.
         */
        class DeviceAudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val itemDeviceTrackRoot: View = view.findViewById(R.id.itemDeviceTrackRoot)
            val tvSelectionBadge: TextView = view.findViewById(R.id.tvSelectionBadge)
            val tvDeviceTrackTitle: TextView = view.findViewById(R.id.tvDeviceTrackTitle)
            val tvDeviceTrackSubtitle: TextView = view.findViewById(R.id.tvDeviceTrackSubtitle)
        }
    }
}
