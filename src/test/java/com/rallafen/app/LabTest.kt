/*
 * Tests LabViewModel's analysis of a lab-sheet image, the saving and reading of reports through
 * CommunityViewModel, and Ocr on its own. analyzed runs one analysis on a new LabViewModel and
 * waits until an error is set, or until a result exists and loading is over. The sample sheet is a
 * test resource, read afresh on each access of sheet.
 */
package com.rallafen.app

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.rallafen.app.data.Ocr
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LabTest : BackendTest() {
    private val sheet: ByteArray get() = javaClass.getResourceAsStream("/lab-sheet.png")!!.readBytes()

    private fun analyzed(image: ByteArray): LabUiState {
        val lab = LabViewModel(app)
        lab.analyze(image)
        // A result alone is not enough; loading must also have ended before the interpretation is
        // read.
        await { lab.state.value.let { it.error != null || (it.result != null && !it.loading) } }
        return lab.state.value
    }

    @Test
    fun aLabSheetIsReadIntoFlaggedItemsAndInterpreted() {
        val s = analyzed(sheet)
        assertNull(s.error)
        val r = s.result!!
        assertEquals("Doudou", r.petName)
        assertEquals("2025-03-02", r.date)
        assertEquals(listOf("WBC", "RBC", "HGB", "ALT", "GLU"), r.items.map { it.name })
        // An empty flag marks an item in range, so three of the five items are flagged.
        assertEquals(listOf("high", "", "low", "", "high"), r.items.map { it.flag })
        assertEquals(120.0, r.items[2].refLow!!, 0.0)
        assertTrue(s.interpretation, s.interpretation.contains("3 项指标不在参考范围内") && s.interpretation.contains("HGB"))
    }

    @Test
    fun aSheetWithNoItemsShowsTheError() {
        // A blank white 300×200 image carries no text for OCR to find.
        val blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val png = ByteArrayOutputStream().also { blank.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val s = analyzed(png)
        assertEquals("没有识别到指标，请重新拍摄，确保表格完整清晰", s.error)
        // When no items are found, no interpretation is produced.
        assertEquals("", s.interpretation)
    }

    @Test
    fun savedReportsAreListedOpenedAndMakeATrend() {
        val r = analyzed(sheet).result!!
        val vm = viewModel()
        val saved = Result<Boolean>()
        vm.saveLabReport(r.items, r.abnormal, "解读一", r.confidence, "2025-03-02", saved.set)
        assertTrue(saved.get()!!)
        // Halved values with no flags and an empty abnormal list make a second report with 0
        // abnormal items.
        val lower = r.items.map { it.copy(value = it.value / 2, flag = "") }
        vm.saveLabReport(lower, emptyList(), "解读二", r.confidence, "2025-01-10") {}
        val reports = vm.waitFor { it.reports.size == 2 }.reports
        // Reports are listed with the newest date first, and abnormalCount equals the size of the
        // abnormal list that was saved: 3, then 0.
        assertEquals(listOf("2025-03-02" to 3, "2025-01-10" to 0), reports.map { it.reportDate to it.abnormalCount })

        vm.openReport(reports[0].id)
        val detail = vm.waitFor { it.reportDetail != null }.reportDetail!!
        assertEquals("解读一", detail.interpretation)
        // Each item's reference range is kept with the report.
        assertEquals(6.0 to 17.0, detail.items[0].refLow to detail.items[0].refHigh)
        vm.closeReport()
        assertNull(vm.state.value.reportDetail)

        vm.loadTrend()
        val wbc = vm.waitFor { it.trend.isNotEmpty() }.trend.first { it.name == "WBC" }
        // Trend points run oldest first, the opposite of the report list.
        assertEquals(listOf("2025-01-10", "2025-03-02"), wbc.points.map { it.date })
        assertEquals(17.0, wbc.refHigh!!, 0.0)
    }

    @Test
    fun ocrReturnsThePicturesText() {
        val file = File(app.cacheDir, "sheet.png").apply { writeBytes(sheet) }
        var text = ""
        // Ocr.recognize waits on its Task and so must not run on the main thread.
        thread { text = Ocr.recognize(app, Uri.fromFile(file)) }.join()
        assertTrue(text, text.contains("WBC 25.3 G/L 6.0-17.0"))
    }
}
