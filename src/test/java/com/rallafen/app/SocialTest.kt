/*
 * Tests moments, other users' pages, follows, follower lists and private messages in
 * CommunityViewModel. someone() creates another user by publishing with a fresh client, and
 * returns that client together with the post's userId, since a post is where the user id can be
 * read. Each test drives the view model and waits on its state, with some steps done from the
 * other client in between.
 */
package com.rallafen.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocialTest : BackendTest() {

    /** Someone with a post, so their user id can be read off the feed. */
    private fun someone(): Pair<com.rallafen.app.data.CommunityClient, Int> {
        val c = stranger()
        // The nanosecond clock makes each post's content distinct.
        return c to io { c.publish("我是${System.nanoTime()}", "猫") }.userId
    }

    @Test
    fun momentsWithAndWithoutAPictureAreListedAndDeleted() {
        val vm = viewModel()
        val a = Result<String?>()
        // A public moment with no image.
        vm.addMoment("第一次洗澡", null, "public", a.set)
        assertNull(a.get())
        val b = Result<String?>()
        // A moment visible to friends, with image bytes uploaded in the same call.
        vm.addMomentWithImage("晒太阳", byteArrayOf(5, 5), "friends", b.set)
        assertNull(b.get())
        val moments = vm.waitFor { it.moments.size == 2 }.moments
        // Moments are listed newest first, so the one with the picture is at index 0.
        assertEquals("晒太阳", moments[0].content)
        assertTrue(moments[0].imageUrl!!.startsWith(Backend.url))
        assertNull(moments[1].imageUrl)
        val empty = Result<String?>()
        vm.addMoment(" ", null, "public", empty.set)
        // Blank content is rejected with a message.
        assertEquals("写点什么再发布吧", empty.get())
        vm.deleteMoment(moments[1].id)
        vm.waitFor { it.moments.size == 1 }
    }

    @Test
    fun anotherUsersPageFollowAndUnfollow() {
        val (them, id) = someone()
        // One public moment and one for friends only, created by the other user.
        io { them.createMoment("公开的", null, "public"); them.createMoment("好友可见", null, "friends") }
        val vm = viewModel()
        vm.openUser(id)
        val page = vm.waitFor { it.viewingUser?.id == id }
        // A viewer who is not a friend sees only the public moment.
        assertEquals(listOf("公开的"), page.viewingMoments.map { it.content })
        assertFalse(page.viewingUser!!.isFollowing)

        vm.toggleFollow(id)
        // Following updates both the open page's flag and the user's own following list.
        val followed = vm.waitFor { it.viewingUser?.isFollowing == true && it.following.any { f -> f.id == id } }
        assertEquals(1, followed.viewingUser!!.followerCount)
        vm.toggleFollow(id)
        vm.waitFor { it.viewingUser?.isFollowing == false && it.following.none { f -> f.id == id } }
        vm.closeUser()
        assertNull(vm.state.value.viewingUser)
    }

    @Test
    fun followersListMarksMeAndWhomIFollowBack() {
        val (a, aId) = someone()
        val (_, bId) = someone()
        // a follows b before the view model's user does.
        io { a.toggleFollow(bId) }
        val vm = viewModel()
        vm.toggleFollow(bId)
        vm.toggleFollow(aId)
        // Both follows are sent back to back, so the test waits until both appear.
        vm.waitFor { it.following.size == 2 }
        vm.openFollowers(bId)
        val list = vm.waitFor { !it.followersLoading && it.followers.size == 2 }.followers
        // a is marked as followed because the user followed a just above.
        assertTrue(list.single { it.id == aId }.isFollowing)
        // The user's own entry in b's follower list is marked with isMe.
        assertTrue(list.single { it.isMe }.id != aId)
        vm.closeFollowers()
        // Closing the list also empties it.
        assertTrue(vm.state.value.followers.isEmpty())

        // 0 stands for me: my own followers
        io { a.toggleFollow(list.single { it.isMe }.id) }
        vm.openFollowers(0)
        // Only a follows the user.
        assertEquals(listOf(aId), vm.waitFor { !it.followersLoading && it.followers.isNotEmpty() }.followers.map { it.id })
    }

    @Test
    fun privateMessagesInboxConversationAndUnread() {
        val (them, id) = someone()
        val vm = viewModel()
        vm.openDm(id)
        // The conversation is ready once the peer's nickname has loaded.
        vm.waitFor { it.dmPeer?.nickname?.isNotEmpty() == true }
        vm.sendDm("你好呀")
        vm.waitFor { it.dmMessages.size == 1 && !it.dmSending }
        vm.closeDm()
        assertNull(vm.state.value.dmPeer)
        // closing reloads the inbox: my message is the last one
        vm.waitFor { it.conversations.singleOrNull()?.fromMe == true }

        // The other side reads the user's id from its own inbox, which holds this single
        // conversation.
        val myId = io { them.listConversations() }.single().userId
        io { them.sendMessage(myId, "你好！"); them.sendMessage(myId, "在吗") }
        vm.loadConversations()
        // Two incoming messages leave an unread count of 2, with the latest text as the last
        // message.
        val c = vm.waitFor { it.conversations.firstOrNull()?.unread == 2 }.conversations.single()
        assertEquals("在吗", c.last)
        assertFalse(c.fromMe)
        vm.openDm(id)
        // Messages run oldest first: the user's own message, then the two replies.
        assertEquals(listOf(true, false, false), vm.waitFor { it.dmMessages.size == 3 }.dmMessages.map { it.fromMe })
        vm.closeDm()
        // Opening the conversation marked it read, so the reloaded inbox shows 0 unread.
        vm.waitFor { it.conversations.single().unread == 0 }
    }
}
