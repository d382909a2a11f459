/*
 * Holds the community feature's state in one StateFlow of CommunityUiState and changes it through
 * coroutines that call a CommunityClient. Most actions launch in viewModelScope, call the client,
 * and fold the result in with update, so concurrent loaders each replace only their own fields.
 * The client is rebuilt from SharedPreferences on each access, which is how a token stored at
 * sign-in or a device id replaced by logout reaches the next request. Two job handles let comment
 * polling and direct-message polling be cancelled when another thread opens or the current one
 * closes. Busy flags in state are checked before launching, so repeated calls are dropped while
 * one is running.
 */
package com.rallafen.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallafen.app.data.CommunityPost
import com.rallafen.app.data.CommunityClient
import com.rallafen.app.data.LabItem
import com.rallafen.app.data.Peer
import com.rallafen.app.data.PetProfile
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The same preferences store holds device_id, auth_token and base_url, and the getters below
     * read it on every call, so a write here takes effect on the next client access.
     */
    private val prefs = app.getSharedPreferences("rallafen", Context.MODE_PRIVATE)
    /**
     * Starts with loading set because init fires refresh at once. It is internal rather than
     * private, and the package-level helpers savePetWithAvatar, addMomentWithImage and checkUpdate
     * are handed this view model.
     */
    internal val _state = MutableStateFlow(CommunityUiState(loading = true))
    val state: StateFlow<CommunityUiState> = _state.asStateFlow()
    /**
     * Handle to the direct-message polling loop. pollDm cancels any earlier loop before it starts
     * a new one, and closeDm cancels it.
     */
    private var dmPoll: Job? = null
    /**
     * Handle to the comment polling loop. openComments starts it, and both openComments and
     * closeComments cancel it.
     */
    private var pollJob: Job? = null

    // Generated once and kept in preferences so the device keeps the same id.
    private fun deviceId(): String =
        prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            // When no id is stored yet, the new UUID is written with apply. This updates the
            // in-memory preferences at once, so the next call returns the same id even before the
            // disk write ends.
            prefs.edit().putString("device_id", it).apply()
        }

    /**
     * Null until register or one of the logins stores a token, and null again after logout removes
     * it.
     */
    private fun authToken(): String? = prefs.getString("auth_token", null)

    /**
     * A new CommunityClient is built on every access from the current base URL, device id and
     * token. Callers that need several requests on one client, such as toggleFollow and
     * loadInvite, read it once into a local.
     */
    internal val client: CommunityClient
        get() = CommunityClient(baseUrl(), deviceId(), authToken())

    /**
     * A stored base_url takes priority over DEFAULT_BASE_URL.
     */
    private fun baseUrl(): String =
        prefs.getString("base_url", null) ?: DEFAULT_BASE_URL

    /**
     * Eight loaders start concurrently when the view model is created and finish in any order.
     * Each writes only its own fields through update, so none overwrites another's result.
     */
    init { refresh(); loadMe(); loadPet(); loadInvite(); loadReminders(); loadMoments(); loadFollowing(); loadConversations() }

    fun loadPet() {
        viewModelScope.launch {
            // Any failure leaves pet unchanged and does not set error.
            try { val pet = client.getPet(); _state.update { it.copy(pet = pet) } } catch (_: Exception) {}
        }
        // Called outside the coroutine, so the reports request starts right away and does not wait
        // for the pet result.
        loadReports()
    }
    fun loadReports() {
        viewModelScope.launch {
            try { val list = client.listLabReports(); _state.update { it.copy(reports = list) } } catch (_: Exception) {}
        }
    }
    /**
     * Reports the outcome through onDone. On failure it also puts the message, or a fixed
     * fallback, into error.
     */
    fun saveLabReport(items: List<LabItem>, abnormal: List<String>, interpretation: String, confidence: Double, reportDate: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                client.saveLabReport(reportDate, items, abnormal, interpretation, confidence)
                // loadReports launches its own coroutine, so onDone(true) runs before the
                // refreshed list arrives.
                loadReports()
                onDone(true)
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "保存失败") }
                onDone(false)
            }
        }
    }
    fun openReport(id: Int) {
        viewModelScope.launch {
            try {
                // The detail stays in reportDetail until closeReport sets it back to null.
                val d = client.getLabReport(id)
                _state.update { it.copy(reportDetail = d) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }
    fun closeReport() { _state.update { it.copy(reportDetail = null) } }
    /**
     * init does not start this, so trend keeps its initial value until this is called.
     */
    fun loadTrend() {
        viewModelScope.launch {
            try { val items = client.getTrend(); _state.update { it.copy(trend = items) } }
            catch (_: Exception) {}
        }
    }

    fun register(username: String, password: String, nickname: String, onResult: (error: String?) -> Unit) {
        // register, login and loginByPhone share the loggingIn flag, so only one of them can run
        // at a time. A second call returns without invoking onResult.
        if (_state.value.loggingIn) return
        _state.update { it.copy(loggingIn = true) }
        // On success the token is stored before state changes, so the refresh at the end already
        // reads a client built with it. Unlike login, this path does not reload pet data.
        viewModelScope.launch {
            // On failure, a fixed message is used when the exception has none. The same text goes
            // to authError and onResult.
            try { val (token, profile) = client.register(username, password, nickname); prefs.edit().putString("auth_token", token).apply(); _state.update { it.copy(me = profile, loggingIn = false, authError = null) }; onResult(null); refresh() } catch (e: Exception) { _state.update { it.copy(loggingIn = false, authError = e.message ?: "注册失败") }; onResult(e.message ?: "注册失败") }
        }
    }

    fun login(username: String, password: String, onResult: (error: String?) -> Unit) {
        if (_state.value.loggingIn) return
        _state.update { it.copy(loggingIn = true) }
        viewModelScope.launch {
            // After the token is stored, loadPet (which also reloads lab reports) and refresh run
            // under the new identity. Invite data and the moment, following, reminder and
            // conversation lists are not reloaded here.
            try { val (token, profile) = client.login(username, password); prefs.edit().putString("auth_token", token).apply(); _state.update { it.copy(me = profile, loggingIn = false, authError = null) }; onResult(null); loadPet(); refresh() } catch (e: Exception) { _state.update { it.copy(loggingIn = false, authError = e.message ?: "登录失败") }; onResult(e.message ?: "登录失败") }
        }
    }

    fun logout() {
        // A new device id gives the signed-out user a fresh anonymous identity.
        prefs.edit().remove("auth_token").putString("device_id", UUID.randomUUID().toString()).apply()
        // Clears the user-specific fields at once, so nothing of the previous account stays in
        // state while the reloads run.
        _state.update { it.copy(me = null, pet = null, conversations = emptyList(), inviteCode = "", moments = emptyList()) }
        // These reloads read the client after the prefs edit, so they go out with no token and the
        // new device id.
        loadMe(); loadPet(); loadInvite(); refresh()
    }

    fun loginByPhone(phone: String, code: String, onResult: (error: String?) -> Unit) {
        if (_state.value.loggingIn) return
        _state.update { it.copy(loggingIn = true) }
        viewModelScope.launch {
            // Same flow as login, plus loadInvite, so the invite code and friend list are fetched
            // for the phone account.
            try { val (token, profile) = client.phoneLogin(phone, code); prefs.edit().putString("auth_token", token).apply(); _state.update { it.copy(me = profile, loggingIn = false, authError = null) }; onResult(null); loadPet(); loadInvite(); refresh() } catch (e: Exception) { _state.update { it.copy(loggingIn = false, authError = e.message ?: "登录失败") }; onResult(e.message ?: "登录失败") }
        }
    }

    fun savePetWithAvatar(pet: PetProfile, avatar: ByteArray?, onResult: (error: String?) -> Unit) {
        // Shares the savingPet guard with savePet, so a pet save through either path blocks the
        // other while the flag is set.
        if (_state.value.savingPet) return
        _state.update { it.copy(savingPet = true) }
        viewModelScope.launch {
            com.rallafen.app.savePetWithAvatar(avatar, this@CommunityViewModel, pet, onResult)
        }
    }

    fun savePet(pet: PetProfile) {
        if (_state.value.savingPet) return
        _state.update { it.copy(savingPet = true) }
        viewModelScope.launch {
            try {
                // The profile returned by the client is stored, not the one passed in.
                val saved = client.savePet(pet)
                _state.update { it.copy(pet = saved, savingPet = false) }
            } catch (e: Exception) {
                _state.update { it.copy(savingPet = false, error = e.message ?: "保存失败") }
            }
        }
    }

    fun loadMoments() {
        viewModelScope.launch {
            try {
                // Called with no user id, unlike openUser, which passes one to list another user's
                // moments.
                val moments = client.listMoments()
                _state.update { it.copy(moments = moments) }
            } catch (e: Exception) {
                // 加载失败时保留当前列表
            }
        }
    }

    /**
     * onResult gets null once the list reload has been launched. When creation fails it gets the
     * error message or a fixed fallback.
     */
    fun addMoment(content: String, imageUrl: String?, visibility: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                client.createMoment(content, imageUrl, visibility)
                loadMoments()
                onResult(null)
            } catch (e: Exception) {
                onResult(e.message ?: "发布失败")
            }
        }
    }

    /**
     * A failed delete leaves the list as it is and reports nothing.
     */
    fun deleteMoment(id: Int) {
        viewModelScope.launch {
            try {
                client.deleteMoment(id)
                loadMoments()
            } catch (e: Exception) {
                // 删除失败时静默忽略
            }
        }
    }

    fun addMomentWithImage(content: String, image: ByteArray?, visibility: String, onResult: (String?) -> Unit) {
        // Delegates to the package-level addMomentWithImage and passes this view model together
        // with the arguments, in a different order.
        viewModelScope.launch { com.rallafen.app.addMomentWithImage(image, this@CommunityViewModel, content, visibility, onResult) }
    }

    /** 进入他人公开主页：资料 + 作品 */
    fun openUser(userId: Int) {
        // Profile and moments are fetched one after the other and stored together. If either call
        // fails, neither field changes and only error is set.
        viewModelScope.launch {
            try {
                val profile = client.getPublicProfile(userId)
                val moments = client.listMoments(userId)
                _state.update { it.copy(viewingUser = profile, viewingMoments = moments) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    /** 【我的关注】 */
    fun loadFollowing() {
        viewModelScope.launch {
            try {
                val users = client.listFollowing()
                _state.update { it.copy(following = users) }
            } catch (e: Exception) {
                // 加载失败时保留当前列表
            }
        }
    }

    fun toggleFollow(userId: Int) {
        viewModelScope.launch {
            try {
                // One client instance is used for both the toggle and the profile read that
                // follows it.
                val c = client
                c.toggleFollow(userId)
                // 同步更新公开资料卡上的计数
                val p = c.getPublicProfile(userId)
                _state.update {
                    it.copy(
                        viewingUser = p,
                    )
                }
                // Reloads the following list only after the toggle and the profile read both
                // succeed.
                loadFollowing()
            } catch (_: Exception) {}
        }
    }

    /**
     * Clears both fields together, so no moments from the previous user remain for the next
     * openUser.
     */
    fun closeUser() { _state.update { it.copy(viewingUser = null, viewingMoments = emptyList()) } }

    // ===== 提醒/日程 =====
    fun loadReminders() {
        viewModelScope.launch {
            try {
                val list = client.listReminders()
                _state.update { it.copy(reminders = list) }
            } catch (_: Exception) {}
        }
    }

    fun addReminder(type: String, title: String, date: String, repeatDays: Int, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                // onResult(null) runs once the reload has been launched, not after the reload
                // completes.
                client.addReminder(type, title, date, repeatDays)
                loadReminders()
                onResult(null)
            } catch (e: Exception) { onResult(e.message ?: "添加失败") }
        }
    }

    fun deleteReminder(id: Int) {
        viewModelScope.launch {
            try {
                client.deleteReminder(id)
                loadReminders()
            } catch (_: Exception) {}
        }
    }

    /**
     * Like deleteReminder, failures are silent, and the list is refreshed only on success.
     */
    fun completeReminder(id: Int) {
        viewModelScope.launch {
            try {
                client.completeReminder(id)
                loadReminders()
            } catch (_: Exception) {}
        }
    }

    // ===== 邀请好友 =====
    fun loadInvite() {
        viewModelScope.launch {
            try {
                // Invite code and friend list come from two sequential calls and are stored
                // together, so a failure in either keeps both old values. The second element
                // returned by getInvite is ignored.
                val c = client
                val (code, _) = c.getInvite()
                val friends = c.listFriends()
                _state.update { it.copy(inviteCode = code, friends = friends) }
            } catch (_: Exception) {}
        }
    }

    fun sendCode(phone: String, onResult: (error: String?, devCode: String?) -> Unit) {
        viewModelScope.launch {
            try {
                // On success onResult gets a null error plus whatever code the client returns,
                // which may be null. On failure it gets the error text and a null code.
                val devCode = client.sendCode(phone)
                onResult(null, devCode)
            } catch (e: Exception) {
                onResult(e.message ?: "发送失败", null)
            }
        }
    }

    fun bindPhone(phone: String, code: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val me = client.bindPhone(phone, code)
                // The profile returned after binding replaces me directly, without a separate
                // loadMe.
                _state.update { it.copy(me = me) }
                onResult(null)
            } catch (e: Exception) {
                onResult(e.message ?: "绑定失败")
            }
        }
    }

    fun redeemInvite(code: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                client.redeemInvite(code)
                // Reloads the invite code and friend list only after a successful redemption.
                loadInvite()
                onResult(null)
            } catch (e: Exception) {
                onResult(e.message ?: "添加失败")
            }
        }
    }

    fun loadMe() {
        viewModelScope.launch {
            try {
                val me = client.getMe()
                // On failure me stays as it was, which after logout is null.
                _state.update { it.copy(me = me) }
            } catch (_: Exception) {}
        }
    }

    fun saveProfile(
        nickname: String,
        avatar: String?,
        avatarUrl: String? = null,
        username: String? = null,
        onResult: (String?) -> Unit = {}
    ) {
        // savingProfile is also set by uploadAvatar, so both paths share the flag.
        if (_state.value.savingProfile) return
        _state.update { it.copy(savingProfile = true) }
        viewModelScope.launch {
            try {
                val me = client.updateProfile(nickname, avatar, avatarUrl, username)
                // onResult runs before state is updated, so a callback that reads state still sees
                // the old profile. The failure path likewise calls onResult before savingProfile
                // is cleared.
                onResult(null)
                _state.update {
                    it.copy(
                        me = me,
                        savingProfile = false
                    )
                }
                // Reloads the post list after a successful profile change.
                refresh()
            } catch (e: Exception) {
                onResult(e.message ?: "保存失败")
                _state.update { it.copy(savingProfile = false) }
            }
        }
    }

    fun checkUpdate(localVersionCode: Int) {
        viewModelScope.launch {
            // The package-level checkUpdate does the check and receives this view model.
            // dismissUpdate clears updateInfo.
            com.rallafen.app.checkUpdate(localVersionCode, this@CommunityViewModel)
        }
    }

    fun dismissUpdate() {
        _state.update { it.copy(updateInfo = null) }
    }

    // ── 操作 ──────────────────────────────────────────────────────────────────

    /** Reload the post list (keeps current posts visible while loading). */
    fun refresh() {
        viewModelScope.launch {
            // loading is raised only when posts is empty. With no posts it becomes true; with 20
            // posts it stays false and the list stays in state during the request. error is
            // cleared before each attempt.
            _state.update { it.copy(loading = it.posts.isEmpty(), error = null) }
            try {
                // The second value returned by list() is ignored.
                val (posts, _) = client.list()
                _state.update { it.copy(loading = false, posts = posts) }
            } catch (e: Exception) {
                // Keep existing posts visible — just show an error banner
                _state.update { it.copy(loading = false, error = e.message ?: "加载失败") }
            }
        }
    }

    /**
     * Report a post. [onDone] is called with null on success, error msg on failure.
     */
    fun reportPost(postId: Int, reason: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                // State does not change on either outcome; the result goes only through onDone.
                client.reportPost(postId, reason)
                onDone(null)
            } catch (e: Exception) {
                onDone(e.message ?: "举报失败")
            }
        }
    }

    /** Delete a post, then reload the list. */
    fun deletePost(postId: Int) {
        viewModelScope.launch {
            try {
                client.deletePost(postId)
                // refresh() launches its own coroutine, so this call returns before the reload
                // finishes.
                refresh()
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun toggleLike(id: Int) {
        // Snapshot before optimistic update so rollback works even after the async call
        val snapshot = _state.value.posts
        // Returns without any change when the id is not in the current list.
        snapshot.firstOrNull { it.id == id } ?: return

        // Optimistic update first
        _state.update { s ->
            s.copy(posts = s.posts.map { p ->
                if (p.id == id) p.copy(
                    liked = !p.liked,
                    likes = p.likes + if (p.liked) -1 else 1,
                ) else p
            })
        }

        // Example: a post with liked = false and likes = 3 becomes liked = true and likes = 4 at
        // once. The pair the server returns then replaces both values.
        viewModelScope.launch {
            try {
                val (liked, likes) = client.toggleLike(id)
                // Sync to server response but only update the specific post
                _state.update { s ->
                    s.copy(posts = s.posts.map { p ->
                        if (p.id == id) p.copy(liked = liked, likes = likes) else p
                    })
                }
            } catch (e: Exception) {
                // Roll the whole list back to the snapshot
                _state.update { s ->
                    s.copy(
                        posts = snapshot,
                        error = "点赞失败，请检查网络",
                    )
                }
            }
        }
    }

    fun publish(content: String, petTag: String) {
        viewModelScope.launch {
            try {
                val post = client.publish(
                    content = content,
                    petTag = petTag,
                    imageUrl = _state.value.imageUrl,
                    videoUrl = _state.value.videoUrl,
                )
                // On success the pending media are cleared so the next post starts empty.
                // publishedId is set for consumePublished to reset.
                _state.update { it.copy(publishedId = post.id, imageUrl = null, videoUrl = null) }
                refresh()
            } catch (ex: Exception) {
                _state.update { it.copy(error = ex.message ?: "发布失败") }
            }
        }
    }

    fun uploadImage(bytes: ByteArray) {
        // uploadingImage blocks a second image upload while one is running. error is cleared
        // before the upload starts.
        if (_state.value.uploadingImage) return
        _state.update { it.copy(uploadingImage = true, error = null) }
        viewModelScope.launch {
            try {
                // Uses the default upload parameters, unlike the video and comment-image uploads,
                // which pass a file name and MIME type.
                val uploadedUrl = client.upload(bytes)
                _state.update { it.copy(uploadingImage = false, imageUrl = uploadedUrl) }
            } catch (ex: Exception) {
                _state.update { it.copy(uploadingImage = false, error = ex.message ?: "图片上传失败") }
            }
        }
    }

    fun uploadVideo(bytes: ByteArray) {
        if (_state.value.uploadingVideo) return
        _state.update { it.copy(uploadingVideo = true, error = null) }
        viewModelScope.launch {
            try {
                val uploadedUrl = client.upload(bytes, fileName = "video.mp4", mime = "video/mp4")
                // A post carries either an image or a video, so the image is dropped here.
                _state.update { it.copy(uploadingVideo = false, videoUrl = uploadedUrl, imageUrl = null) }
            } catch (ex: Exception) {
                _state.update { it.copy(uploadingVideo = false, error = ex.message ?: "视频上传失败") }
            }
        }
    }

    fun clearVideo() { _state.update { it.copy(videoUrl = null) } }
    fun clearImage() { _state.update { it.copy(imageUrl = null) } }

    /**
     * publishedId works as a one-shot signal; resetting it keeps the screen from handling the
     * same post twice.
     */
    fun consumePublished() { _state.update { it.copy(publishedId = null) } }

    fun openComments(post: CommunityPost) {
        // State switches to the new post before the old poll is cancelled. Every update from the
        // old job checks commentPost?.id, so any result it still delivers for the previous post is
        // dropped.
        _state.update { it.copy(commentPost = post, comments = emptyList(), commentsLoading = true) }
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // 首次加载
            try {
                val comments = client.listComments(post.id)
                _state.update {
                    if (it.commentPost?.id == post.id) it.copy(comments = comments, commentsLoading = false)
                    else it
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the job ends it, instead of reaching
                // the generic handler and writing an error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message, commentsLoading = false) }
                // If the first load fails, polling never starts.
                return@launch
            }
            // 每5秒轮询，持续60秒
            repeat(12) {
                delay(5_000)
                val current = _state.value.commentPost
                // Stops early when commentPost was cleared or now points at another post.
                if (current == null || current.id != post.id) return@launch
                try {
                    val comments = client.listComments(post.id)
                    _state.update {
                        if (it.commentPost?.id == post.id) it.copy(comments = comments)
                        else it
                    }
                } catch (_: Exception) {}
            }
        }
    }

    fun closeComments() {
        // Cancelling before clearing state ends polling even if a request is still in flight.
        pollJob?.cancel()
        pollJob = null
        _state.update { it.copy(commentPost = null, comments = emptyList(), commentsLoading = false) }
    }

    suspend fun uploadCommentImage(bytes: ByteArray): String? {
        // Returns null on any failure without touching state, so the caller decides how to react.
        return runCatching { client.upload(bytes, "comment.jpg", "image/jpeg") }.getOrNull()
    }

    fun sendComment(text: String, parentId: Int? = null, imageUrl: String? = null) {
        // Needs an open comment post and no send in progress; otherwise the call is dropped.
        val post = _state.value.commentPost ?: return
        if (_state.value.sending) return
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            try {
                // On success the new comment is appended locally, and that post's comment count in
                // posts goes up by one, for example 7 becomes 8. Neither list is reloaded.
                val created = client.addComment(post.id, text, parentId, imageUrl)
                _state.update {
                    it.copy(
                        sending = false,
                        comments = it.comments + created,
                        posts = it.posts.map { p ->
                            if (p.id == post.id) p.copy(comments = p.comments + 1) else p
                        },
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(sending = false, error = e.message ?: "评论失败") }
            }
        }
    }

    fun uploadAvatar(bytes: ByteArray, onResult: (String?) -> Unit) {
        _state.update { it.copy(savingProfile = true) }
        viewModelScope.launch {
            try {
                // The upload and the profile update run in sequence, so if the upload fails
                // updateProfile is never called.
                val url = client.upload(bytes)
                // Only the uploaded URL is passed, as avatarUrl, with null nickname and avatar.
                val me = client.updateProfile(null, null, url)
                _state.update { it.copy(savingProfile = false, me = me) }
                refresh()
                onResult(null)
            } catch (e: Exception) {
                _state.update { it.copy(savingProfile = false) }
                onResult(e.message ?: "头像上传失败")
            }
        }
    }

    fun loadConversations() {
        viewModelScope.launch {
            try {
                val list = client.listConversations()
                _state.update { it.copy(conversations = list) }
            } catch (_: Exception) {}
        }
    }

    fun openFollowers(userId: Int) {
        _state.update { it.copy(followersLoading = true, followers = emptyList()) }
        viewModelScope.launch {
            // A failure gives an empty list and sets no error.
            val users = runCatching { client.listFollowers(userId) }.getOrDefault(emptyList())
            _state.update { it.copy(followersLoading = false, followers = users) }
        }
    }

    fun closeFollowers() {
        _state.update { it.copy(followers = emptyList()) }
    }

    fun openMyReports() {
        _state.update { it.copy(reportsLoading = true) }
        viewModelScope.launch {
            // Same pattern as openFollowers: a failure becomes an empty myReports.
            val reports = runCatching { client.listMyReports() }.getOrDefault(emptyList())
            _state.update { it.copy(reportsLoading = false, myReports = reports) }
        }
    }

    fun closeMyReports() {
        _state.update { it.copy(myReports = emptyList()) }
    }

    fun openDm(userId: Int) {
        // A placeholder Peer with the given id and an empty name fills dmPeer until the server's
        // peer arrives, so dmPeer?.userId already matches when pollDm checks it.
        _state.update {
            it.copy(
                dmPeer = Peer(userId, "", "🐱", null), dmMessages = emptyList(),
                error = null
            )
        }
        viewModelScope.launch {
            try {
                val (peer, msgs) = client.listMessages(userId)
                _state.update { it.copy(dmPeer = peer, dmMessages = msgs) }
                // Polling starts only after the first load succeeds.
                pollDm(userId)
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun closeDm() {
        dmPoll?.cancel()
        _state.update { it.copy(dmPeer = null, dmMessages = emptyList()) }
        // Reloads the conversation list after the thread is closed.
        loadConversations()
    }

    // Refreshes the open conversation every 4 s, 24 times, while it stays open
    private fun pollDm(userId: Int) {
        dmPoll?.cancel()
        dmPoll = viewModelScope.launch {
            repeat(24) {
                delay(4000)
                // On each tick the loop stops if the open conversation changed or was closed. At
                // most this gives 24 × 4 s = 96 s of polling after the first load.
                if (_state.value.dmPeer?.userId != userId) return@launch
                // Failed ticks are skipped without setting error.
                runCatching { client.listMessages(userId) }
                    .onSuccess { (peer, msgs) ->
                        _state.update { it.copy(dmPeer = peer, dmMessages = msgs) }
                    }
            }
        }
    }

    fun sendDm(text: String) {
        val peer = _state.value.dmPeer ?: return
        if (_state.value.dmSending) return
        _state.update { it.copy(dmSending = true) }
        viewModelScope.launch {
            try {
                client.sendMessage(peer.userId, text)
                // After sending, the whole conversation is fetched again instead of appending the
                // text locally.
                val (p, msgs) = client.listMessages(peer.userId)
                _state.update { it.copy(dmPeer = p, dmMessages = msgs, dmSending = false) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message, dmSending = false) }
            }
        }
    }

    /** 用验证码重置密码 · onResult(null)=成功 / (msg)=失败 */
    fun resetPassword(phone: String, code: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            // State is not touched; the result goes only to onResult.
            try { client.resetPassword(phone, code, password); onResult(null) }
            catch (e: Exception) { onResult(e.message ?: "重置失败") }
        }
    }
}
