/*
 * Hosts the documentation screen as a navigation destination. Its only action, closing, pops the
 * current entry off the back stack.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// 📄 AppConUpdateCheckerDocumentacion
class AppConUpdateCheckerDocumentacion(val navController: NavHostController) {




    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        DocumentacionScreen(
            onBackCerrar = {
                navController.popBackStack()
                            },
        )
    }
}

/**
 * Creates the wrapper and invokes it with this animation scope and the entry returned by
 * entradaActual().
 */
@Composable
internal fun AnimatedContentScope.documentacionDestination(navController: NavHostController) =
    AppConUpdateCheckerDocumentacion(navController)(this, entradaActual())
