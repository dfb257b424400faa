/*
 * Shows the map-loading screen. Its only control is a close button, which forwards to the host's
 * CloseInterface.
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

class PlayLoadMapFragment : Fragment() {
    private var closeListener: CloseInterface? = null

    private fun notifyClose() {
        closeListener?.close()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement CloseInterface, closeListener stays null and the close
        // button does nothing.
        try {
            closeListener = context as CloseInterface
        } catch (e: ClassCastException) {
            // The host may not implement the interface
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v: View = inflater.inflate(R.layout.activity_play_loadmap, container, false)

        v.findViewById<View>(R.id.button_close).setOnClickListener { notifyClose() }

        return v
    }
}
