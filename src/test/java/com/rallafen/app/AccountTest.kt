/*
 * Drives CommunityViewModel's account, profile, pet, reminder and invite flows against the backend
 * that BackendTest points the app at. Each test gets its view model from viewModel(), so the first
 * loads have already landed. It then calls a method with a Result's setter as the callback and
 * reads Result.get, which idles the main looper until the callback has fired. In these callbacks a
 * null means success and a string is the message meant for the user. waitFor blocks the same way
 * until a predicate on state holds.
 */
package com.rallafen.app

import com.rallafen.app.data.PetProfile
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest : BackendTest() {
    /**
     * Accounts persist on the one backend that the lazy Backend.url starts, so every registration
     * needs a username not used earlier in the run.
     */
    private fun name() = "u${System.nanoTime()}"

    @Test
    fun registerLogOutAndLogInWithAPassword() {
        val vm = viewModel()
        val user = name()
        val reg = Result<String?>()
        // The nickname given here comes back later in the test, after a fresh password login.
        vm.register(user, "secret1", "豆豆妈", reg.set)
        assertNull(reg.get())
        assertEquals(user, vm.state.value.me?.username)

        vm.logout()
        // Logged out still means a me, but one without a username. Waiting on the username alone
        // would also pass before the new anonymous state arrives, so the condition checks both.
        vm.waitFor { it.me != null && it.me?.username == null }

        val wrong = Result<String?>()
        vm.login(user, "nope!!", wrong.set)
        assertEquals("用户名或密码错误", wrong.get())
        // A failed login reports through the callback and also leaves the same message in
        // authError for the screen.
        assertEquals("用户名或密码错误", vm.state.value.authError)
        val empty = Result<String?>()
        // Blank fields get a message of their own, different from the wrong-password message.
        vm.login("", "", empty.set)
        assertEquals("用户名和密码不能为空", empty.get())

        vm.login(user, "secret1") {}
        assertEquals("豆豆妈", vm.waitFor { it.me?.username == user }.me?.nickname)
        // The successful login clears the authError left by the wrong attempt.
        assertNull(vm.state.value.authError)
    }

    @Test
    fun phoneCodeLoginBindAndResetPassword() {
        val vm = viewModel()
        val user = name()
        // An empty nickname does not block registration.
        vm.register(user, "secret1", "") {}
        vm.waitFor { it.me?.username == user }

        // Appending a random 8-digit number to the 3-digit prefix gives an 11-digit number, for
        // example 138 + 12345678 = 13812345678. A fresh number avoids one already bound by an
        // earlier run.
        val phone = "138" + (10_000_000..99_999_999).random()
        val code = Result<String?>()
        // The code arrives as the second callback argument, so the test reads it without any SMS.
        vm.sendCode(phone) { _, c -> code.set(c) }
        val bad = Result<String?>()
        // code.get() blocks until the real code arrives. The wrong guess is "000000", or "111111"
        // when "000000" happens to be the real code.
        vm.bindPhone(phone, "000000".takeIf { it != code.get() } ?: "111111", bad.set)
        assertEquals("验证码不正确", bad.get())
        vm.bindPhone(phone, code.get()!!) {}
        vm.waitFor { it.me?.phone == phone }

        val other = "139" + (10_000_000..99_999_999).random()
        val otherCode = Result<String?>()
        vm.sendCode(other) { _, c -> otherCode.set(c) }
        val wrongPhone = Result<String?>()
        vm.loginByPhone(phone, otherCode.get()!!, wrongPhone.set)
        assertEquals("a code works for its own number only", "验证码不正确", wrongPhone.get())

        val reset = Result<String?>()
        vm.sendCode(phone) { _, c -> reset.set(c) }
        val done = Result<String?>()
        // The reset is keyed by the phone bound above, not by the logged-in session.
        vm.resetPassword(phone, reset.get()!!, "newpass", done.set)
        assertNull(done.get())
        vm.logout()
        vm.waitFor { it.me != null && it.me?.username == null }
        // Logging in with the new password proves that the reset reached the account.
        vm.login(user, "newpass") {}
        vm.waitFor { it.me?.username == user }

        vm.logout()
        vm.waitFor { it.me != null && it.me?.username == null }
        val login = Result<String?>()
        vm.sendCode(phone) { _, c -> login.set(c) }
        vm.loginByPhone(phone, login.get()!!) {}
        // Phone login lands on the registered account only because the number was bound to it
        // earlier.
        assertEquals(user, vm.waitFor { it.me?.phone == phone }.me?.username)
    }

    @Test
    fun profileAndAvatarAreSaved() {
        val vm = viewModel()
        val done = Result<String?>()
        vm.saveProfile("咪咪", "🐱", null, name(), done.set)
        assertNull(done.get())
        // The save has finished once savingProfile is false, and only then is the emoji checked.
        assertEquals("🐱", vm.waitFor { !it.savingProfile }.me?.avatar)
        val empty = Result<String?>()
        // A nickname that is only a space is rejected, so the check is about blank nicknames and
        // not only empty ones.
        vm.saveProfile(" ", null, onResult = empty.set)
        assertEquals("昵称不能为空", empty.get())

        val avatar = Result<String?>()
        vm.uploadAvatar(byteArrayOf(7, 7)) { avatar.set(it) }
        assertNull(avatar.get())
        // The uploaded avatar is served from the backend's /uploads/ path.
        assertTrue(vm.state.value.me!!.avatarUrl!!.startsWith(Backend.url + "/uploads/"))
        // A second view model loads the profile from the server, which proves that the nickname
        // and avatar were stored there.
        assertEquals("咪咪", CommunityViewModel(app).waitFor { it.me?.avatarUrl != null }.me?.nickname)
    }

    @Test
    fun petIsShownSavedAndSavedWithANewAvatar() {
        val vm = viewModel()
        // A birthday 14 months ago should show as 1 year 2 months in the subtitle.
        val birthday = LocalDate.now().minusMonths(14).toString()
        vm.savePet(PetProfile("豆豆", "狗", null, "柯基", birthday, 11.0, "公", "爱吃"))
        val pet = vm.waitFor { it.pet != null && !it.savingPet }.pet!!
        // The subtitle joins species, breed, age and weight. A weight of 11.0 prints as "11kg",
        // with no decimal.
        assertEquals("狗 · 柯基 · 1岁2个月 · 11kg", pet.subtitle())

        val done = Result<String?>()
        // The avatar upload and the weight change go through a single call.
        vm.savePetWithAvatar(pet.copy(weight = 11.5), byteArrayOf(3, 3), done.set)
        assertNull(done.get())
        val saved = vm.state.value.pet!!
        assertTrue(saved.avatarUrl!!.startsWith(Backend.url))
        assertEquals(11.5, saved.weight!!, 0.0)
        // Data-class equality compares every field, so the pet a fresh view model loads matches
        // the saved one in full.
        assertEquals(saved, CommunityViewModel(app).waitFor { it.pet != null }.pet)
    }

    @Test
    fun remindersCountDaysAndRepeatWhenDone() {
        val vm = viewModel()
        val date = LocalDate.now().plusDays(3)
        val added = Result<String?>()
        // This reminder repeats every 30 days, and its due date is 3 days from today.
        vm.addReminder("驱虫", "体内驱虫", date.toString(), 30, added.set)
        assertNull(added.get())
        // A one-off reminder that fell due two days ago.
        vm.addReminder("疫苗", "狂犬疫苗", LocalDate.now().minusDays(2).toString(), 0) {}
        val list = vm.waitFor { it.reminders.size == 2 }.reminders
        // The overdue reminder comes first: -2 days, then 3.
        assertEquals(listOf(-2, 3), list.map { it.daysLeft })
        val bad = Result<String?>()
        // Empty content is rejected even when the title and date are valid.
        vm.addReminder("驱虫", "", date.toString(), 0, bad.set)
        assertEquals("请填写提醒内容", bad.get())

        val repeating = list.first { it.repeatDays == 30 }
        vm.completeReminder(repeating.id)
        // Completing a repeating reminder moves it forward by its period, counted from its due
        // date rather than from today: 3 + 30 = 33 days left.
        vm.waitFor { s -> s.reminders.any { it.id == repeating.id && it.daysLeft == 33 } }
        val once = list.first { it.repeatDays == 0 }
        vm.completeReminder(once.id)
        // A one-off reminder is removed once it is completed, not rescheduled.
        vm.waitFor { s -> s.reminders.none { it.id == once.id } }
        vm.deleteReminder(repeating.id)
        vm.waitFor { it.reminders.isEmpty() }
    }

    @Test
    fun redeemingAnInviteCodeMakesBothFriends() {
        val vm = viewModel()
        val friend = stranger()
        // getInvite returns the code and, as its second element, a count that reads 1 after the
        // redemption below.
        val (friendCode, _) = io { friend.getInvite() }
        // The own invite code comes with the first loads that viewModel() already waited for.
        val myCode = vm.waitFor { it.inviteCode.isNotEmpty() }.inviteCode
        assertNotEquals(myCode, friendCode)
        val done = Result<String?>()
        vm.redeemInvite(friendCode, done.set)
        assertNull(done.get())
        assertEquals(1, vm.waitFor { it.friends.isNotEmpty() }.friends.size)
        // Redemption counts on the other side as well: the friend's count is now 1.
        assertEquals(1, io { friend.getInvite() }.second)
        val again = Result<String?>()
        vm.redeemInvite(friendCode, again.set)
        // A second redemption of the same code and a redemption of one's own code each get a
        // distinct message.
        assertEquals("你们已经是好友了", again.get())
        val own = Result<String?>()
        vm.redeemInvite(myCode, own.set)
        assertEquals("不能添加自己", own.get())
    }
}
