package com.prilebex.shoptracker.agent.ui.shell

/** Who is signed in: the shop's owner, or somebody working the till. */
enum class Role { ADMIN, CASHIER }
