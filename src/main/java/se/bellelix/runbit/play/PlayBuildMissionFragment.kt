/*
 * Screen with one close button that forwards to the host's close. It has no other behavior.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface

class PlayBuildMissionFragment : Fragment() {

    /**
     * This field is set only in onAttach and stays null when the host is not a CloseInterface.
     */
    private var closeDelegate: CloseInterface? = null

    private fun closeScreen() {
        closeDelegate?.close()
    }

    private fun handleCloseClick(view: View) {
        closeScreen()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If the host is not a CloseInterface, the exception is swallowed and the close button
        // then does nothing when tapped.
        try {
            closeDelegate = context as CloseInterface
        } catch (e: ClassCastException) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_start_build_mission, container, false)

        view.findViewById<View>(R.id.close_button).setOnClickListener { view -> handleCloseClick(view) }

        return view
    }

}
