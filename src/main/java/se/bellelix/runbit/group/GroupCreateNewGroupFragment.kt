/*
 * Collects a name for a new group and hands it to the group listener's createGroup. The cancel
 * button goes to the close listener instead. Both listeners come from the host activity in
 * onAttach, and the name field is cleared each time the view is created.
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

/**
 * No SClick.check gate here, so every tap on submit or cancel reaches the listener.
 */
class GroupCreateNewGroupFragment : Fragment() {
    private var closeListener: CloseInterface? = null
    private var groupListener: GroupInterface? = null
    private var nameField: EditText? = null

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
        val view = inflater.inflate(R.layout.fragment_create_new_group, container, false)
        view.findViewById<View>(R.id.button_close).setOnClickListener { onCancelButtonClick(it) }
        nameField = view.findViewById(R.id.field_name)
        // Cleared on every view creation, so a recreated view starts with an empty field.
        nameField?.setText(null)
        view.findViewById<View>(R.id.button_submit).setOnClickListener { onSubmitButtonClick(it) }

        return view
    }

    private fun closeFragment() {
        closeListener?.close()
    }

    private fun submitGroupName() {
        // Taken as is with no trimming or empty check, so an empty field passes an empty name to
        // createGroup.
        val groupName = nameField?.text.toString()
        groupListener?.createGroup(groupName)
    }

    private fun onCancelButtonClick(view: View) {
        closeFragment()
    }

    private fun onSubmitButtonClick(view: View) {
        submitGroupName()
    }
}
