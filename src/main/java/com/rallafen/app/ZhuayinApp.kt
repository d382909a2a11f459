/*
 * Supplies the app-wide Coil ImageLoader, because Coil asks an Application that implements
 * ImageLoaderFactory for its loader. It adds animated GIF decoding and crossfade transitions.
 */
package com.rallafen.app

import android.app.Application
import android.os.Build
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

class ZhuayinApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader {
        Log.i("Zhuayin", "ImageLoader 初始化（含 GIF 解码器）")
        return ImageLoader.Builder(this)
            .components {
                add(GifDecoder.Factory())
                // ImageDecoderDecoder relies on the platform ImageDecoder from API 28, while
                // GifDecoder is registered on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                }
            }
            .crossfade(true)
            .build()
    }
}
