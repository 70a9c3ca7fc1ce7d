package com.velvomex.migarante.ui.theme

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Resultado de DisposableEffect que quita el observador del ciclo de vida al desecharse.
 */
class PanelGaranteLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Removing the observer stops further lifecycle callbacks after the effect leaves composition,
     * avoiding duplicate observers on re-entry.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
