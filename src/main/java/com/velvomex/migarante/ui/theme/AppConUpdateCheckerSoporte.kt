/*
 * Hosts the support screen as a navigation destination whose back action pops the current entry
 * off the back stack.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AppConUpdateCheckerSoporte(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SoporteScreen(
            onVolver = {
              navController.popBackStack()
            }
        )
    }
}

/**
 * Creates the wrapper and invokes it with this animation scope and the entry from entradaActual().
 */
@Composable
internal fun AnimatedContentScope.soporteDestination(navController: NavHostController) =
    AppConUpdateCheckerSoporte(navController)(this, entradaActual())
