/*
 * Shows the name of the group that DataStore holds as current, and offers two actions: closing the
 * screen or asking to join that group. In onAttach the host context is cast to close and group
 * delegates, and both buttons work only through them, so either button does nothing if its
 * delegate was never set.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.engine.DataStore

class GroupAskToJoinFragment : Fragment() {

    private var groupListener: GroupInterface? = null

    private var closeListener : CloseInterface? = null

    private fun joinGroup() {
        // The current group is read again when the button is clicked, not kept from onCreateView,
        // so joining uses whatever DataStore holds at that moment; if it holds no group, nothing
        // happens.
        val current = DataStore.getCurrentGroup()
        if (current != null)
            groupListener?.joinGroup(current)
    }

    private fun close() {
        closeListener?.close()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The casts run in order, so a context that is not a CloseInterface leaves both listeners
        // null, while one that is only a CloseInterface can close but not join.
        try {
            closeListener = context as CloseInterface
            groupListener = context as GroupInterface
        } catch (e: ClassCastException) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_join_group, container, false)

        val nameView = view.findViewById<TextView>(R.id.join_group_name)
        val current = DataStore.getCurrentGroup()
        // The text is set only when both the group and its name are non-null; otherwise the
        // TextView keeps the text from the layout.
        if (current != null) {
            val name = current.name
            if (name != null)
                nameView.text = name
        }

        view.findViewById<View>(R.id.icon_close).setOnClickListener {
            onCloseClicked(it)
        }

        view.findViewById<View>(R.id.join_group_button).setOnClickListener {
            onJoinClicked(it)
        }

        return view
    }

    private fun onCloseClicked(view: View) {
        close()
    }

    private fun onJoinClicked(view: View) {
        joinGroup()
    }

}
