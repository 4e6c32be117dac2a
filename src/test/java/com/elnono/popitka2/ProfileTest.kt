/*
 * Exercises profile pages, friend requests between two users, and account settings (privacy,
 * username, password, avatar) against the stub, plus the radio explorer opened from the profile
 * drawer. setUp signs up boris first and keeps his token, then signs up anna, and reads both ids
 * from stub state; each test then signs in as the user it acts as. Another user's profile is
 * reached by tapping the author name on the first feed post, and one's own settings through the
 * drawer's profile button followed by the settings button, which returns the settings dialog.
 * Outcomes are checked on widget texts and toasts, in stub state, and in one case through a raw
 * HTTP call made as boris.
 */
package com.elnono.popitka2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elnono.popitka2.stub.StubBroadcast
import com.elnono.popitka2.stub.StubCommunity
import com.elnono.popitka2.stub.StubServer
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Profiles, friend actions and the account settings, against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class ProfileTest {
    private val state get() = StubServer.state
    private var anna = 0
    private var boris = 0
    /**
     * Read right after boris's sign-up and before anna's; the privacy test uses it to call the
     * server as boris.
     */
    private lateinit var borisToken: String

    @Before
    fun setUp() {
        freshServer()
        signUp("boris")
        borisToken = NetworkConfigManager.authToken!!
        signUp("anna")
        // Both ids are looked up by name in stub state after both sign-ups.
        anna = state.userByName("anna")!!.id
        boris = state.userByName("boris")!!.id
    }

    /** Opens the profile of the author of the feed's first post, as a user taps the name. */
    private fun authorProfile(hub: DialogsActivity): ProfileActivity {
        val rv = hub.findViewById<RecyclerView>(R.id.rvFeed)
        // The feed must have rows before row 0 can be used.
        waitFor("feed") { rv.adapter!!.itemCount > 0 }
        rv.postRow(0).tvAuthorName.performClick()
        // A targetUserId above 0 is taken to mean the profile has resolved which user it shows.
        return startedActivity<ProfileActivity>(hub).also { p -> waitFor("profile") { p.targetUserId > 0 } }
    }

    private fun myProfileSettings(hub: DialogsActivity): Pair<ProfileActivity, android.app.Dialog> {
        hub.click(R.id.btnDrawerProfile)
        val profile = startedActivity<ProfileActivity>(hub)
        // The settings button is visible only on one's own profile, which is what this waits for.
        waitFor("own profile") { profile.findViewById<View>(R.id.btnProfileSettings).visibility == View.VISIBLE }
        profile.click(R.id.btnProfileSettings)
        // The latest dialog is the settings dialog that was just opened.
        return profile to ShadowDialog.getLatestDialog()
    }

    @Test
    fun authorsProfileShowsHeaderAndPagesTheWall() {
        // 25 posts: one full page of 20 plus 5 more.
        repeat(25) { seedPost(boris, "пост $it") }
        state.statuses[boris] = "в пути"
        val profile = authorProfile(signIn("anna").openedHub())
        assertEquals("boris", profile.tvProfileUsername!!.text.toString())
        assertEquals("в пути", profile.findViewById<TextView>(R.id.tvProfileStatus).text.toString())
        // The title bar is built as a path ending in the username.
        assertEquals("C:\\Dragonfly\\Users\\boris", profile.tvProfileTitleBar!!.text.toString())
        val wall = profile.findViewById<RecyclerView>(R.id.rvProfileWall)
        waitFor("first page") { wall.adapter?.itemCount == 20 }
        wall.scrollToPosition(19)
        // After the second page the offset counts every loaded post: 20 + 5 = 25.
        waitFor("second page") { wall.adapter?.itemCount == 25 && profile.currentWallOffset == 25 }
    }

    @Test
    fun friendRequestAcceptedAndRemovedAcrossTwoUsers() {
        seedPost(boris, "я boris")
        val annaView = authorProfile(signIn("anna").openedHub())
        assertEquals("➕ Добавить в друзья", annaView.findViewById<Button>(R.id.btnActionFriend).text.toString())
        annaView.click(R.id.btnActionFriend)
        // Once the request is sent, the button offers to cancel it.
        waitFor("request") { annaView.findViewById<Button>(R.id.btnActionFriend).text.toString() == "✕ Отменить заявку" }
        annaView.click(R.id.btnActionMessage)
        // The message button starts ChatActivity, checked by the component of the next started
        // activity.
        assertEquals(ChatActivity::class.java.name, shadowOf(annaView).nextStartedActivity.component!!.className)

        // Clearing the posts makes anna's post the first in boris's feed, so authorProfile opens
        // her profile.
        state.posts.clear()
        seedPost(anna, "я anna")
        val borisView = authorProfile(signIn("boris").openedHub())
        // For the receiver, the pending request shows as an accept button.
        assertEquals("✔ Принять заявку", borisView.findViewById<Button>(R.id.btnActionFriend).text.toString())
        borisView.click(R.id.btnActionFriend)
        waitFor("friends") { state.areFriends(anna, boris) && borisView.findViewById<Button>(R.id.btnActionFriend).text.toString() == "✕ Удалить из друзей" }
        // The same button then removes the friendship, and the label returns to "add friend".
        borisView.click(R.id.btnActionFriend)
        waitFor("removed") { !state.areFriends(anna, boris) && borisView.findViewById<Button>(R.id.btnActionFriend).text.toString() == "➕ Добавить в друзья" }
    }

    @Test
    fun privacyIsSavedAndAppliedToOthers() {
        val (_, dialog) = myProfileSettings(signIn("anna").openedHub())
        dialog.findViewById<Button>(R.id.btnTabPrivacy).performClick()
        // Any toast at all is taken to mean the privacy tab has loaded.
        waitFor("privacy loaded") { latestToast() != null }
        // Selecting index 2 on the friends spinner is stored as "nobody", the middle field of the
        // triple.
        dialog.findViewById<Spinner>(R.id.spPrivacyFriends).setSelection(2)
        dialog.findViewById<Button>(R.id.btnSaveSettingsPrivacy).performClick()
        waitFor("saved") { latestToast() == "Приватность сохранена" }
        assertEquals(Triple("all", "nobody", "all"), state.privacy[anna])

        // A direct call with boris's bearer token goes around the app and checks that the server
        // applies anna's setting when another user asks.
        val asBoris = OkHttpClient().newCall(Request.Builder().url(StubServer.start() + "api/get_profile?username=anna")
            .header("Authorization", "Bearer $borisToken").build()).execute().use { JSONObject(it.body!!.string()) }
        // Friends are hidden ("nobody") while music stays open ("all").
        assertFalse(asBoris.getBoolean("friends_access"))
        assertTrue(asBoris.getBoolean("music_access"))
    }

    @Test
    fun usernameIsChanged() {
        // vera is taken before the rename, so the first attempt must be refused.
        stubUser("vera")
        val (profile, dialog) = myProfileSettings(signIn("anna").openedHub())
        dialog.findViewById<EditText>(R.id.etSettingsUsername).setText("vera")
        dialog.findViewById<Button>(R.id.btnSaveSettingsUsername).performClick()
        waitFor("refused") { latestToast()?.contains("Логин уже занят") == true }
        dialog.findViewById<EditText>(R.id.etSettingsUsername).setText("anya")
        dialog.findViewById<Button>(R.id.btnSaveSettingsUsername).performClick()
        waitFor("renamed") { profile.tvProfileUsername!!.text.toString() == "anya" }
        assertEquals("anya", state.users[anna]!!.username)
        // The new name is also written to the app's preferences file.
        assertEquals("anya", profile.getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE).getString("username", null))
    }

    @Test
    fun passwordChangeRewrapsBothKeys() {
        val hub = signIn("anna").openedHub()
        val prefs = hub.getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE)
        // The stored key values are captured before the change so they can be compared after
        // signing in with the new password.
        val keys = prefs.getString("private_key", null) to prefs.getString("signing_key", null)
        val (_, dialog) = myProfileSettings(hub)
        dialog.findViewById<Button>(R.id.btnTabSecurity).performClick()
        dialog.findViewById<EditText>(R.id.etSettingsOldPass).setText("pass-anna")
        dialog.findViewById<EditText>(R.id.etSettingsNewPass).setText("new-secret")
        dialog.findViewById<EditText>(R.id.etSettingsConfirmPass).setText("other")
        dialog.findViewById<Button>(R.id.btnSaveSettingsPassword).performClick()
        // Asserted without waiting: the mismatch is reported as soon as the button is clicked.
        assertEquals("Новые пароли не совпадают", latestToast())
        dialog.findViewById<EditText>(R.id.etSettingsConfirmPass).setText("new-secret")
        dialog.findViewById<Button>(R.id.btnSaveSettingsPassword).performClick()
        waitFor("changed") { latestToast() == "Пароль и ключи обновлены" }

        val old = launchApp()
        old.type(R.id.etPassword, "pass-anna")
        // The one-time code is requested for a login, not for registration.
        old.type(R.id.etOtp, old.requestCode("anna@mail.test", register = false)!!)
        // Cleared so that any token present afterwards could only come from this login attempt.
        NetworkConfigManager.authToken = null
        old.click(R.id.btnLogin)
        waitFor("old password refused") { latestToast()?.contains("Неверный e-mail или пароль") == true }
        // A refused login leaves no token set.
        assertNull(NetworkConfigManager.authToken)

        signIn("anna", "new-secret")
        // After signing in with the new password, both stored key values equal the ones read
        // before the change.
        assertEquals(keys, prefs.getString("private_key", null) to prefs.getString("signing_key", null))
    }

    @Test
    fun avatarIsUploaded() {
        val (profile, dialog) = myProfileSettings(signIn("anna").openedHub())
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "me.png").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        dialog.findViewById<Button>(R.id.btnPickAvatarFile).performClick()
        // The pick request started by the button is answered with the picture's URI.
        val request = shadowOf(profile).nextStartedActivityForResult
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        dialog.findViewById<Button>(R.id.btnUploadAvatarFile).performClick()
        waitFor("uploaded") { latestToast() == "Аватар обновлен" }
        // The stub maps anna to an avatar file whose bytes match the picked picture.
        assertTrue(state.files[state.avatars[anna]]!!.contentEquals(byteArrayOf(9, 8, 7)))
    }

    @Test
    fun radioExplorerFromTheProfileDrawer() {
        // The station belongs to boris, and no membership is set here for anna, yet the explorer
        // still lists it.
        val club = StubCommunity(state.nextId(), "Волна", "wave", boris, false)
        state.communities[club.id] = club
        state.broadcasts[club.id] = StubBroadcast(club.id, "Ночной эфир")
        val hub = signIn("anna").openedHub()
        hub.click(R.id.btnDrawerProfile)
        val profile = startedActivity<ProfileActivity>(hub)
        // The drawer badge shows "on air" as soon as the profile opens, before the explorer is
        // touched.
        waitFor("drawer badge at open") { profile.findViewById<TextView>(R.id.tvDrawerRadioLiveBadgeProfile).text.toString() == "● В ЭФИРЕ" }
        profile.click(R.id.layoutDrawerRadioWidgetProfile)
        val dialog = ShadowDialog.getLatestDialog()
        val rv = dialog.findViewById<RecyclerView>(R.id.rvRadioStationsFolder)
        waitFor("station") { rv.adapter?.itemCount == 1 }
        // A socket opened as boris counts as a listener on the station.
        val listener = radioSocket(club.id, boris)
        waitFor("listener connected") { state.radioSockets[club.id]?.size == 1 }
        // The list was loaded before the listener joined, so it has to be refreshed to show the
        // count.
        dialog.findViewById<View>(R.id.btnExplorerRefresh).performClick()
        waitFor("refreshed") { rv.rowTexts().singleOrNull() == "📻 Волна Ночной эфир · 👂 1" }
        // Close code 1000 is a normal WebSocket closure, which ends the listener's connection.
        listener.close(1000, null)
    }
}
