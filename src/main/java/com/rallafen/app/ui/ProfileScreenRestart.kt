/*
 * Rebuilds a ProfileScreen call from loosely typed captured values and runs it on the composer it
 * is handed. Every list arrives as List<*> and every callback as a bare FunctionN, and each is
 * cast back to the exact type ProfileScreen takes inside a composable lambda. That lambda is then
 * called directly with the composer and a changed flag whose lowest bit is always set. Nothing
 * from the redraw is handed back to the caller.
 */
package com.rallafen.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.rallafen.app.data.Conversation
import com.rallafen.app.data.FollowUser
import com.rallafen.app.data.LabReportDetail
import com.rallafen.app.data.LabReportSummary
import com.rallafen.app.data.Moment
import com.rallafen.app.data.PetProfile
import com.rallafen.app.data.Reminder
import com.rallafen.app.data.TrendItem
import com.rallafen.app.data.UserProfile

/**
 * ProfileScreen's restart body: draws ProfileScreen again with the captured values on the given
 * composer; the restart closures ProfileScreenRestart26, 30, 33 and 92 call it.
 * The seven Ints after the captured values are the $changed / $default masks of the original call;
 * a source-level call can't pass them on, so the redraw compares every argument anew.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun restartProfileScreen(
    error: String?,
    unread: Int,
    me: UserProfile?,
    savingProfile: Boolean,
    pet: PetProfile?,
    savingPet: Boolean,
    reports: List<*>,
    reportDetail: LabReportDetail?,
    trend: List<*>,
    loggingIn: Boolean,
    authError: String?,
    onOpenReport: Function1<*, *>,
    onSaveProfile: Function5<*, *, *, *, *, *>,
    onSavePet: Function2<*, *, *>,
    onUploadAvatar: Function1<*, *>,
    onCloseReport: Function0<*>,
    onLoadTrend: Function0<*>,
    onSendCode: Function2<*, *, *>,
    onRegister: Function3<*, *, *, *>,
    onOpenSettings: Function0<*>,
    inviteCode: String?,
    friends: List<*>,
    onRedeemInvite: Function2<*, *, *>,
    onBindPhone: Function3<*, *, *, *>,
    onLogin: Function2<*, *, *>,
    onLoginByPhone: Function2<*, *, *>,
    onDeleteReminder: Function1<*, *>,
    reminders: List<*>,
    onAddReminder: Function5<*, *, *, *, *, *>,
    onCompleteReminder: Function1<*, *>,
    moments: List<*>,
    onAddMoment: Function4<*, *, *, *, *>,
    onDeleteMoment: Function1<*, *>,
    onOpenUser: Function1<*, *>,
    following: List<*>,
    onOpenDm: Function1<*, *>,
    onOpenFollowers: Function1<*, *>,
    conversations: List<*>,
    onOpen: Function1<*, *>,
    onOpenMessages: Function0<*>,
    onResetPassword: Function4<*, *, *, *, *>,
    onOpenMyReports: Function0<*>,
    myUserId: Int,
    onMessage: Function1<*, *>,
    mask1: Int,
    mask2: Int,
    mask3: Int,
    mask4: Int,
    mask5: Int,
    mask6: Int,
    mask7: Int,
    composer: Composer,
    changed: Int,
): Any? {
    // The casts only check the outer type at run time, because generic arguments are erased: a
    // List of the wrong element type or a callback expecting other argument types passes here and
    // fails with ClassCastException only when ProfileScreen reads an element or invokes the
    // callback.
    val content: @Composable () -> Unit = {
        ProfileScreen(
            error,
            unread,
            me,
            savingProfile,
            pet,
            savingPet,
            reports as List<LabReportSummary>,
            reportDetail,
            trend as List<TrendItem>,
            loggingIn,
            authError,
            onOpenReport as (Int) -> Unit,
            onSaveProfile as (String, String?, String?, String?, (String?) -> Unit) -> Unit,
            onSavePet as (PetProfile, ByteArray?) -> Unit,
            onUploadAvatar as (ByteArray) -> Unit,
            onCloseReport as () -> Unit,
            onLoadTrend as () -> Unit,
            onSendCode as (String, (String?, String?) -> Unit) -> Unit,
            onRegister as (String, String, String) -> Unit,
            onOpenSettings as () -> Unit,
            inviteCode,
            friends as List<String>,
            onRedeemInvite as (String, (String?) -> Unit) -> Unit,
            onBindPhone as (String, String, (String?) -> Unit) -> Unit,
            onLogin as (String, String) -> Unit,
            onLoginByPhone as (String, String) -> Unit,
            onDeleteReminder as (Int) -> Unit,
            reminders as List<Reminder>,
            onAddReminder as (String, String, String, Int, (String?) -> Unit) -> Unit,
            onCompleteReminder as (Int) -> Unit,
            moments as List<Moment>,
            onAddMoment as (String, ByteArray?, String, (String?) -> Unit) -> Unit,
            onDeleteMoment as (Int) -> Unit,
            onOpenUser as (Int) -> Unit,
            following as List<FollowUser>,
            onOpenDm as (Int) -> Unit,
            onOpenFollowers as (Int) -> Unit,
            conversations as List<Conversation>,
            onOpen as (Overlay) -> Unit,
            onOpenMessages as () -> Unit,
            onResetPassword as (String, String, String, (String?) -> Unit) -> Unit,
            onOpenMyReports as () -> Unit,
            myUserId,
            onMessage as (String) -> Unit,
        )
    }
    // At run time a composable lambda is a function of (Composer, Int); bit 0 forces the redraw.
    (content as (Composer, Int) -> Unit)(composer, changed or 1)
    // The Any? result is always Unit; callers get no value from the redraw, and a changed of 0 or
    // 6 was sent in as 1 or 7 by the call above.
    return Unit
}
