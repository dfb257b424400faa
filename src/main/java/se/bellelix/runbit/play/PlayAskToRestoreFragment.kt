package se.bellelix.runbit.play

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.PlayInterface

/**
 * Offers restoring the interrupted run or discarding it; both choices go only to the host.
 */
class PlayAskToRestoreFragment : Fragment() {

    private var closeDelegate: CloseInterface? = null
    private var playDelegate: PlayInterface? = null

    /**
     * The run is restored before this screen closes. Either call is skipped if its delegate
     * is null.
     */
    private fun restoreRun() {
        playDelegate?.restoreRun()
        closeDelegate?.close()
    }

    /**
     * Discard only asks the host to discard the run; the host closes this screen.
     */
    private fun discardRun() {
        playDelegate?.discardRun()
    }

    private fun handleRestoreClick(view: View) {
        restoreRun()
    }

    private fun handleLoginClick(view: View) {
        discardRun()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A failed first cast leaves both delegates null and both buttons inert.
        try {
            closeDelegate = context as CloseInterface
            playDelegate = context as PlayInterface
        } catch (e: ClassCastException) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_start_ask_to_restore, container, false)

        view.findViewById<View>(R.id.restore_button).setOnClickListener { view -> handleRestoreClick(view) }
        view.findViewById<View>(R.id.login_button).setOnClickListener { view -> handleLoginClick(view) }

        return view
    }

}
