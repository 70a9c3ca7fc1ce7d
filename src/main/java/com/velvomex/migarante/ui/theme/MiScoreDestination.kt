/*
 * Wraps the score screen as a navigation destination whose back action pops the back stack; the
 * scoreGaranteDestination extension builds it and runs its content with this scope and the entry
 * from entradaActual().
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MiScoreDestination(
    private val navController: NavHostController
) {
    // Content of the score destination; going back pops the navigation stack.
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MiScoreScreen(
            { navController.popBackStack() }
        )
    }
}

@Composable
internal fun AnimatedContentScope.scoreGaranteDestination(navController: NavHostController) =
    MiScoreDestination(navController).content(this, entradaActual())
