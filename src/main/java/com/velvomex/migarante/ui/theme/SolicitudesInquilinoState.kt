/*
 * Represents a load in progress, a loaded SolicitudInquilino list, or a failure carrying its
 * message.
 */
package com.velvomex.migarante.ui.theme

sealed class SolicitudesInquilinoState {
    object Loading : SolicitudesInquilinoState()
    data class Success(val solicitudes: List<SolicitudInquilino>) : SolicitudesInquilinoState()
    data class Error(val mensaje: String) : SolicitudesInquilinoState()
}
