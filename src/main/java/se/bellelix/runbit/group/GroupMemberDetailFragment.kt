/*
 * Shows the current member's name and whether they are a group admin or an ordinary member, read
 * once from DataStore when the view is created. Its three buttons only forward to the hosting
 * context, which opens settings, opens the member list or closes the screen.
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

class GroupMemberDetailFragment : Fragment() {

	private var closeListener: CloseInterface? = null
	private var groupListener: GroupInterface? = null
	private var roleView: TextView? = null

	// Action
	private fun showMembers() {
		groupListener?.showMembers()
	}

	private fun closeScreen() {
		closeListener?.close()
	}

	private fun showSettings() {
		groupListener?.showGroupSettings()
	}

	private fun handleSettingsClick(view: View) {
		showSettings()
	}

	private fun handleMembersClick(view: View) {
		showMembers()
	}

	private fun handleCloseClick(view: View) {
		closeScreen()
	}

	/**
	 * If the context is not a CloseInterface, the second cast never runs and both listeners stay
	 * null, so every button does nothing.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		try {
			closeListener = context as CloseInterface
			groupListener = context as GroupInterface
		} catch (e: ClassCastException) {

		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_group_detail, container, false)
		val nameView = view.findViewById<TextView>(R.id.member_name)
		val member = DataStore.getCurrentMember()
		roleView = view.findViewById(R.id.down_text)

		// With no current member, the name and role views keep whatever text the layout gives
		// them.
		if (member != null) {
			nameView.text = member.name
			// The admin flag picks which string resource is shown as the role.
			roleView?.setText(if (member.admin){
				R.string.group_admin
			} else {
				R.string.group_member
			})
		}

		view.findViewById<View>(R.id.settings_button).setOnClickListener { handleSettingsClick(it) }
		view.findViewById<View>(R.id.members_button).setOnClickListener { handleMembersClick(it) }
		view.findViewById<View>(R.id.close_button).setOnClickListener { handleCloseClick(it) }
		return view
	}

}
