/*
 * Shows a screen that takes a lab report photo from the camera or the system photo picker, reads
 * its bytes and passes them to onAnalyze, then renders whatever LabUiState holds. LabScreen
 * chooses one of four views (error, loading, empty, result) from that state, and both launchers
 * send their Uri through loadAndAnalyze. The camera path depends on pendingUri being set before
 * the camera launches. ResultView stacks a header, one row per LabItem, the interpretation, a save
 * button and a reset button.
 */
package com.rallafen.app.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.rallafen.app.LabUiState
import com.rallafen.app.data.LabItem
import com.rallafen.app.data.LabResult
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "RallaFen"

/**
 * These colors are aliases for values in Pet. The internal ones are visible to other files in the
 * same module.
 */
private val Bg = Pet.cream
internal val Panel = Pet.card
internal val TextMain = Pet.text
internal val TextDim = Pet.textSoft
internal val Accent = Pet.primary
private val High = Pet.high   // 偏高
private val Low = Pet.low     // 偏低

@Composable
fun LabScreen(
    state: LabUiState,
    onAnalyze: (ByteArray) -> Unit,
    onReset: () -> Unit,
    petName: String? = null,
    onSaveReport: (LabResult, String) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // TakePicture reports only a success flag, so the target Uri is kept here between launching
    // the camera and handling its result, and saved with the activity's state.
    var pendingUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // onCamera creates an empty JPEG under cacheDir/images, named with the current time in
    // milliseconds. It turns that file into a content Uri through the packageName.fileprovider
    // authority, stores the Uri in pendingUri and launches the camera with it. This callback reads
    // the file only when the camera reports success; on cancel or failure nothing is read.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) pendingUri?.let { uri ->
            loadAndAnalyze(scope, context, onAnalyze, uri)
        }
    }
    // The picker returns null when the user backs out, so only a real selection is read.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) loadAndAnalyze(scope, context, onAnalyze, uri)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Branch order matters. An error wins even when a result exists, and the full-screen
        // spinner appears only while there is no result. With a result present and loading still
        // true, ResultView is drawn and the spinner moves into the notes card.
        when {
            // 出错
            state.error != null -> ErrorView(
                message = state.error, onReset = onReset, onRetry = { }
            )
            // 分析中
            state.result == null && state.loading -> LoadingView("正在识别化验单…")
            // 初始 / 拍照状态
            state.result == null -> EmptyLabView(
                onCamera = {
                    val imagesDir = File(context.cacheDir, "images").apply { mkdirs() }
                    val photo = File(imagesDir, "lab_${System.currentTimeMillis()}.jpg")
                    photo.createNewFile()
                    val uri = FileProvider.getUriForFile(
                        context, "${context.packageName}.fileprovider", photo
                    )
                    pendingUri = uri
                    takePicture.launch(uri)
                },
                onGallery = {
                    // 用系统 Photo Picker 选图
                    try {
                        // The launch is wrapped in try so that a failure to open the picker shows
                        // a toast instead of crashing the screen.
                        pickMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    } catch (e: Exception) {
                        Toast.makeText(context, "打不开相册：${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            )
            // 结果
            else -> ResultView(state, onReset, petName, onSaveReport)
        }
    }
}

/**
 * Reads the whole image into memory and hands it to onAnalyze. The read runs on Dispatchers.IO,
 * and the toast and callback run back on the scope's dispatcher. The scope comes from
 * rememberCoroutineScope, so the read is cancelled if LabScreen leaves composition.
 */
private fun loadAndAnalyze(
    scope: CoroutineScope,
    context: Context,
    onAnalyze: (ByteArray) -> Unit,
    uri: Uri
) {
    scope.launch {
        try {
            val bytes = withContext(Dispatchers.IO) {
                // use closes the stream after reading. A provider that returns no stream gives
                // null here instead of throwing.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
            // A missing stream and a zero-byte file are treated alike, so onAnalyze never receives
            // an empty array.
            if (bytes == null || bytes.isEmpty()) {
                Toast.makeText(context, "读取图片失败", Toast.LENGTH_SHORT).show()
                return@launch
            }
            Log.i(TAG, "lab image bytes=${bytes.size}")
            onAnalyze(bytes)
        } catch (e: Exception) {
            Log.e(TAG, "读取图片失败", e)
            Toast.makeText(context, "读取图片失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * This is the start state, with camera and gallery buttons wired to the launchers in LabScreen.
 */
@Composable
private fun EmptyLabView(onCamera: () -> Unit, onGallery: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "拍一张化验单",
            color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(10.dp))
        Text(
            """
            自动识别血常规、生化指标
            把箭头和数字翻译成你能看懂的话
            """.trimIndent(),
            color = TextDim, fontSize = 13.sp, lineHeight = 22.sp
        )
        Spacer(Modifier.height(28.dp))
        Button(
            onClick = onCamera,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
        ) { CameraButtonLabel() }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onGallery,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
        ) { GalleryButtonLabel() }
        Spacer(Modifier.height(24.dp))
        Text(
            """
            提示：尽量拍正、别反光、表格要拍全
            结果仅供参考，不能替代兽医诊断
            """.trimIndent(),
            color = TextDim.copy(alpha = 0.7f), fontSize = 11.sp, lineHeight = 18.sp
        )
    }
}

@Composable
private fun LoadingView(text: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = Accent,
            strokeWidth = 2.5.dp
        )
        Spacer(Modifier.height(14.dp))
        Text(text, color = TextDim, fontSize = 13.sp)
    }
}

/**
 * Shows the message under a fixed heading in the High color. The button runs onReset.
 */
@Composable
private fun ErrorView(message: String, onReset: () -> Unit, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("没处理成功", color = High, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(message, color = TextDim, fontSize = 13.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onReset, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            RetryButtonLabel()
        }
    }
}

@Composable
private fun ResultView(
    state: LabUiState,
    onReset: () -> Unit,
    petName: String?,
    onSaveReport: (LabResult, String) -> Unit,
) {
    // Returns without drawing anything if the state has no result.
    val r = state.result ?: return

    // Each section is a separate lazy item, so the whole list of item rows sits inside one item in
    // ResultItemsCard.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ResultHeader(r) }
        item { ResultItemsCard(r) }
        item { ResultNotes(state) }
        item { ResultFooter() }
        // 存档
        item { ResultSaveRow(state, onSaveReport, r, petName) }
        item { ResultResetRow(onReset) }
    }
}

// 单项指标：名称、数值+单位、参考范围、偏高/偏低箭头
@Composable
internal fun ItemRow(item: LabItem) {
    // Only the exact strings "high" and "low" pick a warning color; any other flag, including an
    // empty one, uses TextMain.
    val color: Color = when (item.flag) {
        "high" -> High
        "low" -> Low
        else -> TextMain
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The name is dimmed only when the flag is empty. A non-empty flag other than high or low
        // gets full-strength TextMain instead.
        Text(
            item.name,
            modifier = Modifier.weight(1f),
            color = if (item.flag.isEmpty()) TextMain.copy(alpha = 0.85f) else color,
            fontSize = 13.sp
        )
        // The value turns bold whenever the flag is non-empty. formatNum drops ".0" from whole
        // values (12.0 gives "12", 12.5 gives "12.5"). Values outside Long range fail its check
        // because toLong clamps: 1e20 prints "1.0E20". NaN prints "NaN".
        Text(
            "${formatNum(item.value)} ${item.unit}",
            color = color, fontSize = 13.sp,
            fontWeight = if (item.flag.isEmpty()) FontWeight.Normal else FontWeight.Bold
        )
        Spacer(Modifier.width(10.dp))
        // The range is shown only when both bounds are present; otherwise a dash is shown. The
        // fixed width keeps the range and arrow columns aligned across rows.
        Text(
            if (item.refLow != null && item.refHigh != null)
                "${formatNum(item.refLow)}-${formatNum(item.refHigh)}"
            else "—",
            modifier = Modifier.width(64.dp),
            color = TextDim, fontSize = 10.5.sp
        )
        Text(
            when (item.flag) {
                "high" -> "↑"
                "low" -> "↓"
                else -> ""
            },
            modifier = Modifier.width(14.dp),
            color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold
        )
    }
}

// 数值：整数去掉 .0
private fun formatNum(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else "$v"

@Composable
private fun CameraButtonLabel() {
    Text("拍照识别", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun GalleryButtonLabel() {
    Text("从相册选择", color = Accent, fontSize = 15.sp)
}

@Composable
private fun RetryButtonLabel() {
    Text("重新拍一张", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

// 宠物名、品种、日期与异常项数
@Composable
private fun ResultHeader(r: LabResult) {
    // The card is clipped to petCard before the background is painted, so the Panel fill follows
    // that shape.
    Column(Modifier.fillMaxWidth().clip(petCard).background(Panel).padding(16.dp)) {
        // A blank pet name falls back to a generic title.
        Text(r.petName.ifBlank { "化验结果" }, color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Blank breed or date values are dropped before joining with " · ". When both are blank
        // the subtitle line is omitted.
        val sub = listOf(r.petBreed, r.date).filter { it.isNotBlank() }.joinToString(" · ")
        if (sub.isNotEmpty()) Text(sub, color = TextDim, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // Only high and low flags count. Flags high, low, empty and high give 3, shown in High;
        // zero shows the in-range message in Pet.mint.
        val n = r.items.count { it.flag == "high" || it.flag == "low" }
        Text(if (n > 0) "$n 项异常" else "指标都在参考范围内", color = if (n > 0) High else Pet.mint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ResultItemsCard(r: LabResult) {
    Column(Modifier.fillMaxWidth().clip(petCard).background(Panel).padding(vertical = 6.dp)) {
        r.items.forEach { ItemRow(it) }
    }
}

// 解读：加载中转圈
@Composable
private fun ResultNotes(state: LabUiState) {
    Column(Modifier.fillMaxWidth().clip(petCard).background(Panel).padding(16.dp)) {
        Text("解读", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The spinner shows only while loading with no interpretation text yet. Once text exists
        // it is displayed, even if loading is still true.
        if (state.loading && state.interpretation.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Accent, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("正在生成解读…", color = TextDim, fontSize = 13.sp)
            }
        } else {
            Text(state.interpretation, color = TextMain, fontSize = 13.sp, lineHeight = 21.sp)
        }
    }
}

@Composable
private fun ResultFooter() {
    Text("结果仅供参考，不能替代兽医诊断", color = TextDim.copy(alpha = 0.7f), fontSize = 11.sp)
}

// 存档：保存后提示已保存
@Composable
private fun ResultSaveRow(
    state: LabUiState,
    onSaveReport: (LabResult, String) -> Unit,
    r: LabResult,
    petName: String?,
) {
    // The saved flag is keyed on the result, so a result that is not equal to the previous one
    // starts unsaved again.
    var saved by remember(r) { mutableStateOf(false) }
    // The click saves the current result together with whatever interpretation text the state
    // holds, and the flag then disables the button. The button is also disabled while loading is
    // true.
    Button(
        onClick = { onSaveReport(r, state.interpretation); saved = true },
        enabled = !saved && !state.loading,
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) {
        // A null or blank pet name falls back to a generic name in the label.
        Text(if (saved) "已保存" else "保存到${petName?.takeIf { it.isNotBlank() } ?: "毛孩"}的档案")
    }
}

@Composable
private fun ResultResetRow(onReset: () -> Unit) {
    // This runs the same onReset as the error view's button.
    OutlinedButton(onClick = onReset, modifier = Modifier.fillMaxWidth().height(48.dp)) {
        Text("再拍一张", color = Accent)
    }
}
