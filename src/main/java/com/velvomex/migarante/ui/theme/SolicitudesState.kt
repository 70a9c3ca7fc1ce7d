/*
 * Loading, success or error for Solicitud lists; Success also carries filtro, defaulting to
 * "pendiente".
 */
package com.velvomex.migarante.ui.theme

sealed class SolicitudesState {
    object Loading : SolicitudesState()
    data class Success(val solicitudes: List<Solicitud>, val filtro: String = "pendiente") : SolicitudesState()
    data class Error(val mensaje: String) : SolicitudesState()
}
