package com.rallafen.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallafen.app.data.CommunityClient
import com.rallafen.app.data.LabItem
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("rallafen", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(CommunityUiState(loading = true))
    val state: StateFlow<CommunityUiState> = _state.asStateFlow()
    private var dmPoll: Job? = null
    private var pollJob: Job? = null

    // Generated once and kept in preferences so the device keeps the same id.
    private fun deviceId(): String =
        prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }

    private fun authToken(): String? = prefs.getString("auth_token", null)

    private fun client(): CommunityClient =
        CommunityClient(baseUrl(), deviceId(), authToken())

    private fun baseUrl(): String =
        prefs.getString("base_url", null) ?: "http://203.0.113.10"

    init { refresh(); loadMe(); loadPet(); loadInvite(); loadReminders(); loadMoments(); loadFollowing(); loadConversations() }

    fun loadPet() {
        viewModelScope.launch {
            try { val pet = client().getPet(); _state.update { it.copy(pet = pet) } } catch (_: Exception) {}
        }
        loadReports()
    }
    fun loadReports() {
        viewModelScope.launch {
            try { val list = client().listLabReports(); _state.update { it.copy(reports = list) } } catch (_: Exception) {}
        }
    }
    fun saveLabReport(items: List<LabItem>, abnormal: List<String>, interpretation: String, confidence: Double, reportDate: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                client().saveLabReport(reportDate, items, abnormal, interpretation, confidence)
                loadReports()
                onDone(true)
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "保存失败") }
                onDone(false)
            }
        }
    }
    fun openReport(id: Int) {
        viewModelScope.launch {
            try {
                val d = client().getLabReport(id)
                _state.update { it.copy(reportDetail = d) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }
    fun closeReport() { _state.update { it.copy(reportDetail = null) } }
    fun loadTrend() {
        viewModelScope.launch {
            try { val items = client().getTrend(); _state.update { it.copy(trend = items) } }
            catch (_: Exception) {}
        }
    }

}
