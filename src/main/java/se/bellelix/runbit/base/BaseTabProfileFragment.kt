/*
 * Shows the profile tab: a card with the user's name, rows for linking an account, rating,
 * settings and premium play, the signed-in email, a sign-out button and the tab bar. Row clicks go
 * to the host through the ProfileInterface, PlayInterface and TabInterface that onAttach takes
 * from the context. The name arrives from a Firebase listener on users/<uid>/name, which also
 * writes DataStore, and from ProfileNameEvent posts while the fragment is started. onCreateView
 * sets the first visibility of the email, link and premium rows, refreshData repeats that on later
 * refreshes, and onDestroyView removes the name listener.
 */
package se.bellelix.runbit.base

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import hk.ids.gws.android.sclick.SClick

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.delegate.ProfileInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.helper.Payment
import se.bellelix.runbit.helper.setVisible
import se.bellelix.runbit.model.event.ProfileNameEvent
import se.bellelix.runbit.views.SelectView

class BaseTabProfileFragment : CacheFragment() {

    /**
     * Set in onCreateView; both the name listener and onMessageEvent update its title.
     */
    private var profileCard: SelectView? = null

    private var premiumView: SelectView? = null
    private var linkAccountView: SelectView? = null
    private var emailText: TextView? = null
    /**
     * Kept together with nameListener so onDestroyView can detach the same listener that
     * onCreateView added.
     */
    private var nameRef: DatabaseReference? = null
    private var nameListener: ValueEventListener? = null

    private var tabListener: TabInterface? = null
    /**
     * Set in onAttach after tabListener; a failed cast leaves this and playListener null, and
     * calls through them then do nothing.
     */
    private var profileListener : ProfileInterface? = null
    private var playListener : PlayInterface? = null

    private fun linkEmailAccount() {

        profileListener?.showLinkAccount()

    }

    /**
     * Uses the current user's email as the dialog title, or an empty title when there is no user
     * or no email; only the positive button signs out.
     */
    private fun showSignOutDialog() {

        val user= FirebaseAuth.getInstance().getCurrentUser()

        var email = ""

        if (user != null && user?.email != null) {



            email = user.email ?: ""


        }

        MaterialStyledDialog.Builder(context)
                .setTitle(email)
                .setDescription(R.string.dialog_sign_out)
                .setPositiveText(R.string.dialog_sign_out_message)
                .setNegativeText(R.string.dialog_sign_out_cancel)
                .setCancelable(true)
                .onPositive { dialog, which -> onSignOutConfirmed(dialog, which) }
                .show()


    }

    /**
     * Sign-out runs before the listener is added. Firebase calls an AuthStateListener once when it
     * is registered, so onUserSignedOut sees the signed-out state right away.
     */
    private fun onSignOutConfirmed(dialog: MaterialDialog, action: DialogAction) {

        FirebaseAuth.getInstance().signOut()

        FirebaseAuth.getInstance().addAuthStateListener(signOutListener)

    }

    /**
     * Held in a field so onUserSignedOut can remove the same instance it was registered with.
     */
    private val signOutListener = FirebaseAuth.AuthStateListener { onUserSignedOut(it) }

    /**
     * Acts only when no user is signed in, and then removes itself, so a later sign-out does not
     * reach this screen again.
     */
    private fun onUserSignedOut(firebaseAuth: FirebaseAuth) {

        if (firebaseAuth.getCurrentUser() == null) {

            firebaseAuth.removeAuthStateListener(signOutListener)

            if (profileListener != null) {

                profileListener?.restartAnonymously()

            }

        }

    }

    private fun onHomeClick(view: View) {

        navigateTab(TabInterface.Tabs.HOME)

    }

    private fun onHistoryClick(view: View) {

        navigateTab(TabInterface.Tabs.HISTORY)

    }

    private fun onGroupClick(view: View) {

        navigateTab(TabInterface.Tabs.GROUP)

    }

    private fun onProfileClick(view: View) {

        navigateTab(TabInterface.Tabs.PROFILE)

    }

