/*
 * Posts a moment, first uploading the image if one is given, then reloads moments; onResult gets
 * null on success or an error message.
 */
package com.rallafen.app

suspend fun addMomentWithImage(
    image: ByteArray?,
    viewModel: CommunityViewModel,
    content: String,
    visibility: String,
    onResult: (String?) -> Unit,
) {
    try {
        val imageUrl = image?.let { viewModel.client.upload(it) }
        viewModel.client.createMoment(content, imageUrl, visibility)
        viewModel.loadMoments()
        onResult(null)
    } catch (e: Exception) {
        onResult(e.message ?: "发布失败")
    }
}
