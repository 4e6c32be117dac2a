/*
 * Shows a chat's messages in a RecyclerView, decrypting each one at bind time and rendering it as
 * an image, a voice clip or text. Which of the three it becomes depends on a JSON "type" field in
 * the decrypted payload. Images come from MediaCacheManager, either straight from its memory cache
 * or loaded in a coroutine on the given lifecycle scope. Voice playback goes through
 * VoicePlayerManager, whose currentlyPlayingFileId is shared by every row and decides each play
 * button's icon. The list changes only through addOrUpdateMessage and setMessages, and each one
 * sends its own notify call.
 */
package com.elnono.popitka2

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * myPrivateKey and hardwareKeyStore are used only as decryption inputs, and coroutineScope runs
 * the image loads for rows that miss the cache.
 */
class ChatAdapter(
    private var messages: MutableList<ChatMessageDto>,
    private val currentUserId: Int,
    private val myPrivateKey: String?,
    private val hardwareKeyStore: HardwareKeyStore?,
    private val coroutineScope: LifecycleCoroutineScope
) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    /**
     * Looks up every child view once per inflated row; the image, audio and text areas all share
     * one layout and are switched by visibility.
     */
    class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layoutContainer: LinearLayout = view.findViewById(R.id.layoutMessageContainer)
        val layoutBubble: LinearLayout = view.findViewById(R.id.layoutBubble)
        val flImageContainer: FrameLayout = view.findViewById(R.id.flImageContainer)
        val ivMessageImage: ImageView = view.findViewById(R.id.ivMessageImage)
        val pbImageLoading: ProgressBar = view.findViewById(R.id.pbImageLoading)
        val layoutAudioContainer: LinearLayout = view.findViewById(R.id.layoutAudioContainer)
        val btnPlayVoice: Button = view.findViewById(R.id.btnPlayVoice)
        val pbVoicePlayProgress: ProgressBar = view.findViewById(R.id.pbVoicePlayProgress)
        val tvVoiceDuration: TextView = view.findViewById(R.id.tvVoiceDuration)
        val tvMessageText: TextView = view.findViewById(R.id.tvMessageText)
        val tvMessageTime: TextView = view.findViewById(R.id.tvMessageTime)
        val tvMessageStatus: TextView = view.findViewById(R.id.tvMessageStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false)
        return ChatViewHolder(view)
    }

    /**
     * Rows are recycled, so every path below sets the visibility of all three content areas rather
     * than relying on the previous bind.
     */
    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val message = messages[position]
        val isMe = message.sender_id == currentUserId

        holder.layoutContainer.gravity = if (isMe) Gravity.END else Gravity.START
        holder.layoutBubble.setBackgroundColor(if (isMe) Color.parseColor("#D8E4F8") else Color.parseColor("#EFEFEF"))

        // Decryption runs again on every bind, including rebinds caused by scrolling; isMe tells
        // the engine whether this user sent the message.
        val decryptedText = DragonflyCryptoEngine.decryptMessageRealPFS(
            payloadStr = message.encrypted_text,
            myPrivateKeyB64 = myPrivateKey,
            isMine = isMe,
            hardwareKeyStore = hardwareKeyStore,
            prekeyUuid = message.prekey_uuid
        )

        // Разбираем JSON медиаконтента (картинки и аудио)
        var isMediaItem = false
        // Only text that starts with "{" and mentions "type" is parsed. JSON with any other type
        // value, such as "sticker", parses but sets no media flag, so it is shown as raw text.
        if (decryptedText.startsWith("{") && decryptedText.contains("\"type\"")) {
            try {
                val json = JSONObject(decryptedText)
                val type = json.optString("type")

                if (type == "image") {
                    isMediaItem = true
                    // getString throws if a field is missing, which sends control to the catch and
                    // the text path.
                    val fileId = json.getString("file_id")
                    val aesKey = json.getString("aes_key")
                    val aesIv = json.getString("aes_iv")

                    holder.flImageContainer.visibility = View.VISIBLE
                    holder.layoutAudioContainer.visibility = View.GONE
                    holder.tvMessageText.visibility = View.GONE
                    // Clears the bitmap left by the previous message so a recycled row shows no
                    // stale image while loading.
                    holder.ivMessageImage.setImageDrawable(null)

                    // 🧠 Проверяем кэш в MediaCacheManager (Дженерик LruCache), чтобы избежать перерисовки при скролле
                    val cachedBitmap = MediaCacheManager.memoryCache.get(fileId)
                    if (cachedBitmap != null) {
                        holder.pbImageLoading.visibility = View.GONE
                        holder.ivMessageImage.setImageBitmap(cachedBitmap)
                    } else {
                        holder.pbImageLoading.visibility = View.VISIBLE

                        // The coroutine is tied to the lifecycle scope. The bitmap is applied only
                        // if the holder is still bound to the same position when the load
                        // finishes.
                        coroutineScope.launch {
                            val bmp = MediaCacheManager.getDecryptedImage(fileId, aesKey, aesIv)
                            // 🛡️ Защита от "прыгающих картинок" при быстром скролле: проверяем bindingAdapterPosition
                            if (bmp != null && holder.bindingAdapterPosition == position) {
                                holder.ivMessageImage.setImageBitmap(bmp)
                                holder.pbImageLoading.visibility = View.GONE
                            }
                        }
                    }
                } else if (type == "audio") {
                    isMediaItem = true
                    val fileId = json.getString("file_id")
                    val aesKey = json.getString("aes_key")
                    val aesIv = json.getString("aes_iv")
                    val duration = json.optInt("duration", 0)

                    holder.flImageContainer.visibility = View.GONE
                    holder.layoutAudioContainer.visibility = View.VISIBLE
                    holder.tvMessageText.visibility = View.GONE

                    // Выставляем длительность в текст
                    holder.tvVoiceDuration.text = String.format("%02d:%02d", duration / 60, duration % 60)

                    // Проверяем, играет ли сейчас этот файл, чтобы обновить иконку кнопки
                    val isPlayingThis = VoicePlayerManager.currentlyPlayingFileId == fileId
                    // Because the icon comes from the shared player state, a row rebound while its
                    // clip is playing shows pause.
                    holder.btnPlayVoice.text = if (isPlayingThis) "⏸" else "▶"
                    holder.pbVoicePlayProgress.progress = 0

                    // The listener is replaced on every bind, so it always captures this message's
                    // fileId, key and IV.
                    holder.btnPlayVoice.setOnClickListener {
                        // Tapping the clip that is playing stops it and resets the row; tapping
                        // any other clip starts it.
                        if (VoicePlayerManager.currentlyPlayingFileId == fileId) {
                            VoicePlayerManager.stopVoice()
                            holder.btnPlayVoice.text = "▶"
                            holder.pbVoicePlayProgress.progress = 0
                        } else {
                            holder.btnPlayVoice.text = "⏸"
                            VoicePlayerManager.playVoice(
                                context = holder.itemView.context,
                                fileId = fileId,
                                keyB64 = aesKey,
                                ivB64 = aesIv,
                                // Progress and the end reach this row only while it still shows
                                // this message; a recycled row belongs to another one.
                                onProgress = { currentMs, totalMs ->
                                    if (totalMs > 0 && holder.bindingAdapterPosition == position) {
                                        // Integer percentage, for example 1500 of 6000 ms gives
                                        // 25. The totalMs > 0 check rules out division by zero.
                                        val progressPercent = (currentMs * 100) / totalMs
                                        holder.pbVoicePlayProgress.progress = progressPercent
                                        // Shows elapsed time while playing, for example 65000 ms
                                        // becomes "01:05".
                                        holder.tvVoiceDuration.text = String.format("%02d:%02d", (currentMs / 1000) / 60, (currentMs / 1000) % 60)
                                    }
                                },
                                onComplete = {
                                    if (holder.bindingAdapterPosition == position) {
                                        holder.btnPlayVoice.text = "▶"
                                        holder.pbVoicePlayProgress.progress = 0
                                        // Restores the full clip length that was shown before
                                        // playback started.
                                        holder.tvVoiceDuration.text = String.format("%02d:%02d", duration / 60, duration % 60)
                                    }
                                }
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Нечитаемый JSON и медиа без нужных полей показываем как текст
                isMediaItem = false
            }
        }

        // This covers plain text, JSON with another type, and JSON that failed to parse.
        if (!isMediaItem) {
            holder.flImageContainer.visibility = View.GONE
            holder.layoutAudioContainer.visibility = View.GONE
            holder.tvMessageText.visibility = View.VISIBLE

            KolobokManager.bindTextWithKoloboks(holder.tvMessageText, decryptedText)
        }

        // Отрисовываем время через хелпер
        val rawDate = message.date ?: message.created_at
        holder.tvMessageTime.text = DateTimeUtils.formatChatMessageTime(rawDate)
        // Two check marks mean read, one means not read.
        holder.tvMessageStatus.text = if (message.is_read) "✔✔" else "✔"
    }

    override fun getItemCount(): Int = messages.size

    /**
     * Looks the message up by id. A known id replaces that entry and redraws its row; a new id is
     * appended, for example at index 3 in a list of three.
     */
    fun addOrUpdateMessage(message: ChatMessageDto) {
        val index = messages.indexOfFirst { it.id == message.id }
        if (index != -1) {
            messages[index] = message
            notifyItemChanged(index)
        } else {
            messages.add(message)
            notifyItemInserted(messages.size - 1)
        }
    }

    /**
     * Copies the input, so later add and update calls don't write into the caller's list; the
     * whole list is then redrawn.
     */
    fun setMessages(newMessages: List<ChatMessageDto>) {
        messages = newMessages.toMutableList()
        notifyDataSetChanged()
    }
}
