/*
 * Shows a loading layout whose close button is forwarded to the host's CloseInterface. The host is
 * captured in onAttach, and the close call is made only if the host implements that interface.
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

class BaseLoadFragment : Fragment() {
    private var closeListener: CloseInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast throws ClassCastException when the host doesn't implement CloseInterface.
            // closeListener then stays null, and close clicks do nothing.
            closeListener = context as CloseInterface
        } catch (e: ClassCastException) {
            // Host doesn't implement the interface, keep the listener unset
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_base_load, container, false)

        layout.findViewById<View>(R.id.close).setOnClickListener { v ->
            onCloseButtonClick(v)
        }

        return layout
    }

    private fun onCloseButtonClick(v: View) {
        dispatchClose()
    }

    private fun dispatchClose() {
        closeListener?.close()
    }
}
