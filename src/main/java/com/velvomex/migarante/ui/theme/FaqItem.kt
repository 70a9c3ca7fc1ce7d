package com.velvomex.migarante.ui.theme

/**
 * Question and answer pair, private so only this file can use it.
 */
private data class FaqItem(
    val pregunta: String,
    val respuesta: String
)
