/*
 * Creates a community from form values: each value is wrapped as a multipart text part, the
 * request runs on the IO dispatcher, and the server message is shown in a toast before switching
 * to community tab 0.
 */
package com.elnono.popitka2

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createNewCommunity(activity: DialogsActivity, name: String, link: String, desc: String, onlyAdmins: Boolean) {
    try {
        val namePart = NetworkConfigManager.createPartFromString(name)
        val linkPart = NetworkConfigManager.createPartFromString(link)
        val descPart = NetworkConfigManager.createPartFromString(desc)
        val onlyAdminsPart = NetworkConfigManager.createPartFromString(onlyAdmins.toString())
        // The theme is fixed to luna_blue and takes no caller input.
        val themePart = NetworkConfigManager.createPartFromString("luna_blue")

        val response = withContext(Dispatchers.IO) {
            createCommunityCall(namePart, linkPart, descPart, onlyAdminsPart, themePart)
        }
        Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
        activity.switchCommTab(0)
    } catch (e: Exception) {
        Toast.makeText(activity, e.message ?: "Ошибка создания группы", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on both success and failure, so the submit button is re-enabled whether the call
        // succeeded or threw.
        activity.btnSubmitCreateComm.isEnabled = true
    }
}
