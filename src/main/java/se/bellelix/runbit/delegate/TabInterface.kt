/*
 * Selects one of four main tabs or one of three group sub-tabs by enum.
 */
package se.bellelix.runbit.delegate

interface TabInterface {

    enum class Tabs {
        HOME,
        HISTORY,
        GROUP,
        PROFILE
    }

    enum class GroupTabs {
        CHALLENGES,
        MEMBERS,
        SETTINGS
    }

    fun selectTab(tab: Tabs)

    fun selectGroupTab(tab: GroupTabs)
}
