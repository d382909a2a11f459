/*
 * Uploads the avatar if one is given, saves the pet, stores the returned profile in state and
 * reports null or an error message.
 */
package com.rallafen.app

import com.rallafen.app.data.PetProfile
import kotlinx.coroutines.flow.update

suspend fun savePetWithAvatar(
    avatar: ByteArray?,
    viewModel: CommunityViewModel,
    pet: PetProfile,
    onResult: (String?) -> Unit,
) {
    try {
        val avatarUrl = avatar?.let { viewModel.client.upload(it) }
        // Keeps the pet's existing avatarUrl when no image was uploaded.
        val ready = if (avatarUrl != null) pet.copy(avatarUrl = avatarUrl) else pet
        val saved = viewModel.client.savePet(ready)
        viewModel._state.update {
            it.copy(
                pet = saved,
                savingPet = false,
            )
        }
        onResult(null)
    } catch (e: Exception) {
        // savingPet is also cleared on failure, as on the success path.
        viewModel._state.update { it.copy(savingPet = false) }
        onResult(e.message ?: "保存失败")
    }
}
