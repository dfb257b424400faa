/*
 * Prompt offering to save the run. The save button goes to the host's saveRun, while the close and
 * cancel buttons both only call close on the host, and nothing is stored in the fragment.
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
import se.bellelix.runbit.delegate.PlayInterface

class PlayAskToSaveFragment : Fragment() {

    private var closeDelegate: CloseInterface? = null
    /**
     * This field is left null when the host does not implement PlayInterface.
     */
    private var playDelegate: PlayInterface? = null

    /**
     * Both the dismiss and cancel handlers end here, so the two buttons behave the same.
     */
    private fun closeScreen() {
        closeDelegate?.close()
    }

    /**
     * Saving goes to the host through saveRun. Without a PlayInterface host the tap does
     * nothing.
     */
    private fun saveMission() {
        playDelegate?.saveRun()
    }

    private fun handleDismissClick(view: View) {
        closeScreen()
    }

    private fun handleCancelClick(view: View) {
        closeScreen()
    }

    private fun handleSaveClick(view: View) {
        saveMission()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // closeDelegate is assigned first, so a host that lacks only PlayInterface can still close
        // the prompt but not save. The exception is swallowed so attaching continues.
        try {
            closeDelegate = context as CloseInterface
            playDelegate = context as PlayInterface
        } catch (e: ClassCastException) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_start_ask_to_save_mission, container, false)

        view.findViewById<View>(R.id.close_button).setOnClickListener { view -> handleDismissClick(view) }
        view.findViewById<View>(R.id.cancel_button).setOnClickListener { view -> handleCancelClick(view) }
        view.findViewById<View>(R.id.save_button).setOnClickListener { view -> handleSaveClick(view) }

        return view
    }

}
