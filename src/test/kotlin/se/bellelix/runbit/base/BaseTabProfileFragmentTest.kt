/*
 * Drives the profile tab of a freshly launched app the way a player would. Each test starts
 * through Launch.activity(), opens the tab, clicks rows and answers the newest dialog. It then
 * asserts on shown texts, started intents and the FirebaseAuth user. Every helper idles the main
 * looper after its click, so posted work has run before the next step. Work that finishes on other
 * threads is waited for with Launch.until instead.
 */
package se.bellelix.runbit.base

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

import se.bellelix.runbit.Launch
import se.bellelix.runbit.R
import se.bellelix.runbit.helper.Payment
import se.bellelix.runbit.views.InputView

@RunWith(RobolectricTestRunner::class)
class BaseTabProfileFragmentTest {

    /**
     * The same auth instance sets up accounts before launch and checks the signed-in user
     * afterwards.
     */
    private val auth = FirebaseAuth.getInstance()

    private fun profile(activity: BaseActivity) {
        activity.findViewById<View>(R.id.tab_button_profile).performClick()
        Launch.idle()
    }

    private fun tap(activity: BaseActivity, row: Int) {
        // Each row holds a child with the id card, and the click goes to that child rather than to
        // the row.
        activity.findViewById<View>(row).findViewById<View>(R.id.card).performClick()
        Launch.idle()
    }

    /**
     * Always the most recently shown dialog, cast to AlertDialog so its buttons can be reached.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Launch.idle()
    }

    private fun text(activity: BaseActivity, id: Int) = activity.findViewById<TextView>(id)

    /** Links on the profile: home tab once the payment check for the account has answered. */
    private fun link(activity: BaseActivity, email: String, password: String) {
        tap(activity, R.id.profile_link_account)
        dialog().findViewById<InputView>(R.id.link_email)!!.setText(email)
        dialog().findViewById<InputView>(R.id.link_password)!!.setText(password)
        confirm()
        // The account check answers off the main thread, so this polls up to 1000 times with 10 ms
        // sleeps, about 10 s, before failing. The profile tab is then reopened because the app
        // returns to the home tab.
        Launch.until { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is BaseTabPickActivityFragment }
        profile(activity)
    }

    @Test
    fun emailSignInShowsTheStoredNameAndTheEmail() {
        // An account made on another phone, with its name
        auth.createUserWithEmailAndPassword("ana@run.example", "secret1")
        // The name is written under users/<uid>/name while that account is signed in.
        // Launch.activity() then signs out, so the profile can only show the name after linking
        // signs back in.
        FirebaseDatabase.getInstance().reference.child("users").child(auth.uid!!).child("name").setValue("Ana")
        val activity = Launch.activity()
        profile(activity)
        link(activity, "ana@run.example", "secret1")
        assertEquals("ana@run.example", auth.currentUser!!.email)
        // The name comes from the database record, not from anything typed on this device.
        assertEquals("Ana", activity.findViewById<View>(R.id.profile_info_card).findViewById<TextView>(R.id.title).text)
        assertEquals("ana@run.example", text(activity, R.id.profile_sign_out_label).text)
        assertTrue(text(activity, R.id.profile_sign_out_label).isShown)
        assertFalse(activity.findViewById<View>(R.id.profile_link_account).isShown)
    }

    @Test
    fun linkingKeepsThePlayerAndShowsTheEmail() {
        val activity = Launch.activity()
        // The user id the app holds after launch, kept to prove that linking does not replace the
        // player.
        val uid = auth.uid
        profile(activity)
        assertTrue(activity.findViewById<View>(R.id.profile_link_account).isShown)
        link(activity, "bo@run.example", "secret2")
        // Linking an email keeps the same uid rather than making a new user.
        assertEquals(uid, auth.uid)
        assertEquals("bo@run.example", text(activity, R.id.profile_sign_out_label).text)
        assertFalse(activity.findViewById<View>(R.id.profile_link_account).isShown)
    }

    @Test
    fun cardSavesTheNameAndSettingsOpensTheAppSettings() {
        val activity = Launch.activity()
        profile(activity)
        tap(activity, R.id.profile_info_card)
        dialog().findViewById<EditText>(R.id.input)!!.setText("Runner Ru")
        confirm()
        assertEquals("Runner Ru", activity.findViewById<View>(R.id.profile_info_card).findViewById<TextView>(R.id.title).text)
        tap(activity, R.id.profile_settings)
        // nextStartedActivity returns the latest intent the activity asked to start.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings page is addressed by the package URI of this app.
        assertEquals("package:se.bellelix.runbit", intent.dataString)
    }

    @Test
    fun rateRowOpensTheStorePage() {
        val activity = Launch.activity()
        profile(activity)
        tap(activity, R.id.profile_rate_app)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=se.bellelix.runbit", intent.dataString)
    }

    @Test
    fun premiumRowOfAnUnpaidPlayerStartsAPurchaseAnsweredUnpaid() {
        val activity = Launch.activity()
        profile(activity)
        val premium = activity.findViewById<View>(R.id.premium_view)
        // The premium row appears only after an asynchronous payment check, so the test waits for
        // it before tapping.
        Launch.until { premium.isShown }
        // The count is read before the tap, so flows launched by earlier tests in the same process
        // do not affect the comparison.
        val launched = BillingClient.launchedFlows
        tap(activity, R.id.premium_view)
        assertEquals(launched + 1, BillingClient.launchedFlows)
        // The purchase is answered unpaid, so payment is still needed and the row stays visible.
        assertTrue(Payment.needsPayment)
        assertTrue(premium.isShown)
    }

    @Test
    fun signOutAfterTheDialogStartsAnAnonymousPlayerOnTheHomeTab() {
        val activity = Launch.activity()
        val uid = auth.uid
        profile(activity)
        // past the double-tap guard of earlier taps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        activity.findViewById<View>(R.id.details_sign_out_button).performClick()
        Launch.idle()
        // The click only opens a confirmation dialog, so the player is unchanged until it is
        // confirmed.
        assertEquals(uid, auth.uid)
        confirm()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is BaseTabPickActivityFragment)
        assertEquals(BaseActivity.AppState.TAB_PLAY, se.bellelix.runbit.engine.DataStore.getAppState())
        assertTrue(auth.currentUser!!.isAnonymous)
        // Confirming signs out and starts a new anonymous user with a different uid, back on the
        // home tab.
        assertNotEquals(uid, auth.uid)
    }
}
