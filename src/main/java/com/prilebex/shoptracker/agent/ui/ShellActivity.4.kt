package com.prilebex.shoptracker.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.work.WorkInfo
import com.prilebex.shoptracker.agent.data.AppVersionDto
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.ui.screens.UpdateStage
import com.prilebex.shoptracker.agent.ui.theme.Size

private fun setAppVersion(state: MutableState<AppVersionDto?>, dto: AppVersionDto?) { state.value = dto }

private fun setUpdateStage(state: MutableState<UpdateStage>, stage: UpdateStage) { state.value = stage }

/**
 * Writes floatValue directly, so the progress is not boxed; anything reading this state recomposes
 * when it changes.
 */
private fun setProgress(state: MutableFloatState, f: Float) { state.floatValue = f }

private fun setStatus(state: MutableState<String>, s: String) { state.value = s }

private fun setDetail(state: MutableState<String>, s: String) { state.value = s }

/**
 * When called during composition, reading value subscribes the caller, so it recomposes whenever
 * the work list changes.
 */
private fun currentWork(state: State<List<WorkInfo>>) = state.value

// Restart scopes: each re-invokes its composable with the same arguments on recomposition.
@Composable private fun recomposeStalled(store: Store) = Stalled(store)

@Composable private fun recomposeGate(store: Store) = Gate(store)

@Composable private fun recomposeSetupFirst(store: Store) = Setup(store)

/**
 * Separate from recomposeSetupFirst so each call site keeps its own group and remembered state.
 */
@Composable private fun recomposeSetupSecond(store: Store) = Setup(store)

@Composable private fun recomposeShell(store: Store) = Shell(store)

@Composable private fun recomposeOutsideShell(content: @Composable () -> Unit) = OutsideTheShell(content)

@Composable private fun recomposeSalesArea(s: String, sz: Size, store: Store, flag: Boolean, onReady: (String?) -> Unit, onTap: () -> Unit) = SalesArea(s, sz, store, flag, onReady, onTap)
