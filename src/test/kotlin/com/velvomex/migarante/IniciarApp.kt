/*
 * Boots MainActivity on a fixed-size, extra-high-density screen with native graphics and prints
 * the semantics tree of the first screen. It then draws the window into a bitmap and saves it as a
 * PNG relative to the working directory.
 */
package com.velvomex.migarante

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Arranca la app: imprime lo que muestra la primera pantalla y guarda target/screenshots/inicio.png */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class IniciarApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun iniciar() {
        app.waitForIdle()
        println(app.onRoot(useUnmergedTree = true).printToString())
        // The decor view is the root of the window, so the image includes everything drawn in it.
        val decor = app.activity.window.decorView
        val imagen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Drawn on the UI thread, where views must be touched.
        app.runOnUiThread { decor.draw(Canvas(imagen)) }
        val archivo = File("target/screenshots/inicio.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality argument has no effect.
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en ${archivo.absolutePath}")
    }
}
