package com.elnono.popitka2

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.elnono.popitka2.stub.StubServer
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the main looper (and its clock) until [cond] holds, while IO work goes on in the background. */
fun waitFor(what: String = "condition", timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Each turn moves the looper's clock 100 ms and runs what is due; the sleep gives
        // background threads time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (cond()) return
        Thread.sleep(10)
    }
    // Throws, so the test fails here.
    fail("timed out waiting for $what")
}

/** Lets the main looper run a frame (layout after a list changed). */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
/**
 * performClick returns false when the view has no listener, and check then throws.
 */
fun Activity.click(id: Int) = check(findViewById<View>(id).performClick()) { "no click listener on $id" }

/** Starts the services the app asked for, as Android would: a running one gets the command. */
fun runStartedServices(vararg running: android.app.Service) {
    val app = RuntimeEnvironment.getApplication()
    while (true) {
        // Each call takes one start request off the queue; the loop ends when none are left.
        val intent = shadowOf(app).nextStartedService ?: return
        val cls = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
        // A service passed in gets the command; any other is created and started fresh.
        running.firstOrNull { cls.isInstance(it) }?.onStartCommand(intent, 0, 1)
            ?: Robolectric.buildService(cls, intent).create().startCommand(0, 1)
    }
}

/** The player service, created as Android would and handed to the screens that bind it. */
fun boundPlayerService(): AudioPlayerService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(AudioPlayerService::class.java).create().get()
    // Later binds to AudioPlayerService get this service's own binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        android.content.ComponentName(app, AudioPlayerService::class.java), service.onBind(null))
    return service
}

/** The activity of class [T] that [from] started last, created as Android would. */
inline fun <reified T : Activity> startedActivity(from: Activity): T {
    val intent = shadowOf(from).nextStartedActivity
    // Also fails when nothing was started, since the intent is then null.
    check(intent?.component?.className == T::class.java.name) { "expected ${T::class.java.simpleName}, got $intent" }
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** The stub server, started once and emptied for each test, and a signed-out app. */
fun freshServer() {
    StubServer.start()
    StubServer.reset()
    // The session is cleared so no test starts signed in.
    NetworkConfigManager.authToken = null
    NetworkConfigManager.currentUserId = -1
}

/** Launches the app as the launcher does and waits for the captcha. */
fun launchApp(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Runs the services MainActivity asked for, such as the proxy, before the captcha is awaited.
    runStartedServices()
    waitFor("captcha") { activity.currentCaptchaId.isNotEmpty() }
    return activity
}

/** Answers the captcha and asks for the e-mail code; returns the code from the stub's mailbox. */
fun MainActivity.requestCode(email: String, register: Boolean): String? {
    type(R.id.etEmail, email)
    type(R.id.etCaptchaAnswer, StubServer.state.captchas[currentCaptchaId]!!)
    val before = currentCaptchaId
    click(R.id.btnRequestCode)
    // A new captcha id shows the server has answered.
    waitFor("a new captcha") { currentCaptchaId != before }
    // Codes are kept under the lowercased e-mail and "register" or "login"; null when none was
    // sent.
    return StubServer.state.mailbox[email.lowercase() to if (register) "register" else "login"]
}

/** Registers through the sign-in screen; the session is then kept as sign-in keeps it. */
fun signUp(name: String, password: String = "pass-$name", email: String = "$name@mail.test"): MainActivity {
    val activity = launchApp()
    activity.click(R.id.btnTabRegister)
    activity.type(R.id.etUsername, name)
    activity.type(R.id.etPassword, password)
    val code = activity.requestCode(email, register = true)!!
    activity.type(R.id.etOtp, code)
    // Cleared so the wait below is met only by the token this sign-up gets.
    NetworkConfigManager.authToken = null
    activity.click(R.id.btnLogin)
    waitFor("sign-up of $name") { NetworkConfigManager.authToken != null }
    return activity
}

/** After sign-in: the hub that MainActivity opened, created as Android would. */
fun MainActivity.openedHub(): DialogsActivity {
    val intent = shadowOf(this).nextStartedActivity
    // nextStartedActivity takes the intent off the queue, so this works once per start.
    check(intent.component?.className == DialogsActivity::class.java.name) { "hub not opened: $intent" }
    return Robolectric.buildActivity(DialogsActivity::class.java, intent).setup().get()
}

/** A post put straight into the stub's state (a test's own call). */
fun seedPost(userId: Int, text: String, photos: List<String> = emptyList(), audioIds: List<Int> = emptyList(),
             poll: com.elnono.popitka2.stub.StubPoll? = null, communityId: Int? = null,
             createdAt: String = com.elnono.popitka2.stub.now()): com.elnono.popitka2.stub.StubPost {
    val state = StubServer.state
    val post = com.elnono.popitka2.stub.StubPost(state.nextId(), userId, communityId, text, photos, audioIds, poll, null, createdAt)
    state.posts[post.id] = post
    return post
}

/** The holder of row [i] of a list of posts, scrolled into view. */
fun RecyclerView.postRow(i: Int): PostsAdapter.PostViewHolder {
    scrollToPosition(i)
    // The holder exists only once the scrolled row is laid out.
    waitFor("row $i") { findViewHolderForAdapterPosition(i) != null }
    return findViewHolderForAdapterPosition(i) as PostsAdapter.PostViewHolder
}

/** The first TextView under this view whose text starts with [prefix]. */
fun View.textView(prefix: String): TextView? {
    // Depth-first in child order; the match is on a case-sensitive prefix.
    if (this is TextView && text.toString().startsWith(prefix)) return this
    if (this is android.view.ViewGroup) for (i in 0 until childCount) getChildAt(i).textView(prefix)?.let { return it }
    return null
}

/** Another user, put straight into the stub's state (a test's own call). */
fun stubUser(name: String): com.elnono.popitka2.stub.StubUser {
    val state = StubServer.state
    val id = state.nextId()
    return com.elnono.popitka2.stub.StubUser(id, "u$id", name, "$name@mail.test", "pw", "", "", "", "", "")
        .also { state.users[id] = it }
}

/** The text of every row a list shows now. */
fun RecyclerView.rowTexts(): List<String> {
    // measure(0, 0) leaves the size unbounded; the 1000x5000 layout lets rows come out without a
    // window.
    measure(0, 0); layout(0, 0, 1000, 5000)
    return (0 until childCount).map { i -> texts(getChildAt(i)).joinToString(" ") }
}

/**
 * Views that are not VISIBLE, and everything under them, give no text.
 */
private fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList() else when (v) {
    is TextView -> listOf(v.text.toString())
    is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Another listener's radio socket to the stub (a test's own client); what it hears goes to [heard]. */
fun radioSocket(cid: Int, userId: Int, heard: MutableList<String> = mutableListOf()): okhttp3.WebSocket =
    okhttp3.OkHttpClient().newWebSocket(okhttp3.Request.Builder()
        .url("${StubServer.start()}ws/radio/$cid?token=${StubServer.token(userId)}").build(),
        object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) { webSocket.send("""{"type":"hello"}""") }
            // Called on OkHttp's thread, not the test thread.
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) { heard.add(text) }
        })

/** Signs in through the sign-in screen with the e-mail code from the stub's mailbox. */
fun signIn(name: String, password: String = "pass-$name"): MainActivity {
    val activity = launchApp()
    activity.type(R.id.etPassword, password)
    activity.type(R.id.etOtp, activity.requestCode("$name@mail.test", register = false)!!)
    NetworkConfigManager.authToken = null
    activity.click(R.id.btnLogin)
    waitFor("sign-in of $name") { NetworkConfigManager.authToken != null }
    return activity
}
