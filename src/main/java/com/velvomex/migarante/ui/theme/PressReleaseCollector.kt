/*
 * Watches a stream of interactions and opens the date picker when a press is released, but only
 * while the profile is unverified.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PressReleaseCollector(
    private val perfilVerificado: MutableState<Boolean>,
    private val mostrarDatePicker: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Press and Cancel events are ignored. Once the profile is verified, this never sets the
        // flag.
        if (!perfilVerificado.value && value is PressInteraction.Release) {
            mostrarDatePicker.value = true
        }
    }
}
