/*
 * Shows the fragment_play_save layout, whose only action is a close button that calls the host
 * activity's CloseInterface.close.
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

class PlaySaveActivityFragment : Fragment() {

    /**
     * Stays null when the host doesn't implement CloseInterface, and the close button then does
     * nothing.
     */
    private var closeListener: CloseInterface? = null

    private fun close() {
        closeListener?.close()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException for other hosts, which is caught so attaching still
        // succeeds.
        try {
            closeListener = context as CloseInterface
        } catch (ignored: ClassCastException) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_play_save, container, false)

        view.findViewById<View>(R.id.close_button).setOnClickListener(::onCloseClick)

        return view
    }

    private fun onCloseClick(view: View) {
        close()
    }
}
