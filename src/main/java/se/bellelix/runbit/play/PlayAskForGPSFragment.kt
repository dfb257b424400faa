/*
 * Permission prompt whose close and permission buttons each forward to the host activity, which
 * does the actual work; the fragment itself holds no other state.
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
import se.bellelix.runbit.delegate.PermissionInterface

// Ask the user for permission to enable GPS in the app

class PlayAskForGPSFragment : Fragment() {

    /**
     * Both fields are set in onAttach. Without a matching host they stay null, and the taps that
     * use them do nothing.
     */
    private var closeDelegate: CloseInterface? = null
    private var permissionDelegate: PermissionInterface? = null

    /**
     * The permission button forwards to requestPermission on the host. With no
     * PermissionInterface host the tap does nothing.
     */
    private fun requestPermission() {
        permissionDelegate?.requestPermission()
    }

    private fun closeScreen() {
        closeDelegate?.close()
    }

    private fun handleCloseClick(view: View) {
        closeScreen()
    }

    private fun handlePermissionClick(view: View) {
        requestPermission()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // closeDelegate is assigned first, so a host that implements CloseInterface but not
        // PermissionInterface still has a working close button. A host without CloseInterface gets
        // neither delegate, and the swallowed exception lets attaching finish either way.
        try {
            closeDelegate = context as CloseInterface
            permissionDelegate = context as PermissionInterface
        } catch (e: ClassCastException) {

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_start_ask_for_gps, container, false)

        view.findViewById<View>(R.id.close_button).setOnClickListener { view -> handleCloseClick(view) }
        view.findViewById<View>(R.id.permission_button).setOnClickListener { view -> handlePermissionClick(view) }

        return view
    }

}
