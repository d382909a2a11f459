/*
 * Records remote version info in state only when it is newer than localVersionCode.
 */
package com.rallafen.app

import kotlinx.coroutines.flow.update

suspend fun checkUpdate(
    localVersionCode: Int,
    viewModel: CommunityViewModel,
) {
    // A failure or null result ends the check silently.
    val remote = runCatching { viewModel.client.checkVersion() }.getOrNull() ?: return
    if (remote.versionCode > localVersionCode) {
        viewModel._state.update { it.copy(updateInfo = remote) }
    }
}
