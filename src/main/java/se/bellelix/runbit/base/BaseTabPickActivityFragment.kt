/*
 * Shows the activity-pick tab: five looping background videos, five mode buttons that each start a
 * game type, and a row of tab buttons. Mode clicks go through startGame, which fills the parameter
 * object from DataStore and passes it to the host's PlayInterface. Tab clicks go to the host's
 * TabInterface through navigateTab. onAttach takes both listeners from the context, so a host that
 * implements neither leaves every click without effect. For a signed-in user, onCreateView also
 * watches that user's paid entry in Firebase to update Payment.needsPayment.
 */
package se.bellelix.runbit.base

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.yqritc.scalablevideoview.ScalableVideoView

import hk.ids.gws.android.sclick.SClick

import java.io.IOException

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.Payment

class BaseTabPickActivityFragment : Fragment() {

    /**
     * Set in onAttach from the host context; it stays null when the cast fails, and navigateTab
     * then ignores tab clicks.
     */
    private var tabListener: TabInterface? = null
    /**
     * Cast after tabListener in onAttach, so a host that implements TabInterface but not
     * PlayInterface leaves this null, and startGame then stops after writing the game fields.
     */
    private var playListener : PlayInterface? = null

    private fun onProfileClick(view: View) {
        navigateTab(TabInterface.Tabs.PROFILE)
    }

    private fun onAnimalsClick(view: View) {

        startGame("animals")

    }

    private fun onPathClick(view: View) {


        startGame("path")
    }

    private fun onCustomClick(view: View) {

        startGame("custom")


    }

    /**
     * Looping is set on the MediaPlayer before the view starts, so the background clip repeats instead
     * of stopping after one pass.
     */
    private fun onVideo1Prepared(view: ScalableVideoView, mp: MediaPlayer) {


        mp.isLooping = true
        view.start()
    }

    /**
     * Works like onVideo1Prepared; each view passes itself in, so the view whose clip is ready is
     * the one started.
     */
    private fun onVideo2Prepared(view: ScalableVideoView, mp: MediaPlayer) {


        mp.isLooping = true
        view.start()
    }

    private fun onVideo3Prepared(view: ScalableVideoView, mp: MediaPlayer) {


        mp.isLooping = true
        view.start()
    }

    private fun onVideo4Prepared(view: ScalableVideoView, mp: MediaPlayer) {


        mp.isLooping = true
        view.start()
    }

    private fun onVideo5Prepared(view: ScalableVideoView, mp: MediaPlayer) {


        mp.isLooping = true
        view.start()
    }

    /**
     * Each mode button calls this with its own game type string. The object from
     * DataStore.getCurrentParameter gets that game and an empty challengeKey, so a key from an
     * earlier launch is not kept. The source and mission are then reset before
     * PlayInterface.showParameters receives the object.
     */
    private fun startGame(gameType : String) {


        // When the click check returns false, the click is dropped before any DataStore state
        // changes.
        if (!SClick.check(SClick.BUTTON_CLICK)) {

            return
        }

        val currentParameter= DataStore.getCurrentParameter()
        currentParameter.game = gameType
        currentParameter.challengeKey = ""

        if (playListener != null) {

            // Source and mission are written before showParameters is called, so they are already
            // in DataStore when the host handles the call.
            DataStore.setActivitySource("PLAY")
            DataStore.setCurrentMission(null)
            playListener?.showParameters(currentParameter)

        }



    }

    private fun navigateTab(tabs : TabInterface.Tabs) {

        if (tabListener != null) {

            tabListener?.selectTab(tabs)

        }

    }

    private fun onStarsClick(view: View) {


        startGame("stars")
    }

