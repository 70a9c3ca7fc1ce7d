/*
 * Reacts to a stream of Compose interactions by setting the shared boolean state to true whenever
 * a press is released, so any composable that reads that state can open its date picker.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Al soltar una pulsación (click) se abre el selector de fecha.
private class DatePickerInteractionCollector(
    private val mostrarDatePicker: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Press and Cancel events pass through unchanged, and nothing here ever resets the flag to
        // false.
        if (value is PressInteraction.Release) {
            mostrarDatePicker.value = true
        }
    }
}
