/*
 * Declares the backend's HTTP endpoints as a Retrofit service interface; Retrofit generates the
 * implementation, turning each suspend method into one request whose decoded body is the return
 * value. The calls cover sign-up and login, encrypted direct messages, feed and posts, friends,
 * audio, communities with their radio broadcast, and the store and payment links. Form-encoded
 * calls send @Field values in the body, multipart calls send RequestBody parts the caller builds,
 * and the rest use @Query, @Path or a JSON @Body. The interface holds no state, so calls are
 * independent; the base URL and body converter come from the Retrofit instance that creates it.
 */
package com.elnono.popitka2

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Every method is a suspend function, so it must be called from a coroutine; a non-2xx reply is
 * thrown as an HttpException and a network failure as an IOException, not returned as a value.
 */
interface DragonflyApi {
    /**
     * getCaptcha is the only call here that yields a captcha, so it has to run before this one.
     * Retrofit leaves a null password or username out of the form, but websiteUrl defaults to a
     * non-null value and so is always sent.
     */
    @FormUrlEncoded
    @POST("api/auth/request_code")
    suspend fun requestCode(
        @Field("email") email: String,
        @Field("intent") intent: String,
        @Field("captcha_id") captchaId: String,
        @Field("captcha_answer") captchaAnswer: String,
        @Field("password") password: String? = null,
        @Field("username") username: String? = null,
        @Field("website_url") websiteUrl: String = ""
    ): BaseResponse

    @GET("api/auth/captcha")
    suspend fun getCaptcha(): CaptchaResponse

    /**
     * Carries the otp_code together with the salt and two key pairs: the public halves as they are
     * and the private halves already encrypted by the caller. Key generation and encryption must
     * therefore finish before this call.
     */
    @FormUrlEncoded
    @POST("api/register")
    suspend fun register(
        @Field("email") email: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("otp_code") otpCode: String,
        @Field("salt") salt: String,
        @Field("public_key") publicKey: String,
        @Field("encrypted_private_key") encPrivateKey: String,
        @Field("public_signing_key") pubSignKey: String,
        @Field("encrypted_private_signing_key") encSignKey: String
    ): AuthResponse

