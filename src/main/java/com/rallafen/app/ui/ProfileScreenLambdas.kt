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
 * ProfileScreen's restart bodies: each draws ProfileScreen again with the captured values on the
 * given composer; the four are one function under the four names that the restart closures call.
 * The seven Ints after the captured values are the $changed / $default masks of the original call;
 * a source-level call can't pass them on, so the redraw compares every argument anew.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun profileScreenLambda26(
    text: String?,
    number: Int,
    userProfile: UserProfile?,
    flag: Boolean,
    petProfile: PetProfile?,
    secondFlag: Boolean,
    items: List<*>,
    labReportDetail: LabReportDetail?,
    secondItems: List<*>,
    thirdFlag: Boolean,
    secondText: String?,
    handler: Function1<*, *>,
    fiveArgHandler: Function5<*, *, *, *, *, *>,
    twoArgHandler: Function2<*, *, *>,
    secondHandler: Function1<*, *>,
    action: Function0<*>,
    secondAction: Function0<*>,
    secondTwoArgHandler: Function2<*, *, *>,
    threeArgHandler: Function3<*, *, *, *>,
    thirdAction: Function0<*>,
    thirdText: String?,
    thirdItems: List<*>,
    thirdTwoArgHandler: Function2<*, *, *>,
    secondThreeArgHandler: Function3<*, *, *, *>,
    fourthTwoArgHandler: Function2<*, *, *>,
    fifthTwoArgHandler: Function2<*, *, *>,
    thirdHandler: Function1<*, *>,
    fourthItems: List<*>,
    secondFiveArgHandler: Function5<*, *, *, *, *, *>,
    fourthHandler: Function1<*, *>,
    fifthItems: List<*>,
    fourArgHandler: Function4<*, *, *, *, *>,
    fifthHandler: Function1<*, *>,
    sixthHandler: Function1<*, *>,
    sixthItems: List<*>,
    seventhHandler: Function1<*, *>,
    eighthHandler: Function1<*, *>,
    seventhItems: List<*>,
    ninthHandler: Function1<*, *>,
    fourthAction: Function0<*>,
    secondFourArgHandler: Function4<*, *, *, *, *>,
    fifthAction: Function0<*>,
    secondNumber: Int,
    tenthHandler: Function1<*, *>,
    thirdNumber: Int,
    fourthNumber: Int,
    fifthNumber: Int,
    sixthNumber: Int,
    seventhNumber: Int,
    eighthNumber: Int,
    ninthNumber: Int,
    composer: Composer,
    changed: Int,
): Any? {
    val content: @Composable () -> Unit = {
        ProfileScreen(
            text,
            number,
            userProfile as UserProfile?,
            flag,
            petProfile as PetProfile?,
            secondFlag,
            items as List<LabReportSummary>,
            labReportDetail as LabReportDetail?,
            secondItems as List<TrendItem>,
            thirdFlag,
            secondText,
            handler as (Int) -> Unit,
            fiveArgHandler as (String, String?, String?, String?, (String?) -> Unit) -> Unit,
            twoArgHandler as (PetProfile, ByteArray?) -> Unit,
            secondHandler as (ByteArray) -> Unit,
            action as () -> Unit,
            secondAction as () -> Unit,
            secondTwoArgHandler as (String, (String?, String?) -> Unit) -> Unit,
            threeArgHandler as (String, String, String) -> Unit,
            thirdAction as () -> Unit,
            thirdText,
            thirdItems as List<String>,
            thirdTwoArgHandler as (String, (String?) -> Unit) -> Unit,
            secondThreeArgHandler as (String, String, (String?) -> Unit) -> Unit,
            fourthTwoArgHandler as (String, String) -> Unit,
            fifthTwoArgHandler as (String, String) -> Unit,
            thirdHandler as (Int) -> Unit,
            fourthItems as List<Reminder>,
            secondFiveArgHandler as (String, String, String, Int, (String?) -> Unit) -> Unit,
            fourthHandler as (Int) -> Unit,
            fifthItems as List<Moment>,
            fourArgHandler as (String, ByteArray?, String, (String?) -> Unit) -> Unit,
            fifthHandler as (Int) -> Unit,
            sixthHandler as (Int) -> Unit,
            sixthItems as List<FollowUser>,
            seventhHandler as (Int) -> Unit,
            eighthHandler as (Int) -> Unit,
            seventhItems as List<Conversation>,
            ninthHandler as (Overlay) -> Unit,
            fourthAction as () -> Unit,
            secondFourArgHandler as (String, String, String, (String?) -> Unit) -> Unit,
            fifthAction as () -> Unit,
            secondNumber,
            tenthHandler as (String) -> Unit,
        )
    }
    // At run time a composable lambda is a function of (Composer, Int); bit 0 forces the redraw.
    (content as (Composer, Int) -> Unit)(composer, changed or 1)
    return Unit
}

val profileScreenLambda30 = ::profileScreenLambda26
val profileScreenLambda33 = ::profileScreenLambda26
val profileScreenLambda92 = ::profileScreenLambda26
