package com.elnono.popitka2

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The hub the signed-in user lands on: the feed (with the post composer), and the other sections
 * reached from the row of section buttons.
 */
class DialogsActivity : AppCompatActivity() {

    var currentUserId = -1
    var currentFeedType = "all"
    private var feedOffset = 0
    private var feedHasMore = true
    private var feedGeneration = 0
    private var feedLoading = false
    private val feedPosts = mutableListOf<PostDto>()
    lateinit var postsAdapter: PostsAdapter
    private lateinit var rvFeed: RecyclerView

    lateinit var etFeedPostText: EditText
    lateinit var etFeedPollQuestion: EditText
    lateinit var btnFeedPublish: Button
    lateinit var layoutFeedPollContainer: View
    private lateinit var layoutFeedPollOptionsList: LinearLayout
    private lateinit var tvFeedAttachStatus: TextView
    var attachedFeedPollQuestion: String? = null
    val attachedFeedPollOptions = mutableListOf<String>()
    val selectedFeedPhotoUris = mutableListOf<Uri>()
    val selectedFeedAudioIds = mutableListOf<Int>()

    private val pickFeedPhotos = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedFeedPhotoUris.addAll(uris)
        updateFeedAttachStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialogs)
        val prefs = getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE)
        if (NetworkConfigManager.authToken == null) NetworkConfigManager.authToken = prefs.getString("access_token", null)
        currentUserId = prefs.getInt("user_id", -1)
        NetworkConfigManager.currentUserId = currentUserId
        findViewById<TextView>(R.id.tvHeaderTitle).text = "Стрекоза — ${prefs.getString("username", "")}"

        etFeedPostText = findViewById(R.id.etFeedPostText)
        etFeedPollQuestion = findViewById(R.id.etFeedPollQuestion)
        btnFeedPublish = findViewById(R.id.btnFeedPublish)
        layoutFeedPollContainer = findViewById(R.id.layoutFeedPollContainer)
        layoutFeedPollOptionsList = findViewById(R.id.layoutFeedPollOptionsList)
        tvFeedAttachStatus = findViewById(R.id.tvFeedAttachStatus)

        postsAdapter = PostsAdapter(feedPosts, currentUserId, lifecycleScope)
        rvFeed = findViewById(R.id.rvFeed)
        rvFeed.layoutManager = LinearLayoutManager(this)
        rvFeed.adapter = postsAdapter
        rvFeed.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!recyclerView.canScrollVertically(1)) loadFeed(currentFeedType, false, false)
            }
        })
        findViewById<Button>(R.id.btnFeedTabAll).setOnClickListener { loadFeed("all", true, true) }
        findViewById<Button>(R.id.btnFeedTabFriends).setOnClickListener { loadFeed("friends", true, true) }
        findViewById<Button>(R.id.btnFeedTabCommunities).setOnClickListener { loadFeed("communities", true, true) }

        findViewById<Button>(R.id.btnFeedAttachPhoto).setOnClickListener { pickFeedPhotos.launch("image/*") }
        findViewById<Button>(R.id.btnFeedAttachAudio).setOnClickListener {
            AudioPickerHelper.show(this, lifecycleScope, selectedFeedAudioIds) { updateFeedAttachStatus() }
        }
        findViewById<Button>(R.id.btnFeedTogglePoll).setOnClickListener {
            layoutFeedPollContainer.visibility = if (layoutFeedPollContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<Button>(R.id.btnAddFeedPollOption).setOnClickListener { addFeedPollOptionInput() }
        btnFeedPublish.setOnClickListener { publishFromComposer() }
        initFeedPollOptions()
        updateFeedAttachStatus()
        loadFeed(currentFeedType, true, true)
    }

    /** reset starts the type over from its first page; otherwise the next page is appended. */
    fun loadFeed(type: String, reset: Boolean, scrollToTop: Boolean) {
        if (reset) {
            feedGeneration++
            feedOffset = 0
            feedHasMore = true
        } else if (feedLoading || !feedHasMore) {
            return
        }
        currentFeedType = type
        feedLoading = true
        val generation = feedGeneration
        val offset = feedOffset
        lifecycleScope.launch {
            try {
                val page = withContext(Dispatchers.IO) { com.elnono.popitka2.loadFeed(type, offset) }
                if (generation != feedGeneration) return@launch
                if (reset) {
                    feedPosts.clear()
                    postsAdapter.expandedPostIds.clear()
                }
                feedPosts.addAll(page.feed)
                feedOffset = offset + page.feed.size
                feedHasMore = page.feed.size >= 20
                postsAdapter.notifyDataSetChanged()
                if (scrollToTop) rvFeed.scrollToPosition(0)
            } catch (e: Exception) {
                Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка загрузки ленты", Toast.LENGTH_SHORT).show()
            } finally {
                if (generation == feedGeneration) feedLoading = false
            }
        }
    }

    private fun addFeedPollOptionInput() {
        val row = LayoutInflater.from(this).inflate(R.layout.item_poll_option_input, layoutFeedPollOptionsList, false)
        row.findViewById<Button>(R.id.btnDeleteOption).setOnClickListener {
            if (layoutFeedPollOptionsList.childCount > 2) layoutFeedPollOptionsList.removeView(row)
        }
        layoutFeedPollOptionsList.addView(row)
    }

    fun initFeedPollOptions() {
        layoutFeedPollOptionsList.removeAllViews()
        repeat(2) { addFeedPollOptionInput() }
    }

    fun updateFeedAttachStatus() {
        tvFeedAttachStatus.text = listOfNotNull(
            selectedFeedPhotoUris.size.takeIf { it > 0 }?.let { "📷 $it" },
            selectedFeedAudioIds.size.takeIf { it > 0 }?.let { "🎵 $it" },
        ).joinToString("  ")
    }

    private fun publishFromComposer() {
        val text = etFeedPostText.text.toString().trim()
        attachedFeedPollOptions.clear()
        attachedFeedPollQuestion = null
        if (layoutFeedPollContainer.visibility == View.VISIBLE) {
            attachedFeedPollQuestion = etFeedPollQuestion.text.toString().trim()
            for (i in 0 until layoutFeedPollOptionsList.childCount) {
                val option = layoutFeedPollOptionsList.getChildAt(i).findViewById<EditText>(R.id.etOptionText).text.toString().trim()
                if (option.isNotEmpty()) attachedFeedPollOptions.add(option)
            }
        }
        btnFeedPublish.isEnabled = false
        btnFeedPublish.text = "Публикация..."
        lifecycleScope.launch {
            publishFeedPost(text, this@DialogsActivity, attachedFeedPollQuestion ?: "", attachedFeedPollOptions.toList())
        }
    }
}
