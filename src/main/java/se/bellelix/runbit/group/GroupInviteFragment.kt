/*
 * Shows the current group's invite link as a QR code and offers a button that shares the link as
 * text through a share intent. The group is read from DataStore when the view is built and read
 * again when share is tapped. The close button goes to the close listener, and both listeners come
 * from the host activity in onAttach.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidmads.library.qrgenearator.QRGEncoder

import androidx.fragment.app.Fragment

import com.omega_r.libs.omegaintentbuilder.OmegaIntentBuilder

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.engine.DataStore

class GroupInviteFragment : Fragment() {
    private var closeListener: CloseInterface? = null
    private var groupListener: GroupInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host may not implement every listener; assignment stops at the first one it lacks
        try {
            closeListener = context as CloseInterface
            groupListener = context as GroupInterface
        } catch (e: ClassCastException) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_invite, container, false)
        // With no current group, the QR image is left as the layout defines it.
        val group = DataStore.getCurrentGroup()

        if (group != null) {
            val imageView = view.findViewById<ImageView>(R.id.image_qr)
            // Render the invite link as a QR code
            try {
                // 512 sets the size of the generated bitmap. Any encoding exception is swallowed,
                // leaving the image unset.
                imageView.setImageBitmap(QRGEncoder(group.inviteLink, null, "TEXT_TYPE", 512).encodeAsBitmap())
            } catch (e: Exception) {}
        }

        view.findViewById<View>(R.id.button_close).setOnClickListener { onCloseButtonClick(it) }
        view.findViewById<View>(R.id.button_share).setOnClickListener { onShareButtonClick(it) }

        return view
    }

    private fun closeFragment() {
        closeListener?.close()
    }

    private fun shareInviteLink() {
        // Read again at tap time, so the link shared is that of the group current then, which may
        // differ from the one rendered as QR.
        val group = DataStore.getCurrentGroup()

        if (group != null) {
            // Nothing is shared when no group is current, and the tap then does nothing.
            OmegaIntentBuilder
                .from(requireContext())
                .share()
                .text(group.inviteLink)
                .startActivity()
        }
    }

    private fun onCloseButtonClick(view: View) {
        closeFragment()
    }

    private fun onShareButtonClick(view: View) {
        shareInviteLink()
    }
}
