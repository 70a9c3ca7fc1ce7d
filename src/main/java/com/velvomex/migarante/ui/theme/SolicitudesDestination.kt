/*
 * Wraps SolicitudesGaranteScreen as a destination; the selection callback builds the route by
 * inserting both ids as path segments, e.g. ids "s1" and "u9" give mora_inquilino/s1/u9.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class SolicitudesDestination(
    private val navController: NavHostController
) {
    // Content of the guarantor requests destination; a selected request opens the tenant's arrears screen.
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SolicitudesGaranteScreen(
            { navController.popBackStack() },
            { solicitudId: String, inquilinoUid: String ->
                navController.navigate("mora_inquilino/$solicitudId/$inquilinoUid")
            }
        )
    }
}

/**
 * Builds a new wrapper on each call and runs its content with this scope and the entry from
 * entradaActual().
 */
@Composable
internal fun AnimatedContentScope.solicitudesGaranteDestination(navController: NavHostController) =
    SolicitudesDestination(navController).content(this, entradaActual())
