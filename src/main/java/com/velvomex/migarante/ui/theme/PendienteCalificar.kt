/*
 * Holds one pending rating: the request id, the other party's uid, name, photo and role, plus
 * address and end time.
 */
package com.velvomex.migarante.ui.theme

data class PendienteCalificar(
    val solicitudId: String = "",
    val otroUid: String = "",
    val otroNombre: String = "",
    val otroApellido: String = "",
    val otroFotoUrl: String = "",
    val rolOtro: String = "",
    val direccion: String = "",
    val fechaFin: Long = 0L
)
