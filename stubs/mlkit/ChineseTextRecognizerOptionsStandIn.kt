// Stand-in for ML Kit's ChineseTextRecognizerOptions (see MlKitTextStandIn.kt): Chinese and Latin
// text, as tesseract's chi_sim and eng models.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val languages: String) {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
