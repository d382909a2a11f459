/*
 * Wraps a remote HTTP/JSON service: community posts, comments and reports, account sign-up and
 * login, profile, pet record, lab reports and trends, reminders, moments, follows, invites, direct
 * messages and version checks. Each suspend method moves to Dispatchers.IO, builds a request
 * through req, runs it synchronously on the shared OkHttpClient inside use so the response is
 * closed, and maps the JSON body onto app data objects. Most methods throw IllegalStateException
 * through error() on a non-2xx status, carrying the server's "reason" text or the status code,
 * while checkVersion, listFollowers and listMyReports return null or an empty list instead. Server
 * paths that start with "/" are made absolute by prefixing baseUrl with its trailing slashes
 * removed. The client keeps no mutable state and token is fixed at construction, so switching
 * accounts means building a new instance.
 */
package com.rallafen.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程社区 API 客户端。
 * baseUrl 为服务端根地址，deviceId 随每个请求以 X-Device-Id 头发送。
 */
class CommunityClient(
    internal val baseUrl: String,
    private val deviceId: String,
    private val token: String? = null,
) {
    /**
     * One client is shared by every call, so connections are pooled across requests. A connect
     * that stalls past 10 s, or a response read that stalls past 60 s, ends in an IOException from
     * execute(), which no method here catches, so it reaches the caller.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    internal fun req(path: String): Request.Builder {
        val b = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("X-Device-Id", deviceId)
        // 有登录 token 时走真实账号
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        return b
    }

    private fun parsePost(o: JSONObject): CommunityPost {
        val rel = if (o.isNull("image_url")) null else o.optString("image_url")
        // 真实图片 URL 以 / 或 http 开头；其它非空值原样放进 imageEmoji，留给 UI 判别
        val realImage = rel?.let { if (it.startsWith("/")) baseUrl.trimEnd('/') + it else if (it.startsWith("http")) it else null }
        // A blank string fails both the URL test above and isNotBlank here, so a post with
        // image_url "" ends up with neither an image nor an emoji.
        val emoji = rel?.takeIf { it.isNotBlank() && !it.startsWith("/") && !it.startsWith("http") }
        // 视频同理：/ 或 http 开头的是真实 URL
        val videoRel = if (o.isNull("video_url")) null else o.optString("video_url")
        // Unlike the image field, there is no fallback for video, so any value that is neither "/"
        // nor "http" prefixed is dropped to null.
        val realVideo = videoRel?.let {
            val u = if (it.startsWith("/") || it.startsWith("http")) it else null
            u?.let { r -> if (r.startsWith("/")) baseUrl.trimEnd('/') + r else r }
        }
        // Missing strings come back from optString as "", and missing numbers and flags as 0 and
        // false. avatarUrl and videoPoster are kept only when they start with "/", so an absolute
        // avatar or poster URL is dropped, although an absolute image or video URL is kept.
        return CommunityPost(
            id = o.optInt("id"),
            userId = o.optInt("user_id"),
            nickname = o.optString("nickname"),
            avatar = o.optString("avatar", ""),
            avatarUrl = o.optString("avatar_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
            petTag = o.optString("pet_tag"),
            content = o.optString("content"),
            imageUrl = realImage,
            videoUrl = realVideo,
            videoPoster = if (o.isNull("video_poster")) null else o.optString("video_poster").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
            imageEmoji = emoji,
            likes = o.optInt("likes"),
            comments = o.optInt("comments"),
            liked = o.optBoolean("liked"),
            timeAgo = o.optString("time_ago"),
            isMine = o.optBoolean("is_mine"),
        )
    }

    /** 拉取帖子列表，返回 (帖子, 下一页游标 cursor)。 */
    suspend fun list(cursor: Int = 0, limit: Int = 20): Pair<List<CommunityPost>, Int> = withContext(Dispatchers.IO) {
        // The cursor and limit go into the query string unchanged, and cursor 0 asks for the first
        // page. The caller passes the returned next cursor into the following call.
        http.newCall(req("/api/community/posts?cursor=$cursor&limit=$limit").get().build())
            .execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // The body is read before the status check so it is consumed inside use. A failure
                // message is only the status code, for example "404".
                if (!resp.isSuccessful) error("${resp.code}")
                val j = JSONObject(body)
                // A response without a "posts" array gives an empty list with cursor 0.
                val arr = j.optJSONArray("posts") ?: return@use Pair(emptyList(), 0)
                val list = ArrayList<CommunityPost>(arr.length())
                for (i in 0 until arr.length()) list.add(parsePost(arr.getJSONObject(i)))
                // A missing next_cursor also reads as 0.
                Pair(list, j.optInt("next_cursor"))
            }
    }

    /**
     * Creates a post and returns the server's stored copy, parsed with parsePost, so URLs in the
     * result are already absolute.
     */
    suspend fun publish(content: String, petTag: String = "", imageUrl: String? = null, videoUrl: String? = null): CommunityPost =
        withContext(Dispatchers.IO) {
            // Null imageUrl or videoUrl leaves the key out of the body. content and pet_tag are
            // always sent, and an empty petTag is sent as "".
            val body = JSONObject().apply {
                put("content", content)
                put("pet_tag", petTag)
                if (imageUrl != null) put("image_url", imageUrl)
                if (videoUrl != null) put("video_url", videoUrl)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/community/posts").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // runCatching absorbs the JSONException thrown when the error body is not
                    // JSON, for example an empty or HTML page, and ifBlank turns an empty reason
                    // into null. So a 400 with {"reason":"too long"} throws "too long", while a
                    // 502 with an HTML body throws "502".
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                // getJSONObject throws JSONException when "post" is missing, unlike the lenient
                // opt calls inside parsePost.
                parsePost(JSONObject(text).getJSONObject("post"))
            }
        }

    /** 切换点赞：返回 (liked, likes) */
    suspend fun toggleLike(id: Int): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
        // OkHttp requires a request body for POST, so an empty byte array with no content type is
        // sent. The returned pair is the server's state after toggling, not a local flip, so the
        // UI can overwrite its copy with it.
        http.newCall(req("/api/community/posts/$id/like")
            .post(ByteArray(0).toRequestBody(null)).build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("${resp.code}")
            val j = JSONObject(body)
            Pair(j.optBoolean("liked"), j.optInt("likes"))
        }
    }

    /** 上传动态图/视频，返回服务器 URL */
    suspend fun upload(bytes: ByteArray, fileName: String = "post.jpg", mime: String = "image/jpeg"): String =
        withContext(Dispatchers.IO) {
            // Sends a single multipart form field named "file". toMediaType throws
            // IllegalArgumentException on a malformed mime string before any request is made.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
                .build()
            // Only the status code is reported on failure here; any server reason text is not
            // read.
            http.newCall(req("/api/upload").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error("${resp.code}")
                // The URL is returned exactly as the server sent it, without the baseUrl prefixing
                // the parse helpers apply, and as "" when the key is absent.
                JSONObject(text).optString("url")
            }
        }

    /** 取当前用户资料。 */
    suspend fun getMe(): UserProfile = withContext(Dispatchers.IO) {
        // The field mapping is the same as in parseProfile. username and phone become null for a
        // JSON null and for a blank string alike.
        http.newCall(req("/api/user/me").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("${resp.code}")
            val j = JSONObject(body)
            UserProfile(
                nickname = j.optString("nickname"),
                avatar = j.optString("avatar", ""),
                postCount = j.optInt("post_count"),
                username = if (j.isNull("username")) null else j.optString("username").takeIf { it.isNotBlank() },
                phone = if (j.isNull("phone")) null else j.optString("phone").takeIf { it.isNotBlank() },
                avatarUrl = j.optString("avatar_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
            )
        }
    }

    /** 更新资料，传 null 的字段不提交。 */
    suspend fun updateProfile(nickname: String?, avatar: String?, avatarUrl: String? = null, username: String? = null): UserProfile =
        withContext(Dispatchers.IO) {
            // Only non-null arguments are written, so passing null leaves that field unchanged on
            // the server, while an empty string is sent and submitted as a value.
            val body = JSONObject().apply {
                if (nickname != null) put("nickname", nickname)
                if (avatar != null) put("avatar", avatar)
                if (avatarUrl != null) put("avatar_url", avatarUrl)
                if (username != null) put("username", username)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/user/profile").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                // The reply wraps the updated profile under "profile". A missing key throws
                // JSONException.
                val j = JSONObject(text).getJSONObject("profile")
                UserProfile(
                    nickname = j.optString("nickname"),
                    avatar = j.optString("avatar", ""),
                    postCount = j.optInt("post_count"),
                    username = if (j.isNull("username")) null else j.optString("username").takeIf { it.isNotBlank() },
                    phone = if (j.isNull("phone")) null else j.optString("phone").takeIf { it.isNotBlank() },
                    avatarUrl = j.optString("avatar_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
                )
            }
        }

    // ---- 我家毛孩档案 ----

    private fun parsePet(o: JSONObject): PetProfile = PetProfile(
        name = o.optString("name"),
        species = o.optString("species", ""),
        avatarUrl = o.optString("avatar_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
        breed = o.optString("breed"),
        birthday = o.optString("birthday"),
        weight = if (o.isNull("weight")) null else o.optDouble("weight"),
        gender = o.optString("gender", ""),
        note = o.optString("note"),
    )

    /** 取我的毛孩；无档案返回 null。 */
    suspend fun getPet(): PetProfile? = withContext(Dispatchers.IO) {
        // "pet" may be JSON null or absent; isNull is true for both, so either gives null rather
        // than an exception.
        http.newCall(req("/api/pet").get().build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("${resp.code}")
            val j = JSONObject(text)
            if (j.isNull("pet")) null else parsePet(j.getJSONObject("pet"))
        }
    }

    /** 保存我的毛孩档案，返回服务端存下的档案。 */
    suspend fun savePet(pet: PetProfile): PetProfile = withContext(Dispatchers.IO) {
        // The six text fields are always sent, even when empty. avatarUrl and weight are left out
        // when null. A pet read through getPet carries the already-prefixed absolute avatarUrl,
        // and that absolute string is what gets sent back here.
        val body = JSONObject().apply {
            put("name", pet.name); put("species", pet.species); put("breed", pet.breed)
            put("birthday", pet.birthday); put("gender", pet.gender); put("note", pet.note)
            pet.avatarUrl?.let { put("avatar_url", it) }
            pet.weight?.let { put("weight", it) }
        }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(req("/api/pet").post(body).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                error(reason ?: "${resp.code}")
            }
            parsePet(JSONObject(text).getJSONObject("pet"))
        }
    }

    // ---- 化验单 ----

    /** 保存一次诊断解读为化验单，返回服务端给出的编号。 */
    suspend fun saveLabReport(reportDate: String, items: List<LabItem>, abnormal: List<String>, interpretation: String, confidence: Double): Int =
        withContext(Dispatchers.IO) {
            // Each LabItem becomes an object with name, value, unit and flag, in list order.
            val body = JSONObject().apply {
                put("report_date", reportDate)
                put("items", JSONArray().apply {
                    items.forEach { item ->
                        put(JSONObject().apply {
                            put("name", item.name); put("value", item.value)
                            put("unit", item.unit); put("flag", item.flag)
                        })
                    }
                })
                // JSONArray wraps the string list directly, one JSON string per entry.
                put("abnormal", JSONArray(abnormal))
                put("interpretation", interpretation)
                // org.json rejects a NaN or infinite double with JSONException, so such a
                // confidence fails here before any request is sent.
                put("confidence", confidence)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/lab-reports").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                // A reply without "id" yields 0.
                JSONObject(text).optInt("id")
            }
        }

    /** 化验单列表。 */
    suspend fun listLabReports(): List<LabReportSummary> = withContext(Dispatchers.IO) {
        // A missing "reports" array gives an empty list; a non-object entry in the array makes
        // getJSONObject throw.
        http.newCall(req("/api/lab-reports").get().build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("${resp.code}")
            val arr = JSONObject(text).optJSONArray("reports") ?: return@use emptyList()
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Arguments are positional: id, report date, abnormal count and item count, each 0
                // or "" when missing.
                LabReportSummary(o.optInt("id"), o.optString("report_date"), o.optInt("abnormal_count"), o.optInt("item_count"))
            }
        }
    }

    /** 取一份化验单详情。 */
    suspend fun getLabReport(id: Int): LabReportDetail = withContext(Dispatchers.IO) {
        // A missing "report" object throws, while missing items or abnormal arrays fall back to
        // empty arrays, so a bare report still parses.
        http.newCall(req("/api/lab-reports/$id").get().build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("${resp.code}")
            val o = JSONObject(text).getJSONObject("report")
            val items = o.optJSONArray("items") ?: JSONArray()
            val abnormal = o.optJSONArray("abnormal") ?: JSONArray()
            LabReportDetail(
                id = o.optInt("id"),
                reportDate = o.optString("report_date"),
                items = parseLabItems(items),
                abnormal = (0 until abnormal.length()).map { abnormal.optString(it) },
                interpretation = o.optString("interpretation"),
            )
        }
    }

    /** 注册，返回 (token, 新账号 profile)。 */
    suspend fun register(username: String, password: String, nickname: String): Pair<String, UserProfile> =
        withContext(Dispatchers.IO) {
            // Sends the credentials and nickname as JSON. A failure throws the server reason or
            // the status code.
            val body = JSONObject().apply {
                put("username", username)
                put("password", password)
                put("nickname", nickname)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/auth/register").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                val j = JSONObject(text)
                // token is "" when absent. The profile object is required and parsed by
                // parseProfile.
                Pair(j.optString("token"), parseProfile(j.getJSONObject("profile")))
            }
        }

    /**
     * Shared by register, login, bindPhone and phoneLogin. Blank or null username and phone map to
     * null, and avatar_url is kept only as a relative path, prefixed with baseUrl.
     */
    internal fun parseProfile(p: JSONObject) = UserProfile(
        nickname = p.optString("nickname", ""),
        avatar = p.optString("avatar", ""),
        postCount = p.optInt("post_count"),
        username = if (p.isNull("username")) null else p.optString("username").takeIf { it.isNotBlank() },
        phone = if (p.isNull("phone")) null else p.optString("phone").takeIf { it.isNotBlank() },
        avatarUrl = p.optString("avatar_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
    )

    /** 登录，返回 (token, profile)。调用方负责把 token 存起来。 */
    suspend fun login(username: String, password: String): Pair<String, UserProfile> =
        withContext(Dispatchers.IO) {
            // This instance keeps the token it was built with, so later calls on it still use the
            // old credentials or none.
            val body = JSONObject().apply {
                put("username", username)
                put("password", password)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/auth/login").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                val j = JSONObject(text)
                Pair(j.optString("token"), parseProfile(j.getJSONObject("profile")))
            }
        }

    /** 化验指标趋势。 */
    suspend fun getTrend(): List<TrendItem> = withContext(Dispatchers.IO) {
        // On failure the exception carries an empty message, so neither the status code nor a
        // reason reaches the caller.
        http.newCall(req("/api/lab-reports/trend").get().build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("")
            // Each item holds a name, a unit, optional reference bounds and a list of dated
            // points.
            val arr = JSONObject(text).optJSONArray("items") ?: return@use emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A JSON null bound becomes null rather than 0, so a missing bound stays distinct
                // from a real zero. A point without "value" reads as NaN from optDouble.
                val pts = o.optJSONArray("points") ?: JSONArray()
                TrendItem(
                    o.optString("name"),
                    o.optString("unit"),
                    if (o.isNull("ref_low")) null else o.optDouble("ref_low"),
                    if (o.isNull("ref_high")) null else o.optDouble("ref_high"),
                    (0 until pts.length()).map { j ->
                        val p = pts.getJSONObject(j); TrendPoint(p.optString("date"), p.optDouble("value"))
                    },
                )
            }
        }
    }

    /**
     * A null parent_id marks a top-level comment, and a number is the id of the comment being
     * replied to. imageUrl and avatarUrl are kept only when they are relative and are then
     * prefixed.
     */
    internal fun parseComment(o: JSONObject): Comment = Comment(
        id = o.optInt("id"),
        nickname = o.optString("nickname"),
        avatar = o.optString("avatar", ""),
        avatarUrl = o.optString("avatar_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
        content = o.optString("content"),
        timeAgo = o.optString("time_ago"),
        parentId = if (o.isNull("parent_id")) null else o.optInt("parent_id"),
        imageUrl = if (o.isNull("image_url")) null else o.optString("image_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
    )

    /**
     * A missing "comments" array gives an empty list.
     */
    suspend fun listComments(postId: Int): List<Comment> = withContext(Dispatchers.IO) {
        http.newCall(req("/api/community/posts/$postId/comments").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("${resp.code}")
            val arr = JSONObject(body).optJSONArray("comments") ?: return@use emptyList()
            (0 until arr.length()).map { parseComment(arr.getJSONObject(it)) }
        }
    }

    /**
     * parentId, when given, makes the new comment a reply. A null parentId or imageUrl is left out
     * of the body.
     */
    suspend fun addComment(postId: Int, content: String, parentId: Int? = null, imageUrl: String? = null): Comment =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("content", content)
                if (parentId != null) put("parent_id", parentId)
                if (imageUrl != null) put("image_url", imageUrl)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/community/posts/$postId/comments").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                // The reply must contain a "comment" object; otherwise getJSONObject throws.
                parseComment(JSONObject(text).getJSONObject("comment"))
            }
        }

    /** 发验证码，返回服务端回传的 code。 */
    suspend fun sendCode(phone: String): String = withContext(Dispatchers.IO) {
        // Only the phone number is sent. A missing "code" field in the reply yields "".
        val body = JSONObject().apply { put("phone", phone) }
            .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(req("/api/auth/send-code").post(body).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                error(reason ?: "${resp.code}")
            }
            JSONObject(text).optString("code")
        }
    }

    /** 给当前登录用户绑定手机号，返回更新后的 profile。 */
    suspend fun bindPhone(phone: String, code: String): UserProfile =
        withContext(Dispatchers.IO) {
            // Sends the phone together with the code obtained through sendCode. The updated
            // profile comes back under "profile".
            val body = JSONObject().apply {
                put("phone", phone)
                put("code", code)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/user/phone").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                parseProfile(JSONObject(text).getJSONObject("profile"))
            }
        }

    /** 我的邀请码与好友数。 */
    suspend fun getInvite(): Pair<String, Int> = withContext(Dispatchers.IO) {
        // Returns (code, friends). A missing code is "" and a missing count is 0. A failure throws
        // with an empty message.
        http.newCall(req("/api/invite").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("")
            val o = JSONObject(body); Pair(o.optString("code"), o.optInt("friends"))
        }
    }

    /** 兑换好友的邀请码，返回服务端的提示文字。 */
    suspend fun redeemInvite(code: String): String = withContext(Dispatchers.IO) {
        // The reply's "message" text is returned as is, or "" when absent.
        val body = JSONObject().apply { put("code", code) }
            .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(req("/api/invite/redeem").post(body).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                error(reason ?: "${resp.code}")
            }
            JSONObject(text).optString("message")
        }
    }

    /** 好友列表（头像 + 昵称）。 */
    suspend fun listFriends(): List<String> = withContext(Dispatchers.IO) {
        // Each friend is flattened to one display string, avatar then nickname, with a space
        // between. A missing avatar leaves a leading space.
        http.newCall(req("/api/friends").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("读取好友失败")
            val arr = JSONObject(body).optJSONArray("friends") ?: return@use emptyList()
            (0 until arr.length()).map {
                val f = arr.getJSONObject(it); "${f.optString("avatar", "")} ${f.optString("nickname")}"
            }
        }
    }

    /** 手机号验证码登录。返回 (token, profile)。 */
    suspend fun phoneLogin(phone: String, code: String): Pair<String, UserProfile> =
        withContext(Dispatchers.IO) {
            // Same reply shape as login: token plus profile. The token is not applied to this
            // client.
            val body = JSONObject().apply {
                put("phone", phone)
                put("code", code)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/auth/phone-login").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                val j = JSONObject(text)
                Pair(j.optString("token"), parseProfile(j.getJSONObject("profile")))
            }
        }

    /**
     * daysLeft is taken from the server rather than computed from nextDate here. Missing numbers
     * read as 0.
     */
    internal fun parseReminder(o: JSONObject): Reminder = Reminder(
        id = o.optInt("id"),
        type = o.optString("type"),
        title = o.optString("title"),
        nextDate = o.optString("next_date"),
        repeatDays = o.optInt("repeat_days"),
        daysLeft = o.optInt("days_left"),
    )

    /** 我的提醒列表（带剩余天数）。 */
    suspend fun listReminders(): List<Reminder> = withContext(Dispatchers.IO) {
        // A failure throws with an empty message. A missing "items" array gives an empty list.
        http.newCall(req("/api/reminders").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("")
            val arr = JSONObject(body).optJSONArray("items") ?: return@use emptyList()
            (0 until arr.length()).map { parseReminder(arr.getJSONObject(it)) }
        }
    }

    /** 新建提醒。 */
    suspend fun addReminder(type: String, title: String, date: String, repeatDays: Int): Reminder =
        withContext(Dispatchers.IO) {
            // date is sent unchanged as next_date, with no format check on this side.
            val body = JSONObject().apply {
                put("type", type)
                put("title", title)
                put("next_date", date)
                put("repeat_days", repeatDays)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/reminders").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                // The created reminder is returned under "item", parsed the same way as the list
                // entries.
                parseReminder(JSONObject(text).getJSONObject("item"))
            }
        }

    /** 标记提醒完成。 */
    suspend fun completeReminder(id: Int) = withContext(Dispatchers.IO) {
        // Sends an empty-bodied POST and returns Unit. The response body is never read.
        http.newCall(req("/api/reminders/$id/done").post(ByteArray(0).toRequestBody(null)).build())
            .execute().use { resp -> if (!resp.isSuccessful) error("") }
    }

    /**
     * visibility falls back to "public" when the key is absent. imageUrl keeps only relative
     * paths, made absolute.
     */
    internal fun parseMoment(o: JSONObject): Moment = Moment(
        id = o.optInt("id"),
        content = o.optString("content"),
        imageUrl = o.optString("image_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
        visibility = o.optString("visibility", "public"),
        timeAgo = o.optString("time_ago"),
    )

    /** 朋友圈列表。 */
    suspend fun listMoments(userId: Int = 0): List<Moment> = withContext(Dispatchers.IO) {
        // userId is always put in the query, including the default 0.
        http.newCall(req("/api/moments?user_id=$userId").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("${resp.code}")
            val arr = JSONObject(body).optJSONArray("items") ?: return@use emptyList()
            (0 until arr.length()).map { parseMoment(arr.getJSONObject(it)) }
        }
    }
    /**
     * Returns the created moment as the server stored it.
     */
    suspend fun createMoment(content: String, imageUrl: String?, visibility: String): Moment =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("content", content)
                // org.json's put with a null value removes the key, so a null imageUrl means
                // image_url is simply absent from the body.
                put("image_url", imageUrl)
                put("visibility", visibility)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/moments").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
                parseMoment(JSONObject(text).getJSONObject("item"))
            }
        }
    /**
     * Sends a DELETE with no body. A failure throws with an empty message.
     */
    suspend fun deleteMoment(id: Int) = withContext(Dispatchers.IO) {
        http.newCall(req("/api/moments/$id").delete().build()).execute().use { resp -> if (!resp.isSuccessful) error("") }
    }

    /** 他人主页（公开信息：昵称/头像与动态数）。 */
    suspend fun getPublicProfile(userId: Int): PublicProfile = withContext(Dispatchers.IO) {
        // A missing "profile" object throws. The nested pet goes through parsePet and is null when
        // absent or JSON null.
        http.newCall(req("/api/user/$userId/profile").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("读取主页失败")
            val o = JSONObject(body).getJSONObject("profile")
            PublicProfile(
                id = o.optInt("id"), nickname = o.optString("nickname"), avatar = o.optString("avatar", ""),
                avatarUrl = o.optString("avatar_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it },
                joined = o.optString("joined"), postCount = o.optInt("post_count"), momentCount = o.optInt("moment_count"),
                pet = if (o.isNull("pet")) null else parsePet(o.getJSONObject("pet")),
                isFollowing = o.optBoolean("is_following"), followerCount = o.optInt("follower_count"),
            )
        }
    }

    /** 切换关注他人，返回当前是否关注。 */
    suspend fun toggleFollow(userId: Int): Boolean = withContext(Dispatchers.IO) {
        // This inlines the same reason-or-status-code fallback used by the other POST methods.
        http.newCall(req("/api/follow/$userId").post(ByteArray(0).toRequestBody(null)).build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error(runCatching { JSONObject(body).optString("reason") }.getOrNull()?.ifBlank { null } ?: "${resp.code}")
            // A missing "following" key reads as false.
            JSONObject(body).optBoolean("following")
        }
    }

    /**
     * A failure throws with an empty message.
     */
    suspend fun listFollowing(): List<FollowUser> = withContext(Dispatchers.IO) {
        http.newCall(req("/api/following").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("")
            val arr = JSONObject(body).optJSONArray("items") ?: return@use emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Positional fields: id, nickname, avatar and relative-only avatar URL.
                FollowUser(o.optInt("id"), o.optString("nickname"), o.optString("avatar", ""),
                    o.optString("avatar_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it })
            }
        }
    }

    /**
     * Sends a DELETE with no body. A failure throws with an empty message.
     */
    suspend fun deleteReminder(id: Int) = withContext(Dispatchers.IO) {
        http.newCall(req("/api/reminders/$id").delete().build()).execute().use { resp -> if (!resp.isSuccessful) error("") }
    }

    /**
     * The body is read only on failure.
     */
    suspend fun deletePost(id: Int) = withContext(Dispatchers.IO) {
        http.newCall(req("/api/community/posts/$id").delete().build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                val reason = runCatching { JSONObject(resp.body?.string().orEmpty()).optString("reason") }.getOrNull()
                // Unlike most methods, a blank or missing reason gives an empty message here, not
                // the status code.
                error(if (reason.isNullOrBlank()) "" else reason)
            }
        }
    }

    /** 举报帖子，返回服务端给出的举报计数。 */
    suspend fun reportPost(id: Int, reason: String): Int = withContext(Dispatchers.IO) {
        // The reason argument is sent as the report text. The error text below is held in failure
        // because reason is already the parameter.
        val body = JSONObject().apply { put("reason", reason) }
            .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(req("/api/community/posts/$id/report").post(body).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val failure = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                error(failure ?: "${resp.code}")
            }
            // The server's report count is returned, or 0 when absent.
            JSONObject(text).optInt("reports")
        }
    }

    /**
     * Returns Unit. A successful reply body is read but not parsed.
     */
    suspend fun sendMessage(userId: Int, content: String) = withContext(Dispatchers.IO) {
        val body = JSONObject().apply { put("content", content) }
            .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(req("/api/messages/$userId").post(body).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                error(reason ?: "${resp.code}")
            }
        }
    }

    /**
     * A failure throws with an empty message.
     */
    suspend fun listConversations(): List<Conversation> = withContext(Dispatchers.IO) {
        http.newCall(req("/api/messages").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("")
            val arr = JSONObject(body).optJSONArray("items") ?: return@use emptyList()
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Positional fields: user id, nickname, avatar, relative-only avatar URL, last
                // message text, time, unread count and whether the last message is from this user.
                // The inner lambdas name their value u so that it remains the array index.
                Conversation(o.optInt("user_id"), o.optString("nickname"), o.optString("avatar", ""),
                    o.optString("avatar_url").takeIf { u -> u.startsWith("/") }?.let { u -> baseUrl.trimEnd('/') + u },
                    o.optString("last"), o.optString("time_ago"), o.optInt("unread"), o.optBoolean("from_me"))
            }
        }
    }

    /** 与对方的对话：对方信息与消息列表。 */
    suspend fun listMessages(userId: Int): Pair<Peer, List<DmMessage>> = withContext(Dispatchers.IO) {
        // "peer" is required and throws when missing. "items" falls back to an empty array, so a
        // conversation with no messages still returns the peer.
        http.newCall(req("/api/messages/$userId").get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("读取对话失败")
            val j = JSONObject(body)
            val p = j.getJSONObject("peer")
            val peer = Peer(p.optInt("user_id"), p.optString("nickname"), p.optString("avatar", ""),
                p.optString("avatar_url").takeIf { it.startsWith("/") }?.let { baseUrl.trimEnd('/') + it })
            val arr = j.optJSONArray("items") ?: JSONArray()
            val list = (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                DmMessage(o.optInt("id"), o.optString("content"), o.optBoolean("from_me"), o.optString("time_ago"))
            }
            Pair(peer, list)
        }
    }

    /**
     * Returns Unit. Only failure is reported, through the reason-or-status message.
     */
    suspend fun resetPassword(phone: String, code: String, password: String) =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("phone", phone)
                put("code", code)
                put("password", password)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            http.newCall(req("/api/auth/reset-password").post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                    error(reason ?: "${resp.code}")
                }
            }
        }

    /** 远程最新版本；失败返回 null。 */
    suspend fun checkVersion(): VersionInfo? = withContext(Dispatchers.IO) {
        // A non-2xx status or an unparseable body gives null, but an IOException from execute()
        // still propagates.
        http.newCall(req("/api/version").get().build()).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val o = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull() ?: return@use null
            var url = o.optString("downloadUrl", "/download/app.apk")
            if (url.startsWith("/")) url = baseUrl.trimEnd('/') + url
            // Missing versionCode or size read as 0, which callers comparing versions will see as
            // older.
            VersionInfo(o.optInt("versionCode"), o.optString("versionName"), o.optLong("size"), o.optString("notes"), url)
        }
    }

    /** 粉丝列表；请求失败返回空列表。 */
    suspend fun listFollowers(userId: Int): List<UserBrief> = withContext(Dispatchers.IO) {
        // A non-2xx status gives an empty list, but a 2xx reply whose body is not JSON still
        // throws JSONException.
        http.newCall(req("/api/users/$userId/followers").get().build()).execute().use { resp ->
            if (!resp.isSuccessful) return@use emptyList()
            val j = JSONObject(resp.body?.string().orEmpty())
            val arr = j.optJSONArray("items") ?: return@use emptyList()
            (0 until arr.length()).mapNotNull {
                // optJSONObject returns null for non-object entries, and mapNotNull drops them
                // instead of throwing.
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                // Here avatar_url is accepted as relative (prefixed) or absolute (kept as is), and
                // blank becomes null, which is more lenient than the other parsers.
                UserBrief(o.optInt("id"), o.optString("nickname"), o.optString("avatar"),
                    if (o.isNull("avatar_url")) null else o.optString("avatar_url").takeIf { url -> url.isNotBlank() }?.let { url -> if (url.startsWith("/")) baseUrl.trimEnd('/') + url else url },
                    o.optInt("posts"), o.optBoolean("is_following"), o.optBoolean("is_me"), o.optString("followed_at"))
            }
        }
    }

    /** 我的举报记录；请求失败返回空列表。 */
    suspend fun listMyReports(): List<MyReport> = withContext(Dispatchers.IO) {
        // A non-2xx status gives an empty list, while a 2xx reply with a non-JSON body still
        // throws.
        http.newCall(req("/api/community/my-reports").get().build()).execute().use { resp ->
            if (!resp.isSuccessful) return@use emptyList()
            val j = JSONObject(resp.body?.string().orEmpty())
            val arr = j.optJSONArray("items") ?: return@use emptyList()
            (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                // Positional fields: report id, post id, reason, time, post text and author,
                // handled flag and result, then video and image flags.
                MyReport(o.optInt("id"), o.optInt("post_id"), o.optString("reason"),
                    o.optString("time_ago"), o.optString("post_content"), o.optString("post_author"),
                    o.optBoolean("handled"), o.optString("result"),
                    o.optBoolean("has_video"), o.optBoolean("has_image"))
            }
        }
    }
}
