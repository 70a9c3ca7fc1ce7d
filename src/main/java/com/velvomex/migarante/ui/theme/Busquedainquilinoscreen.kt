package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// Screen where the tenant describes the property they are looking for.
// Shows a header, then loading, error, saving or the search form depending on the state.
@Composable
fun BusquedaInquilinoScreen(
    onVolver: () -> Unit,
    onGuardado: () -> Unit,
    viewModel: BusquedaInquilinoViewModel = viewModel()
) {
    val state by viewModel.state.collectAsState()

    // Keyed on the state value, so the effect runs again only when a new state arrives, not on
    // every recomposition. onGuardado then fires once per arrival of Guardado, and again if the
    // screen re-enters composition while Guardado is still the state.
    LaunchedEffect(state) {
        if (state is BusquedaInquilinoState.Guardado) onGuardado()
    }

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {

        Box(modifier = Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A3A5C), azulOscuro)))
            .padding(horizontal = 8.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onVolver) {
                    Icon(Icons.Default.ArrowBack, null, tint = Color.White)
                }

                Column {
                    Text("Mi busqueda", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Contanos que inmueble estas buscando", color = Color.White.copy(0.7f), fontSize = 12.sp)
                }
            }
        }

        // The state is a delegated property and cannot be smart-cast, so it is copied into a local
        // to reach mensaje and datos in the branches.
        when (val s = state) {

            is BusquedaInquilinoState.Loading -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = verdeGarante
                )
            }

            is BusquedaInquilinoState.Error -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.ErrorOutline,
                        null,
                        modifier = Modifier.size(48.dp),
                        tint = Color.Red
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        s.mensaje,
                        color = Color.Red
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(
                        {
                            // Retrying calls cargar, the same load that fills the form, so a
                            // failed load can be tried again without leaving the screen.
                            viewModel.cargar()
                        },
                        colors = ButtonDefaults.buttonColors(verdeGarante)
                    ) {
                        Text("Reintentar")
                    }
                }
            }

            is BusquedaInquilinoState.Guardando -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = verdeGarante)
                    Spacer(Modifier.height(12.dp))
                    Text("Guardando...", color = Color.Gray)
                }
            }

            is BusquedaInquilinoState.Listo,
            is BusquedaInquilinoState.Guardado -> {
                // While Guardado is showing, just before onGuardado runs, the form is drawn with a
                // fresh DatosBusqueda() rather than the saved values.
                val datos =
                    if (s is BusquedaInquilinoState.Listo)
                        s.datos
                    else
                        DatosBusqueda()

                // Every submit from the form goes straight to guardar with the edited data. This
                // screen does nothing to block repeated submits.
                FormularioBusqueda(datos) { nuevosDatos ->
                    viewModel.guardar(nuevosDatos)
                }
            }
        }
    }
}
