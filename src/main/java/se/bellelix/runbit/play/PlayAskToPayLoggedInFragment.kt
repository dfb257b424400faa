/*
 * Premium purchase prompt for a signed-in user. Its title comes from Payment.buildTitle, and the
 * close and pay buttons forward to the host's close and buyPremium.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.helper.Payment

class PlayAskToPayLoggedInFragment : Fragment() {

    /**
     * Each field is null unless the host implements that interface.
     */
    private var closeDelegate: CloseInterface? = null
    private var playDelegate: PlayInterface? = null

    /**
     * The pay button only hands over to the host through buyPremium. Without a PlayInterface host
     * the tap does nothing.
     */
    private fun startPayment() {
        playDelegate?.buyPremium()
    }

    private fun closeScreen() {
        closeDelegate?.close()
    }

    private fun handleCloseClick(view: View) {
        closeScreen()
    }

    private fun handlePayClick(view: View) {
        startPayment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The casts run in order, so a host without CloseInterface leaves both delegates null,
        // while one missing only PlayInterface keeps close working. The exception is swallowed so
        // attaching does not fail.
        try {
            closeDelegate = context as CloseInterface
            playDelegate = context as PlayInterface
        } catch (e: ClassCastException) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_start_ask_to_pay_logged_in, container, false)

        // The title is computed by Payment each time the view is created and replaces whatever
        // text the layout holds.
        view.findViewById<TextView>(R.id.pay_title_text).text = Payment.buildTitle(requireContext())
        view.findViewById<View>(R.id.close_button).setOnClickListener { view -> handleCloseClick(view) }
        view.findViewById<View>(R.id.pay_button).setOnClickListener { view -> handlePayClick(view) }

        return view
    }

}