    private fun onMonstersClick(view: View) {


        startGame("monsters")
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

    /**
     * Casts the host context to both interfaces in order; a ClassCastException is caught and
     * ignored, and any cast that already ran keeps its value.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            tabListener = context as TabInterface
            playListener = context as PlayInterface
        } catch (err: ClassCastException) {

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.base_fragment_tab_pick_activity, container, false)

        val tabPickVideo1 = view.findViewById<ScalableVideoView>(R.id.tab_pick_video_1)
        val tabPickVideo2 = view.findViewById<ScalableVideoView>(R.id.tab_pick_video_2)
        val tabPickVideo3 = view.findViewById<ScalableVideoView>(R.id.tab_pick_video_3)
        val tabPickVideo4 = view.findViewById<ScalableVideoView>(R.id.tab_pick_video_4)
        val tabPickVideo5 = view.findViewById<ScalableVideoView>(R.id.tab_pick_video_5)

        val buttonMode1 = view.findViewById<View>(R.id.mode_select_1)
        val buttonMode2 = view.findViewById<View>(R.id.mode_select_2)
        val buttonMode3 = view.findViewById<View>(R.id.mode_select_3)
        val buttonMode4 = view.findViewById<View>(R.id.mode_select_4)
        val buttonMode5 = view.findViewById<View>(R.id.mode_select_5)

        // Buttons map in order: 1 to stars, 2 to monsters, 3 to animals, 4 to path and 5 to
        // custom.
        buttonMode1.setOnClickListener { onStarsClick(it) }
        buttonMode2.setOnClickListener { onMonstersClick(it) }
        buttonMode3.setOnClickListener { onAnimalsClick(it) }
        buttonMode4.setOnClickListener { onPathClick(it) }
        buttonMode5.setOnClickListener { onCustomClick(it) }

        // Each video loads a raw clip and starts itself once prepared. The clips are not in view
        // order: video 1 uses bg4 and video 3 uses bg1. An IOException from any step skips the
        // videos after it, but the view is still returned.
        try {

            tabPickVideo1.setRawData(R.raw.bg4)
            tabPickVideo1.prepare({ onVideo1Prepared(tabPickVideo1, it) })

            tabPickVideo2.setRawData(R.raw.bg2)
            tabPickVideo2.prepare({ onVideo2Prepared(tabPickVideo2, it) })

            tabPickVideo3.setRawData(R.raw.bg1)
            tabPickVideo3.prepare({ onVideo3Prepared(tabPickVideo3, it) })

            tabPickVideo4.setRawData(R.raw.bg3)
            tabPickVideo4.prepare({ onVideo4Prepared(tabPickVideo4, it) })

            tabPickVideo5.setRawData(R.raw.bg5)
            tabPickVideo5.prepare({ onVideo5Prepared(tabPickVideo5, it) })

        } catch (err: IOException) {
            err.printStackTrace()
        }

        // Tab button
        val tabButtonHome = view.findViewById<View>(R.id.tab_button_home)
        val tabButtonHistory = view.findViewById<View>(R.id.tab_button_history)
        val tabButtonFriends = view.findViewById<View>(R.id.tab_button_friends)
        val tabButtonProfile = view.findViewById<View>(R.id.tab_button_profile)

        tabButtonHome.setOnClickListener { onHomeClick(it) }
        tabButtonHistory.setOnClickListener { onHistoryClick(it) }
        tabButtonFriends.setOnClickListener { onGroupClick(it) }
        tabButtonProfile.setOnClickListener { onProfileClick(it) }

        // The payment watch runs only for a signed-in user; with no uid the tab is shown without
        // it.
        val firebaseUser: String? = FirebaseAuth.getInstance().getUid()

        if (firebaseUser != null) {

            Payment.validate(context) {


            }


            val mFirebaseDatabaseInstance = FirebaseDatabase.getInstance("https://runbit-groups.firebaseio.com/")

            val mFirebaseDatabaseReference = mFirebaseDatabaseInstance.getReference()

            // Listens on users/<uid>/paid; Firebase calls onDataChange once with the current value
            // and again on each change.
            val myRef = mFirebaseDatabaseReference.child("users").child(firebaseUser).child("paid")

            myRef.addValueEventListener(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // An existing "paid" entry means the user has already paid
                    if (dataSnapshot.exists()) {

                        Payment.needsPayment = false

                    } else {

                        // With no paid entry, Payment.validate is asked to check instead.
                        Payment.validate(context) {



                        }

                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {


                }
            })





        }



        return view

    }
}
