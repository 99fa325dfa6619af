package com.prilebex.shoptracker.agent.ui.shell

/**
 * A shop as the shell holds it.
 *
 * [caps] says what the shop does: whether it sells at the counter, takes
 * mobile money, or both.
 */
data class BranchStub(
    val name: String,
    val kind: String,
    val takenToday: String,
    val caps: Capabilities,
    /** Zero unless the shop carries an id of its own. */
    val id: Long = 0,
)