    private fun onAccountDetailsClick(view: View) {

        editProfileName()

    }

    private fun onLinkAccountClick(view: View) {

        linkEmailAccount()

    }

    private fun onRateAppClick(view: View) {

        rateApp()

    }

    private fun onSettingsClick(view: View) {

        openProfileSettings()

    }

    private fun onPlayClick(view: View) {

        startPayment()

    }

    /**
     * Sign-out is the only profile action behind the click check; a rejected click does not open
     * the dialog.
     */
    private fun onSignOutClick(view: View) {

        if (!SClick.check(SClick.BUTTON_CLICK)) {

            return
        }

        showSignOutDialog()

    }

    private fun openProfileSettings() {

        profileListener?.openAppSettings()

    }

    private fun navigateTab(tabs : TabInterface.Tabs) {

        if (tabListener != null) {

            tabListener?.selectTab(tabs)

        }

    }

    private fun startPayment() {

        if (playListener != null) {

            playListener?.buyPremium()

        }

    }

    private fun editProfileName() {

        profileListener?.editProfileName()

    }

    /**
     * Opens the store listing through the market scheme with this app's package name; if no app
     * handles that intent, ActivityNotFoundException makes it open the web store page instead.
     */
    private fun rateApp() {

        val uri = Uri.parse("market://details?id=" + requireContext().packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // The listing opens as a new document in a separate task each time and is not kept in the
        // back stack once the user leaves it.
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + requireContext().packageName)))
        }

    }

    /**
     * The premium row is shown only when the validate callback passes true.
     */
    override fun refreshData() {

        super.refreshData()

        val user = FirebaseAuth.getInstance().getCurrentUser()

        // Unlike onCreateView, which only leaves the rows hidden when there is no user, this
        // branch hides all three rows again when the user has signed out since the last refresh.
        if (user != null) {

            Payment.validate(context) {

                getPremiumView()?.setVisible(it)

            }

            val email = user.getEmail()
            // An empty email counts as none, so the link row is offered; a non-empty email hides
            // that row and shows the address in emailText.
            val hasEmail = email != null && email.length > 0

            emailText?.setVisible(hasEmail)
            linkAccountView?.setVisible(!hasEmail)

            if (email != null) {

                emailText?.setText(email)

            }

        } else {

            getPremiumView()?.setVisible(false)
            emailText?.setVisible(false)
            linkAccountView?.setVisible(false)

        }

    }

    /**
     * Returns null until onCreateView has found the view.
     */
    fun getPremiumView(): SelectView? {

        return premiumView
    }

    fun getProfileCard(): SelectView? {

        return profileCard
    }

    /**
     * A host that lacks one of the interfaces leaves that listener and the ones cast after it
     * null; the exception is caught.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            tabListener = context as TabInterface
            profileListener = context as ProfileInterface
            playListener = context as PlayInterface
        } catch (err : ClassCastException) {

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.base_fragment_tab_profile, container, false)

        profileCard = view.findViewById<SelectView>(R.id.profile_info_card)
        // The card starts with the cached DataStore username; the Firebase name listener replaces
        // the title once data arrives.
        profileCard?.bind(DataStore.getUsername(),getString(R.string.profile_profile_name_subtitle),BitmapFactory.decodeResource(resources, R.drawable.user),{onAccountDetailsClick(it)})

        linkAccountView = view.findViewById<SelectView?>(R.id.profile_link_account)
        linkAccountView?.bind(getString(R.string.profile_link_account_title),getString(R.string.profile_link_account_subtitle),BitmapFactory.decodeResource(resources, R.drawable.link),{onLinkAccountClick(it)})

        var selectView = view.findViewById<SelectView>(R.id.profile_rate_app)
        selectView.bind(getString(R.string.profile_rate_us_title),getString(R.string.profile_rate_us_subtitle),BitmapFactory.decodeResource(resources, R.drawable.star),{onRateAppClick(it)})

        selectView = view.findViewById<SelectView>(R.id.profile_settings)
        selectView.bind(getString(R.string.profile_settings_title),getString(R.string.profile_settings_subtitle),BitmapFactory.decodeResource(resources, R.drawable.operator),{onSettingsClick(it)})

        premiumView = view.findViewById<SelectView>(R.id.premium_view)
        premiumView?.bind(getString(R.string.game_play),getString(R.string.profile_play_subtitle),BitmapFactory.decodeResource(resources, R.drawable.play),{onPlayClick(it)})

        // Email, link and premium rows start hidden; premium appears only if the validate callback
        // later passes true, and the other two only for a signed-in user.
        premiumView?.setVisibility(View.GONE)

        emailText = view.findViewById(R.id.profile_sign_out_label)
        emailText?.setVisibility(View.GONE)

        linkAccountView?.setVisibility(View.GONE)

        val user = FirebaseAuth.getInstance().getCurrentUser()

        if (user != null) {

            // Made visible here and then set again by setVisible(!hasEmail), so only a user
            // without an email keeps the link row.
            linkAccountView?.setVisibility(View.VISIBLE)

            val email = user.email
            val hasEmail = email != null && email.length > 0

            emailText?.setVisible(hasEmail)
            linkAccountView?.setVisible(!hasEmail)

            if (email != null) {

                emailText?.setText(email)

            }


        }

        val signOutButton = view.findViewById<View>(R.id.details_sign_out_button)
        signOutButton.setOnClickListener { onSignOutClick(it) }

        // Tab button
        val tabButtonHome = view.findViewById<View>(R.id.tab_button_home)
        val tabButtonHistory = view.findViewById<View>(R.id.tab_button_history)
        val tabButtonFriends = view.findViewById<View>(R.id.tab_button_friends)
        val tabButtonProfile = view.findViewById<View>(R.id.tab_button_profile)

        tabButtonHome.setOnClickListener { onHomeClick(it) }
        tabButtonHistory.setOnClickListener { onHistoryClick(it) }
        tabButtonFriends.setOnClickListener { onGroupClick(it) }
        tabButtonProfile.setOnClickListener { onProfileClick(it) }

        val uid: String? = FirebaseAuth.getInstance().getUid()

        if (uid != null) {

            // Premium visibility follows the validate callback; with no uid it stays hidden.
            Payment.validate(context) {

                getPremiumView()?.setVisible(it)

            }

            val mFirebaseDatabaseInstance = FirebaseDatabase.getInstance("https://runbit-groups.firebaseio.com/")

            val mFirebaseDatabaseReference = mFirebaseDatabaseInstance.getReference()

            val myRef = mFirebaseDatabaseReference.child("users").child(uid).child("name")

            // Saved before use so onDestroyView can remove this listener; addValueEventListener
            // returns the listener it was given.
            nameRef = myRef
            nameListener = myRef.addValueEventListener(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // A stored value that is not a String, such as a number, is treated like a
                    // missing name.
                    if (dataSnapshot.exists() && dataSnapshot.value is String) {

                        DataStore.setUsername(dataSnapshot.value as String)

                        getProfileCard()?.setTitle(dataSnapshot.value as String)

                    } else {

                        // Fall back to the session name when no name is stored
                        val sessionName = DataStore.getSessionName()

                        DataStore.setUsername(sessionName)

                        getProfileCard()?.setTitle(sessionName)

                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {


                }
            })


        }

        return view

    }


    /**
     * Delivered on the main thread, and only while the fragment is registered between onStart and
     * onStop, so an event updates the card title only while the fragment is started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProfileNameEvent) {

        getProfileCard()?.setTitle(event.name)

    }

    override fun onStart() {
        super.onStart()

        EventBus.getDefault().register(this)

    }

    override fun onStop() {

        // Unregisters before calling super, pairing with the register call in onStart so each
        // start has exactly one registration.
        EventBus.getDefault().unregister(this)

        super.onStop()
    }

    override fun onDestroyView() {

        // Removes the name listener when the view is destroyed, so later changes no longer write
        // DataStore or the old card.
        nameListener?.let { nameRef?.removeEventListener(it) }

        super.onDestroyView()
    }
}
