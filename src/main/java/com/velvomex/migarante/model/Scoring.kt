/*
 * Holds five Double scores, each defaulting to 5.0 when omitted.
 */
package com.velvomex.migarante.model

data class Scoring(
    val cumplimiento:   Double = 5.0,
    val documentacion:  Double = 5.0,
    val calificaciones: Double = 5.0,
    val respuesta:      Double = 5.0,
    val antiguedad:     Double = 5.0
)