    /**
     * Like register, this carries an otp_code alongside the password, so a code has to be
     * requested through requestCode first.
     */
    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("otp_code") otpCode: String
    ): AuthResponse

    @GET("api/get_public_key/{user_id}")
    suspend fun getPublicKey(
        @Path("user_id") userId: Int
    ): PublicKeyResponse

    /**
     * Takes no arguments, so what comes back depends only on the request itself.
     */
    @GET("api/turn")
    suspend fun getTurnCredentials(): TurnResponse

    /**
     * The text arrives already encrypted and signed by the caller. The recipient is named by a
     * public id string rather than the numeric id used by getMessages, and prekey_uuid names the
     * prekey the ciphertext was built with, such as one from getSinglePreKey.
     */
    @FormUrlEncoded
    @POST("api/send_message")
    suspend fun sendMessage(
        @Field("recipient_public_id") recipientPublicId: String,
        @Field("encrypted_text") encryptedText: String,
        @Field("signature") signature: String,
        @Field("prekey_uuid") prekeyUuid: String
    ): SendMessageResponse


    /**
     * Replaces the new_for_them ciphertext of a stored message by its id, so an existing message
     * can be re-encrypted without being sent again.
     */
    @FormUrlEncoded
    @POST("api/update_ciphertext")
    suspend fun updateCiphertext(
        @Field("message_id") messageId: Int,
        @Field("new_for_them") newForThem: String
    ): BaseResponse

    /**
     * A null beforeId drops before_id from the query, while limit always goes out, 50 unless
     * given. For example, recipientId 7 and beforeId 1200 produce
     * api/get_messages/7?before_id=1200&limit=50.
     */
    @GET("api/get_messages/{recipient_id}")
    suspend fun getMessages(
        @retrofit2.http.Path("recipient_id") recipientId: Int,
        @retrofit2.http.Query("before_id") beforeId: Int? = null,
        @retrofit2.http.Query("limit") limit: Int = 50
    ): List<ChatMessageDto>
    /**
     * Unlike the form calls, the prekeys travel as one JSON array in the request body, encoded by
     * the Retrofit converter.
     */
    @POST("api/prekeys")
    suspend fun uploadPreKeys(
        @Body keys: List<PreKeyItem>
    ): BaseResponse

    /**
     * Offset paging: at the default limit of 50, the second page is offset 50 and the third is
     * offset 100.
     */
    @GET("api/dialogs")
    suspend fun getDialogs(
        @retrofit2.http.Query("limit") limit: Int = 50,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): List<DialogResponse>

    /**
     * A parameterless read, suitable for polling a badge count without fetching the notifications
     * themselves.
     */
    @GET("api/unread_count")
    suspend fun getUnreadCount(): UnreadCountResponse

    /**
     * Pages like getDialogs but with a default limit of 30, so the second page is offset 30.
     */
    @GET("api/notifications")
    suspend fun getNotifications(
        @retrofit2.http.Query("limit") limit: Int = 30,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): List<NotificationDto>

    /**
     * Carries no ids, so it cannot target particular notifications.
     */
    @POST("api/notifications/read")
    suspend fun markNotificationsRead(): BaseResponse

    // --- WALL / FEED ---
    @GET("api/feed")
    suspend fun getFeed(
        @retrofit2.http.Query("type") type: String = "friends",
        @retrofit2.http.Query("limit") limit: Int = 20,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): FeedResponseDto

    /**
     * currentUserId has no default, so each caller must pass it explicitly, and a null leaves
     * current_user_id out of the query.
     */
    @GET("api/get_profile")
    suspend fun getProfile(
        @retrofit2.http.Query("username") username: String,
        @retrofit2.http.Query("current_user_id") currentUserId: Int?,
        @retrofit2.http.Query("limit") limit: Int = 20,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): ProfileResponseDto

    /**
     * Both walls page with limit and offset, 20 per page by default, and differ only in whether
     * the path holds a user id or a community id.
     */
    @GET("api/posts/user/{user_id}")
    suspend fun getUserWall(
        @Path("user_id") userId: Int,
        @retrofit2.http.Query("limit") limit: Int = 20,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): UserWallResponseDto

    @GET("api/posts/community/{community_id}")
    suspend fun getCommunityWall(
        @Path("community_id") communityId: Int,
        @retrofit2.http.Query("limit") limit: Int = 20,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): CommunityWallResponseDto

    /**
     * A null part (no files, audio or poll) is left out of the request.
     */
    @Multipart
    @POST("api/upload_post_modernized")
    suspend fun uploadPost(
        @Part("description") description: RequestBody,
        @Part("community_id") communityId: RequestBody,
        @Part files: List<MultipartBody.Part>?,
        @Part("audio_ids") audioIds: RequestBody?,
        @Part("poll_question") pollQuestion: RequestBody?,
        @Part("poll_choices") pollChoices: RequestBody?,
        @Part("website_url") websiteUrl: RequestBody
    ): UploadPostResponse

    @Multipart
    @POST("api/upload_avatar")
    suspend fun uploadAvatar(
        @Part file: MultipartBody.Part
    ): UploadAvatarResponse

    /**
     * Same single-part shape as uploadAvatar, posted to a separate endpoint with its own response
     * type.
     */
    @Multipart
    @POST("api/upload_chat_media")
    suspend fun uploadChatMedia(
        @Part file: MultipartBody.Part
    ): UploadChatMediaResponse

    /**
     * Store items are addressed by string ids, unlike the numeric ids used for posts and users.
     */
    @GET("api/store/items")
    suspend fun getStoreItems(): StoreResponseDto

    @POST("api/store/buy/{item_id}")
    suspend fun buyStoreItem(
        @Path("item_id") itemId: String
    ): PostActionResponse

    /**
     * The item id goes in the path while target_type goes in the query string.
     */
    @POST("api/store/equip/{item_id}")
    suspend fun equipStoreItem(
        @Path("item_id") itemId: String,
        @retrofit2.http.Query("target_type") targetType: String
    ): PostActionResponse

    /**
     * A null parentId is dropped from the form, so only replies carry parent_id.
     */
    @FormUrlEncoded
    @POST("api/add_comment")
    suspend fun addComment(
        @Field("post_id") postId: Int,
        @Field("text") text: String,
        @Field("parent_id") parentId: Int? = null
    ): BaseResponse

    /**
     * userId defaults to 0, so user_id=0 is sent whenever the caller gives none.
     */
    @GET("api/get_comments/{post_id}")
    suspend fun getComments(
        @Path("post_id") postId: Int,
        @retrofit2.http.Query("user_id") userId: Int = 0
    ): List<CommentDto>

    /**
     * No like or unlike flag is sent, so the same request serves both directions.
     */
    @FormUrlEncoded
    @POST("api/like")
    suspend fun toggleLike(
        @Field("post_id") postId: Int
    ): PostActionResponse

    /**
     * The three friend calls share one shape, a single friend_id form field, with the action
     * chosen by the path.
     */
    @FormUrlEncoded
    @POST("api/friends/request")
    suspend fun sendFriendRequest(
        @Field("friend_id") friendId: Int
    ): BaseResponse

    @FormUrlEncoded
    @POST("api/friends/accept")
    suspend fun acceptFriendRequest(
        @Field("friend_id") friendId: Int
    ): BaseResponse

    @FormUrlEncoded
    @POST("api/friends/remove")
    suspend fun removeFriend(
        @Field("friend_id") friendId: Int
    ): BaseResponse

    @GET("api/friends/requests")
    suspend fun getFriendRequests(): FriendRequestsResponse

    /**
     * q is always sent, and Retrofit URL-encodes it, so spaces and non-ASCII text are safe to pass
     * as typed.
     */
    @GET("api/search")
    suspend fun searchUsers(
        @retrofit2.http.Query("q") query: String,
        @retrofit2.http.Query("limit") limit: Int = 50,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): SearchUsersResponse

    @DELETE("api/comment/{comment_id}")
    suspend fun deleteComment(@Path("comment_id") commentId: Int): BaseResponse

    @GET("api/post/{post_id}")
    suspend fun getSinglePost(@Path("post_id") postId: Int): PostDto

    @GET("api/audio/my")
    suspend fun getMyAudio(): List<AudioTrackDto>

    /**
     * Takes an existing track by id; uploadAudio is the call that adds new files.
     */
    @FormUrlEncoded
    @POST("api/audio/add")
    suspend fun addAudioToMy(@Field("audio_id") audioId: Int): AudioActionResponse

    @DELETE("api/audio/{audio_id}")
    suspend fun deleteAudio(@Path("audio_id") audioId: Int): BaseResponse

    /**
     * Title and artist are named text parts sent ahead of the file part; the caller builds each
     * RequestBody, including its media type.
     */
    @Multipart
    @POST("api/audio/upload")
    suspend fun uploadAudio(
        @Part("title") title: RequestBody,
        @Part("artist") artist: RequestBody,
        @Part file: MultipartBody.Part
    ): BaseResponse

    @GET("api/settings/privacy")
    suspend fun getPrivacySettings(): PrivacySettingsDto

    /**
     * Reads use api/settings/privacy but this update is a PUT to api/users/privacy. All three
     * values are required, so changing one means resending the other two.
     */
    @FormUrlEncoded
    @PUT("api/users/privacy")
    suspend fun updatePrivacySettings(
        @Field("privacy_music") privacyMusic: String,
        @Field("privacy_friends") privacyFriends: String,
        @Field("privacy_communities") privacyCommunities: String
    ): UpdatePrivacyResponse

    /**
     * An empty q still goes out as a bare q= parameter.
     */
    @GET("api/audio/all")
    suspend fun getAllAudio(
        @retrofit2.http.Query("q") query: String = "",
        @retrofit2.http.Query("limit") limit: Int = 100
    ): List<AudioTrackDto>

    @FormUrlEncoded
    @POST("api/settings/status")
    suspend fun updateStatus(
        @Field("new_status") newStatus: String
    ): BaseResponse

    @FormUrlEncoded
    @POST("api/settings/username")
    suspend fun changeUsername(
        @Field("new_username") newUsername: String
    ): BaseResponse

    /**
     * Sends the new salt together with both private keys encrypted again, so the caller must
     * produce them before the call; the old password travels with them.
     */
    @FormUrlEncoded
    @POST("api/settings/password")
    suspend fun changePassword(
        @Field("old_password") oldPass: String,
        @Field("new_password") newPass: String,
        @Field("new_salt") newSalt: String,
        @Field("encrypted_private_key") encPrivKey: String,
        @Field("encrypted_private_signing_key") encPrivSignKey: String
    ): BaseResponse

    /**
     * The poll is named in the path and the chosen option in the form body.
     */
    @FormUrlEncoded
    @POST("api/polls/{poll_id}/vote")
    suspend fun votePoll(
        @Path("poll_id") pollId: Int,
        @Field("choice_id") choiceId: Int
    ): PostActionResponse

    @GET("api/premium/robokassa/link")
    suspend fun getPremiumRobokassaLink(): DonateLinkResponse

    /**
     * amount is formatted with toString, so 150.0 goes out as amount=150.0; currency falls back to
     * RUB when not given.
     */
    @GET("api/donate/robokassa/link")
    suspend fun getRobokassaLink(
        @retrofit2.http.Query("amount") amount: Double,
        @retrofit2.http.Query("currency") currency: String = "RUB"
    ): DonateLinkResponse

    /**
     * Polls one invoice by its numeric id, separate from the general status check below.
     */
    @GET("api/donate/robokassa/invoice/{inv_id}")
    suspend fun getRobokassaInvoiceState(
        @Path("inv_id") invId: Int
    ): InvoiceStatusDto

    @GET("api/donate/robokassa/status")
    suspend fun getRobokassaStatus(): RobokassaStatusDto

    /**
     * Community posts are pinned through the plural api/posts path, while togglePinPost below uses
     * the singular api/post path; both return a PinPostResponse.
     */
    @POST("api/posts/{post_id}/pin")
    suspend fun toggleCommunityPinPost(
        @Path("post_id") postId: Int
    ): PinPostResponse

    /**
     * Both values travel in the query string; nothing is put in a request body.
     */
    @POST("api/community/set_url")
    suspend fun setCommunityUrl(
        @retrofit2.http.Query("community_id") communityId: Int,
        @retrofit2.http.Query("short_url") shortUrl: String
    ): BaseResponse

    @GET("api/communities/my")
    suspend fun getMyCommunities(): List<CommunityItemDto>

    /**
     * With no arguments this sends q= empty, sort=newest, limit=50 and offset=0.
     */
    @GET("api/communities/all")
    suspend fun getAllCommunities(
        @retrofit2.http.Query("q") query: String = "",
        @retrofit2.http.Query("sort") sort: String = "newest",
        @retrofit2.http.Query("limit") limit: Int = 50,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): List<CommunityItemDto>

    /**
     * Looks a community up by its short link string rather than its numeric id.
     */
    @GET("api/communities/view/{short_link}")
    suspend fun getCommunityView(
        @Path("short_link") shortLink: String,
        @retrofit2.http.Query("limit") limit: Int = 30,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): CommunityViewDto

    /**
     * The role is sent as a free string, so its accepted values are decided by the server.
     */
    @FormUrlEncoded
    @POST("api/communities/{community_id}/assign-role")
    suspend fun assignCommunityRole(
        @Path("community_id") communityId: Int,
        @Field("user_id") userId: Int,
        @Field("role") role: String
    ): AssignRoleResponseDto

    @GET("api/communities/{community_id}/audios")
    suspend fun getCommunityPlaylist(
        @Path("community_id") communityId: Int
    ): List<AudioTrackDto>

    /**
     * Links an existing track by id to the community, in the same way addAudioToMy links it to the
     * user.
     */
    @FormUrlEncoded
    @POST("api/communities/{community_id}/audio")
    suspend fun addAudioToCommunity(
        @Path("community_id") communityId: Int,
        @Field("audio_id") audioId: Int
    ): PostActionResponse

    @GET("api/communities/{community_id}/backgrounds")
    suspend fun getCommunityBackgrounds(
        @Path("community_id") communityId: Int
    ): CommunityBackgroundsResponseDto

    /**
     * A null file part creates the community without an image.
     */
    @Multipart
    @POST("api/communities")
    suspend fun createCommunity(
        @Part("name") name: RequestBody,
        @Part("short_link") shortLink: RequestBody,
        @Part("description") description: RequestBody,
        @Part("only_admins_post") onlyAdminsPost: RequestBody,
        @Part("theme_id") themeId: RequestBody,
        @Part file: MultipartBody.Part?
    ): CreateCommunityResponse

    /**
     * No join or leave flag is sent, so one request serves both directions.
     */
    @POST("api/communities/{community_id}/join")
    suspend fun toggleCommunityMembership(
        @Path("community_id") communityId: Int
    ): PostActionResponse

    /**
     * A null file part keeps the current avatar when only the text fields change.
     */
    @Multipart
    @POST("api/communities/{community_id}/edit")
    suspend fun editCommunity(
        @Path("community_id") communityId: Int,
        @Part("name") name: RequestBody,
        @Part("description") description: RequestBody,
        @Part("only_admins_post") onlyAdminsPost: RequestBody,
        @Part("theme_id") themeId: RequestBody,
        @Part file: MultipartBody.Part?
    ): BaseResponse

    /**
     * A form-encoded PUT whose status text replaces the community's current one.
     */
    @FormUrlEncoded
    @PUT("api/communities/{community_id}/status")
    suspend fun updateCommunityStatus(
        @Path("community_id") communityId: Int,
        @Field("status") status: String
    ): SetStatusResponseDto

    /**
     * The new order goes as a JSON body built from AudioReorderRequest.
     */
    @PUT("api/audio/reorder")
    suspend fun reorderAudio(@Body request: AudioReorderRequest): BaseResponse

    /**
     * Takes only the post id, so nothing about the repost is set by the caller.
     */
    @POST("api/posts/{post_id}/repost")
    suspend fun sharePost(
        @Path("post_id") postId: Int
    ): PostActionResponse

    @POST("api/post/{post_id}/pin")
    suspend fun togglePinPost(
        @Path("post_id") postId: Int
    ): PinPostResponse

    /**
     * Shares its path with getSinglePost, with only the HTTP verb telling the two apart.
     */
    @DELETE("api/post/{post_id}")
    suspend fun deletePost(@Path("post_id") postId: Int): BaseResponse

    /**
     * Defaults to 100 entries per page, so the second page is offset 100.
     */
    @GET("api/communities/{community_id}/log")
    suspend fun getCommunityActionLog(
        @Path("community_id") communityId: Int,
        @retrofit2.http.Query("limit") limit: Int = 100,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): CommunityActionLogResponseDto

    @GET("api/communities/{community_id}/role-candidates")
    suspend fun getCommunityRoleCandidates(
        @Path("community_id") communityId: Int
    ): CommunityRoleCandidatesResponseDto

    /**
     * q defaults to an empty string and is sent on every call, alongside limit and offset.
     */
    @GET("api/communities/{community_id}/members")
    suspend fun getCommunityMembers(
        @Path("community_id") communityId: Int,
        @retrofit2.http.Query("limit") limit: Int = 100,
        @retrofit2.http.Query("offset") offset: Int = 0,
        @retrofit2.http.Query("q") q: String = ""
    ): CommunityMembersResponseDto

    /**
     * Both the target user and the reason are required form fields.
     */
    @FormUrlEncoded
    @POST("api/communities/{community_id}/blacklist")
    suspend fun banCommunityMember(
        @Path("community_id") communityId: Int,
        @Field("target_user_id") targetUserId: Int,
        @Field("reason") reason: String
    ): PostActionResponse

    /**
     * Both fields default to empty strings, which are non-null, so both are always sent; the
     * caller fills whichever one applies.
     */
    @FormUrlEncoded
    @PUT("api/communities/{community_id}/theme")
    suspend fun setCommunityTheme(
        @Path("community_id") communityId: Int,
        @Field("item_id") itemId: String = "",
        @Field("theme_id") themeId: String = ""
    ): SetThemeResponseDto

    /**
     * The radio playlist is managed by the calls that follow, each keyed by community id.
     */
    @GET("api/communities/{community_id}/radio/playlist")
    suspend fun getRadioPlaylist(@Path("community_id") communityId: Int): RadioPlaylistResponseDto

    @FormUrlEncoded
    @POST("api/communities/{community_id}/radio/playlist/add")
    suspend fun addTrackToRadioPlaylist(
        @Path("community_id") communityId: Int,
        @Field("audio_id") audioId: Int
    ): BaseResponse

    /**
     * Both ids sit in the path, so removing a track sends no body.
     */
    @DELETE("api/communities/{community_id}/radio/playlist/{audio_id}")
    suspend fun removeTrackFromRadioPlaylist(
        @Path("community_id") communityId: Int,
        @Path("audio_id") audioId: Int
    ): BaseResponse

    /**
     * The new order goes as a JSON body built from RadioReorderPayload.
     */
    @PUT("api/communities/{community_id}/radio/playlist/reorder")
    suspend fun reorderRadioPlaylist(
        @Path("community_id") communityId: Int,
        @Body payload: RadioReorderPayload
    ): BaseResponse

    @GET("api/communities/{community_id}/radio/state")
    suspend fun getRadioState(@Path("community_id") communityId: Int): RadioStateDto

    /**
     * Returns the resulting RadioStateDto, so the caller gets the new state without a separate
     * getRadioState call.
     */
    @FormUrlEncoded
    @POST("api/communities/{community_id}/radio/start")
    suspend fun startRadioBroadcast(
        @Path("community_id") communityId: Int,
        @Field("title") title: String = ""
    ): RadioStateDto

    /**
     * index and position default to -1 and 0.0, which are non-null, so they always go out; a call
     * with only an action still sends index=-1 and position=0.0.
     */
    @FormUrlEncoded
    @POST("api/communities/{community_id}/radio/control")
    suspend fun controlRadioBroadcast(
        @Path("community_id") communityId: Int,
        @Field("action") action: String,
        @Field("index") index: Int = -1,
        @Field("position") position: Double = 0.0
    ): RadioStateDto

    /**
     * Not tied to a community id; limit caps the list at 20 by default.
     */
    @GET("api/radio/live")
    suspend fun getRadioLiveNow(@retrofit2.http.Query("limit") limit: Int = 20): List<RadioLiveNowItemDto>

    /**
     * Returns the state after stopping, in the same shape as start and control.
     */
    @POST("api/communities/{community_id}/radio/stop")
    suspend fun stopRadioBroadcast(@Path("community_id") communityId: Int): RadioStateDto

    /**
     * count defaults to 30 and is always sent.
     */
    @GET("api/audio/random_batch")
    suspend fun getRandomAudioBatch(
        @retrofit2.http.Query("count") count: Int = 30
    ): List<AudioTrackDto>

    @GET("api/users/top")
    suspend fun getTopUsers(
        @retrofit2.http.Query("limit") limit: Int = 50
    ): TopUsersResponseDto

    /**
     * Lists any user's friends by numeric id, 100 per page by default.
     */
    @GET("api/friends/list/{user_id}")
    suspend fun getFriendsList(
        @Path("user_id") userId: Int,
        @retrofit2.http.Query("limit") limit: Int = 100,
        @retrofit2.http.Query("offset") offset: Int = 0
    ): List<UserPreviewDto>

    @FormUrlEncoded
    @POST("api/comment/like")
    suspend fun toggleCommentLike(
        @Field("comment_id") commentId: Int
    ): BaseResponse

    /**
     * Returns one prekey for the given user, for use in sendMessage's prekey_uuid.
     */
    @GET("api/get_prekey/{user_id}")
    suspend fun getSinglePreKey(
        @Path("user_id") userId: Int
    ): SinglePreKeyResponse

    @GET("api/communities/{community_id}/guestbook")
    suspend fun getGuestbookEntries(
        @Path("community_id") communityId: Int
    ): List<GuestbookEntryDto>

    /**
     * The community goes in the path and the entry text in the form body.
     */
    @FormUrlEncoded
    @POST("api/communities/{community_id}/guestbook")
    suspend fun addGuestbookEntry(
        @Path("community_id") communityId: Int,
        @Field("text") text: String
    ): PostActionResponse

    /**
     * Takes only a limit, 50 by default, with no offset, so it cannot page further back.
     */
    @GET("api/communities/{community_id}/radio/chat")
    suspend fun getRadioChatHistory(
        @Path("community_id") communityId: Int,
        @retrofit2.http.Query("limit") limit: Int = 50
    ): List<RadioChatMessageDto>

    /**
     * Same part layout as uploadAudio, with the community id added in the path.
     */
    @Multipart
    @POST("api/communities/{community_id}/radio/upload")
    suspend fun uploadCommunityRadioTrack(
        @Path("community_id") communityId: Int,
        @Part("title") title: RequestBody,
        @Part("artist") artist: RequestBody,
        @Part file: MultipartBody.Part
    ): BaseResponse

    /**
     * The request goes as a JSON body built from ClippyAskRequest.
     */
    @POST("api/clippy/ask")
    suspend fun askClippy(
        @Body request: ClippyAskRequest
    ): ClippyAskResponse
}
