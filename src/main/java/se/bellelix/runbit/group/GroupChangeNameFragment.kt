/*
 * Lets the user edit the current group's name. The text field is filled from DataStore's current
 * group when the view is created. Saving passes the typed text to the host's renameGroup, and the
 * close button asks the host to close; saving does not itself close the fragment.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.engine.DataStore

class GroupChangeNameFragment : Fragment() {

    private var closeListener: CloseInterface? = null
    private var groupListener: GroupInterface? = null

    private var nameEditText: EditText? = null

    /**
     * If the host is not a CloseInterface, both listeners stay null. If it is one but not a
     * GroupInterface, only the group listener stays null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            closeListener = context as CloseInterface
            groupListener = context as GroupInterface
        } catch (e: ClassCastException) {
            // Host does not implement the listener interfaces
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_group_change_name, container, false)

        val closeButton = view.findViewById<View>(R.id.close_button)
        closeButton.setOnClickListener { onCancelClick(it) }

        nameEditText = view.findViewById(R.id.edit_text)

        val group = DataStore.getCurrentGroup()
        // With no current group, the field keeps the layout's own initial text.
        if (group != null) {
            nameEditText?.setText(group.name)
        }

        val saveButton = view.findViewById<View>(R.id.save_button)
        saveButton.setOnClickListener { onSaveClick(it) }

        return view
    }

    private fun closeFragment() {
        closeListener?.close()
    }

    /**
     * The text is forwarded as typed, with nothing trimmed here, and the call is skipped if the
     * field was never bound.
     */
    private fun saveName() {
        val name = nameEditText?.text
        name?.let {
            groupListener?.renameGroup(name.toString())
        }
    }

    private fun onCancelClick(view: View) {
        closeFragment()
    }

    private fun onSaveClick(view: View) {
        saveName()
    }
}
