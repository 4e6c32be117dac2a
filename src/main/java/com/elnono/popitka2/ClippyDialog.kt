/*
 * Runs a modal chat dialog in which the user's prompts go to api.askClippy and the replies appear
 * in a RecyclerView list of bubbles. onCreate styles the window, wires the views and adds a
 * greeting. submitUserPrompt shows the user text and a thinking placeholder, then starts a
 * coroutine on dialogScope that calls the API on the IO dispatcher and comes back to Main to
 * update the adapter. conversationHistory is kept apart from the shown messages and is the only
 * context the backend gets. isRequestInProgress and the send button stay locked from submit until
 * the coroutine's finally block.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.HttpException

class ClippyDialog(
    context: Context,
    private val api: DragonflyApi
) : Dialog(context) {

    private lateinit var rvChat: RecyclerView
    private lateinit var etInput: EditText
    private lateinit var btnSend: Button
    private lateinit var ivSprite: ImageView
    private lateinit var btnReset: TextView
    private lateinit var btnClose: TextView
    private lateinit var adapter: ClippyChatAdapter

    /**
     * Cancelled when the dialog stops, so a request in flight ends with it; each show makes a new
     * dialog.
     */
    private val dialogScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Passed to the adapter at creation; resetConversation clears it and also calls
     * adapter.clearMessages.
     */
    private val chatMessages = mutableListOf<ClippyUiMessage>()
    
    // Список истории для бэкенда
    private val conversationHistory = mutableListOf<ClippyHistoryItemDto>()
    /**
     * Set in submitUserPrompt and cleared only in the coroutine's finally, so at most one request
     * runs at a time.
     */
    private val isRequestInProgress = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_xp_clippy)

        window?.let { win ->
            win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            win.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            win.setGravity(Gravity.CENTER)
        }

        initViews()
        initDefaultGreeting()
    }

    override fun onStop() {
        super.onStop()
        dialogScope.cancel()
    }

    private fun initViews() {
        rvChat = findViewById(R.id.rvClippyChat)
        etInput = findViewById(R.id.etClippyInput)
        btnSend = findViewById(R.id.btnClippySend)
        ivSprite = findViewById(R.id.ivClippySprite)
        btnReset = findViewById(R.id.btnClippyReset)
        btnClose = findViewById(R.id.btnClippyClose)

        adapter = ClippyChatAdapter(chatMessages)
        // stackFromEnd anchors items to the bottom, so a short chat sits above the input instead
        // of at the top.
        rvChat.layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
        rvChat.adapter = adapter

        btnSend.setOnClickListener { submitUserPrompt() }
        
        // Only the IME Send action is consumed; returning false for other actions leaves their
        // default handling.
        etInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitUserPrompt()
                true
            } else false
        }

        btnReset.setOnClickListener { resetConversation() }
        btnClose.setOnClickListener { dismiss() }
        
        // Анимация при клике на спрайте
        ivSprite.setOnClickListener { bounceSprite() }
    }

    private fun initDefaultGreeting() {
        // The greeting is added only when no messages exist yet.
        if (chatMessages.isEmpty()) {
            adapter.addMessage(
                ClippyUiMessage(
                    sender = ClippyUiMessage.SenderType.CLIPPY,
                    text = "Кажется, вы пытаетесь написать пост или сломать систему... Чем могу навредить?"
                )
            )
            scrollToBottom()
            bounceSprite()
        }
    }

    private fun bounceSprite() {
        try {
            val bounce = AnimationUtils.loadAnimation(context, R.anim.clippy_bounce)
            ivSprite.startAnimation(bounce)
        } catch (e: Exception) {
            // Ошибки анимации игнорируются
        }
    }

    private fun scrollToBottom() {
        if (adapter.itemCount > 0) {
            // The scroll is posted so it runs after the current UI work, including the adapter
            // change just made, and targets the real last index.
            rvChat.post { rvChat.smoothScrollToPosition(adapter.itemCount - 1) }
        }
    }

    private fun resetConversation() {
        // Reset is ignored while a reply is pending, so that reply cannot be appended to a freshly
        // cleared chat and history.
        if (isRequestInProgress.get()) return
        chatMessages.clear()
        conversationHistory.clear()
        adapter.clearMessages()
        etInput.setText("")
        adapter.addMessage(
            ClippyUiMessage(
                sender = ClippyUiMessage.SenderType.CLIPPY,
                text = "Память очищена! О чём ещё хотите поспорить с ассистентом?"
            )
        )
        scrollToBottom()
        bounceSprite()
    }

    private fun submitUserPrompt() {
        val inputText = etInput.text.toString().trim()
        // Blank input or a busy state returns before the field is cleared, so the typed text stays
        // in place.
        if (inputText.isEmpty()) return
        if (isRequestInProgress.get()) return

        etInput.setText("")
        isRequestInProgress.set(true)
        btnSend.isEnabled = false

        adapter.addMessage(ClippyUiMessage(sender = ClippyUiMessage.SenderType.USER, text = inputText))
        adapter.addMessage(
            ClippyUiMessage(
                sender = ClippyUiMessage.SenderType.CLIPPY,
                text = "",
                isThinking = true
            )
        )
        scrollToBottom()
        bounceSprite()

        dialogScope.launch {
            try {
                // Берем последние 6 сообщений истории
                val payload = if (conversationHistory.isNotEmpty()) {
                    conversationHistory.takeLast(6)
                } else {
                    null
                }

                val reqBody = ClippyAskRequest(
                    prompt = inputText,
                    history = payload,
                    websiteUrl = ""
                )

                // Only the network call runs on IO; the coroutine resumes on Main, so the adapter
                // and views below are touched on the UI thread.
                val res = withContext(Dispatchers.IO) {
                    api.askClippy(reqBody)
                }

                // Every outcome path removes the placeholder before adding its own bubble, so the
                // thinking entry never stays behind.
                adapter.removeThinking()

                // A blank reply is replaced by a fixed message, and that replacement is also what
                // gets stored as the assistant turn.
                val replyText = if (res.reply.isNotBlank()) {
                    res.reply
                } else {
                    "Кажется, сервер решил отдохнуть в 2007-м."
                }

                // Сохраняем пару сообщений в контекст для следующего шага
                conversationHistory.add(ClippyHistoryItemDto("user", inputText))
                conversationHistory.add(ClippyHistoryItemDto("assistant", replyText))
                // Храним не больше 10 последних сообщений
                while (conversationHistory.size > 10) {
                    // Items are added in pairs, so 10 + 2 = 12 drops indices 0 twice, which
                    // removes the oldest user/assistant pair.
                    conversationHistory.removeAt(0)
                }

                adapter.addMessage(
                    ClippyUiMessage(
                        sender = ClippyUiMessage.SenderType.CLIPPY,
                        text = replyText
                    )
                )
                bounceSprite()

            } catch (httpErr: HttpException) {
                adapter.removeThinking()

                // Empty when the exception has no response or no error body.
                val errorDetail = httpErr.response()?.errorBody()?.string() ?: ""
                val errorMsg = when (httpErr.code()) {
                    429 -> {
                        // Если в теле ответа есть поле detail, показываем его как есть
                        if (errorDetail.contains("detail")) {
                            // Any body that contains the substring "detail" is shown verbatim, raw
                            // JSON included.
                            errorDetail
                        } else {
                            "Скрепка перегрелась! Подождите несколько секунд перед следующим вопросом."
                        }
                    }
                    403 -> "Ошибка 403: ваш профиль помечен модерацией."
                    else -> "Ошибка сервера: [HTTP ${httpErr.code()}]"
                }

                adapter.addMessage(
                    ClippyUiMessage(
                        sender = ClippyUiMessage.SenderType.CLIPPY,
                        text = "⚠️ $errorMsg"
                    )
                )

            } catch (generalErr: Exception) {
                adapter.removeThinking()
                adapter.addMessage(
                    ClippyUiMessage(
                        sender = ClippyUiMessage.SenderType.CLIPPY,
                        text = "🔒 [Сбой связи]: Модем на 56k сбросил трубку. Проверьте соединение."
                    )
                )
            } finally {
                // Runs after success, HTTP errors and other exceptions alike, so the send button
                // is always re-enabled and the list scrolled.
                isRequestInProgress.set(false)
                btnSend.isEnabled = true
                scrollToBottom()
            }
        }
    }

    companion object {
        fun show(context: Context, api: DragonflyApi) {
            // The lists are instance fields, so each call starts with an empty chat and history.
            ClippyDialog(context, api).show()
        }
    }
}
