/*
 * Runs a two-step lab-report flow: image bytes go to LabClient.analyze, and if any items come
 * back, the same client interprets them. Progress flags, result, interpretation text and error all
 * live in one StateFlow, which reset clears.
 */
package com.rallafen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallafen.app.data.LabClient
import com.rallafen.app.data.LabResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 化验单解读：analyze(bytes) 识别指标 → interpret() 生成解读文本。
 */
class LabViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(LabUiState())
    val state: StateFlow<LabUiState> = _state.asStateFlow()

    /**
     * This is read on every access, so a changed "base_url" preference takes effect on the next
     * analyze call; it falls back to DEFAULT_BASE_URL when unset.
     */
    private val baseUrl: String
        get() = getApplication<Application>().getSharedPreferences("rallafen", android.content.Context.MODE_PRIVATE)
            .getString("base_url", null) ?: DEFAULT_BASE_URL

    fun analyze(image: ByteArray) {
        // Ignores a second call while a run is still loading.
        if (_state.value.loading) return
        // Replaces the whole state, dropping any earlier result, interpretation or error.
        _state.update { LabUiState(loading = true, analyzing = true) }

        viewModelScope.launch {
            try {
                val client = LabClient(baseUrl)
                val result: LabResult = client.analyze(image)
                _state.update { it.copy(loading = false, analyzing = false, result = result) }

                // With no items, the result stays in state beside the error and interpretation is
                // skipped.
                if (result.items.isEmpty()) {
                    _state.update { it.copy(error = "没有识别到指标，请重新拍摄，确保表格完整清晰") }
                    return@launch
                }

                // analyzing is already false, so loading alone marks the interpretation phase.
                _state.update { it.copy(loading = true) }
                val text = client.interpret(result)
                _state.update { it.copy(loading = false, interpretation = text) }
            } catch (e: Exception) {
                // A failure from either step ends here, with a generic message when the exception
                // has none.
                _state.update { it.copy(loading = false, analyzing = false, error = e.message ?: "处理失败") }
            }
        }
    }

    fun reset() {
        _state.update { LabUiState() }
    }
}
