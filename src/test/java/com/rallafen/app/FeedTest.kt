/*
 * Tests the community feed in CommunityViewModel: loading, the error banner and retry, likes with
 * rollback, comments, publishing media, reports and deletion. Posts from another user come from
 * stranger(), a CommunityClient with a random device id. Some tests move the app to a dead or
 * silent address by writing base_url straight into the "rallafen" preferences, which the view
 * model picks up on its next request.
 */
package com.rallafen.app

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest : BackendTest() {

    @Test
    fun feedLoadsPostsWithTheirFields() {
        // The post is published before the view model exists, so the first load already holds it.
        val post = stranger().let { io { it.publish("今天去公园", "柯基") } }
        val vm = viewModel()
        val shown = vm.waitFor { s -> s.posts.any { it.id == post.id } }.posts.first { it.id == post.id }
        assertEquals("柯基", shown.petTag)
        assertEquals("刚刚", shown.timeAgo)
        // A post published through another client is not marked as the user's own.
        assertFalse(shown.isMine)
        assertNull(vm.state.value.error)
    }

    @Test
    fun feedErrorShowsTheBannerAndRefreshRetries() {
        // commit() writes synchronously, so the constructor below already reads the dead address.
        app.getSharedPreferences("rallafen", 0).edit().putString("base_url", "http://127.0.0.2:1").commit()
        val vm = CommunityViewModel(app)
        assertNotNull(vm.waitFor { it.error != null }.error)
        // Restoring the address through setBaseUrl and then refreshing clears the banner.
        ChatViewModel(app).setBaseUrl(Backend.url)
        vm.refresh()
        vm.waitFor { it.error == null && !it.loading }
    }

    @Test
    fun likeAndUnlikeChangeTheCountAndAFailedLikeRollsBack() {
        val post = io { stranger().publish("点个赞吧", "猫") }
        val vm = viewModel()
        vm.waitFor { s -> s.posts.any { it.id == post.id } }
        // The other user's like puts the server's count at 1 before this one is sent.
        io { stranger().toggleLike(post.id) } // someone else likes it meanwhile
        vm.toggleLike(post.id)
        // the server's count replaces the optimistic one
        vm.waitFor { s -> s.posts.first { it.id == post.id }.let { it.liked && it.likes == 2 } }
        vm.toggleLike(post.id)
        // Unliking brings the count to 1, because the other user's like remains.
        vm.waitFor { s -> s.posts.first { it.id == post.id }.let { !it.liked && it.likes == 1 } }

        // A server that takes the request and never answers, so the optimistic count stays until it closes.
        ServerSocket(0).use { silent ->
            app.getSharedPreferences("rallafen", 0).edit().putString("base_url", "http://127.0.0.2:${silent.localPort}").commit()
            vm.toggleLike(post.id)
            // The optimistic +1 is already in state before any answer: 1 + 1 = 2.
            assertEquals(2, vm.state.value.posts.first { it.id == post.id }.likes) // optimistic
        }
        val s = vm.waitFor { it.error != null }
        assertEquals("点赞失败，请检查网络", s.error)
        // Once the silent socket closes, the like fails, the error is set and the count returns to
        // 1.
        assertEquals(1, s.posts.first { it.id == post.id }.likes)
    }

    @Test
    fun commentsReplyAndPictureAppearAndCountUp() {
        val post = io { stranger().publish("求评论", "") }
        val vm = viewModel()
        vm.openComments(vm.waitFor { s -> s.posts.any { it.id == post.id } }.posts.first { it.id == post.id })
        vm.waitFor { !it.commentsLoading }
        vm.sendComment("好可爱")
        val first = vm.waitFor { it.comments.size == 1 && !it.sending }.comments[0]
        // uploadCommentImage suspends and returns the uploaded URL, which the next comment then
        // carries.
        val url = io { vm.uploadCommentImage(byteArrayOf(1, 2, 3)) }
        assertNotNull(url)
        vm.sendComment("同意", parentId = first.id, imageUrl = url)
        val reply = vm.waitFor { it.comments.size == 2 && !it.sending }.comments[1]
        assertEquals(first.id, reply.parentId)
        assertTrue(reply.imageUrl!!.startsWith(Backend.url + "/uploads/"))
        // The post's comment count includes the reply: 2.
        assertEquals(2, vm.state.value.posts.first { it.id == post.id }.comments)
        vm.closeComments()
        assertNull(vm.state.value.commentPost)
    }

    @Test
    fun publishWithAPictureThenWithAVideo() {
        val vm = viewModel()
        vm.uploadImage(byteArrayOf(9, 9, 9))
        vm.waitFor { it.imageUrl != null }
        vm.publish("晒猫", "猫")
        val id = vm.waitFor { it.publishedId != null }.publishedId
        val withPicture = vm.waitFor { s -> s.posts.any { it.id == id } }.posts.first { it.id == id }
        assertTrue(withPicture.isMine && withPicture.imageUrl!!.startsWith(Backend.url))
        // The served image is downloaded and compared with the uploaded bytes. Mapping the result
        // to a word gives a readable failure.
        assertEquals("mine", io { java.net.URL(withPicture.imageUrl).readBytes() }.let { if (it.contentEquals(byteArrayOf(9, 9, 9))) "mine" else "other" })
        // publishedId is cleared before the second publish.
        vm.consumePublished()

        vm.uploadImage(byteArrayOf(1))
        vm.waitFor { it.imageUrl != null }
        vm.uploadVideo(byteArrayOf(0, 0, 0, 24))
        val s = vm.waitFor { it.videoUrl != null }
        // Uploading a video dropped the pending image.
        assertNull("a post carries an image or a video", s.imageUrl)
        vm.publish("遛狗视频", "狗")
        // The wait excludes the first id, so it cannot pass on the earlier post.
        val videoId = vm.waitFor { it.publishedId != null && it.publishedId != id }.publishedId
        val video = vm.waitFor { st -> st.posts.any { it.id == videoId } }.posts.first { it.id == videoId }
        assertTrue(video.videoUrl!!.endsWith(".mp4"))
        assertNull(video.imageUrl)
    }

    @Test
    fun reportIsOncePerPersonAndThreeReportsTakeThePostDown() {
        val post = io { stranger().publish("可疑广告", "") }
        val vm = viewModel()
        val first = Result<String?>()
        vm.reportPost(post.id, "广告营销", first.set)
        // A null means the first report was accepted.
        assertNull(first.get())
        val again = Result<String?>()
        vm.reportPost(post.id, "其他", again.set)
        // The same user reporting the same post again is refused with a message.
        assertEquals("你已经举报过这个帖子了", again.get())

        vm.openMyReports()
        // single() requires exactly one report of the user's own.
        val mine = vm.waitFor { !it.reportsLoading && it.myReports.isNotEmpty() }.myReports.single()
        assertEquals(post.id, mine.postId)
        assertFalse(mine.handled)

        // Each stranger() is a new device and so a new user, which brings the total to three
        // reports.
        io { stranger().reportPost(post.id, "其他"); stranger().reportPost(post.id, "其他") }
        vm.refresh()
        // After the third report the post is gone from the refreshed feed.
        vm.waitFor { s -> s.posts.none { it.id == post.id } }
        vm.openMyReports()
        assertTrue(vm.waitFor { s -> s.myReports.singleOrNull()?.handled == true }.myReports[0].result == "已下架")
    }

    @Test
    fun onlyMyOwnPostIsDeleted() {
        val theirs = io { stranger().publish("别人的帖子", "") }
        val vm = viewModel()
        vm.publish("我的帖子", "")
        val mine = vm.waitFor { it.publishedId != null }.publishedId!!
        vm.deletePost(theirs.id)
        // Deleting another user's post sets an error instead of removing it.
        assertEquals("只能删除自己的帖子", vm.waitFor { it.error != null }.error)
        vm.deletePost(mine)
        // Only the user's own post disappears, and the other one stays in the feed.
        vm.waitFor { s -> s.posts.none { it.id == mine } && s.posts.any { it.id == theirs.id } }
    }
}
