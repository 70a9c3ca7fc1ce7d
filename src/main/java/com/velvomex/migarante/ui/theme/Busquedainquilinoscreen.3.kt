package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Helpers internos ─────────────────────────────────────────────────────────
private fun readTipoInmueble(tipoInmueble: MutableState<String>) = tipoInmueble.value

private fun writeTipoInmueble(tipoInmueble: MutableState<String>, value: String) { tipoInmueble.value = value }

private fun readZona(zona: MutableState<String>) = zona.value

private fun writeZona(zona: MutableState<String>, value: String) { zona.value = value }

private fun readDireccion(direccion: MutableState<String>) = direccion.value

private fun writeDireccion(direccion: MutableState<String>, value: String) { direccion.value = value }

private fun readMontoEstimado(montoEstimado: MutableState<String>) = montoEstimado.value

private fun writeMontoEstimado(montoEstimado: MutableState<String>, value: String) { montoEstimado.value = value }

private fun readCantidadGarantes(cantidadGarantes: MutableState<Int>) = cantidadGarantes.value

private fun writeCantidadGarantes(cantidadGarantes: MutableState<Int>, value: Int) { cantidadGarantes.value = value }

private fun readDescripcion(descripcion: MutableState<String>) = descripcion.value

private fun writeDescripcion(descripcion: MutableState<String>, value: String) { descripcion.value = value }

private fun readNombrePropietario(nombrePropietario: MutableState<String>) = nombrePropietario.value

private fun writeNombrePropietario(nombrePropietario: MutableState<String>, value: String) { nombrePropietario.value = value }

private fun readTelefonoPropietario(telefonoPropietario: MutableState<String>) = telefonoPropietario.value

private fun writeTelefonoPropietario(telefonoPropietario: MutableState<String>, value: String) { telefonoPropietario.value = value }

private fun readNombreInmobiliaria(nombreInmobiliaria: MutableState<String>) = nombreInmobiliaria.value

private fun writeNombreInmobiliaria(nombreInmobiliaria: MutableState<String>, value: String) { nombreInmobiliaria.value = value }

private fun readTelefonoInmobiliaria(telefonoInmobiliaria: MutableState<String>) = telefonoInmobiliaria.value

private fun writeTelefonoInmobiliaria(telefonoInmobiliaria: MutableState<String>, value: String) { telefonoInmobiliaria.value = value }

private fun readErrores(errores: MutableState<Map<String, String>>) = errores.value

private fun writeErrores(errores: MutableState<Map<String, String>>, value: Map<String, String>) { errores.value = value }

private fun seleccionarTipoInmueble(key: String, tipoInmueble: MutableState<String>) {
    writeTipoInmueble(tipoInmueble, key)
}

/**
 * No range check is applied to n here.
 */
private fun seleccionarCantidadGarantes(n: Int, cantidadGarantes: MutableState<Int>) {
    writeCantidadGarantes(cantidadGarantes, n)
}

// Valida los campos obligatorios y, si no hay errores, entrega los datos cargados.
private fun validarYGuardar(
    onGuardar: (DatosBusqueda) -> Unit,
    tipoInmueble: MutableState<String>,
    direccion: MutableState<String>,
    zona: MutableState<String>,
    montoEstimado: MutableState<String>,
    errores: MutableState<Map<String, String>>,
    cantidadGarantes: MutableState<Int>,
    descripcion: MutableState<String>,
    nombrePropietario: MutableState<String>,
    telefonoPropietario: MutableState<String>,
    nombreInmobiliaria: MutableState<String>,
    telefonoInmobiliaria: MutableState<String>
) {
    // A fresh map on each call keeps errors from a previous attempt from lingering once their
    // field is fixed.
    val err = mutableMapOf<String, String>()
    // isBlank treats whitespace-only input as empty.
    if (readTipoInmueble(tipoInmueble).isBlank()) err["tipoInmueble"] = "Seleccioná un tipo de inmueble"
    if (readDireccion(direccion).isBlank()) err["direccion"] = "Ingresá la dirección del inmueble"
    if (readZona(zona).isBlank()) err["zona"] = "Ingresá la localidad o barrio"
    // toLongOrNull yields null for "", "abc", "1.500", "12,5" or anything past Long range, and
    // null counts as 0, so all fail. "1500" passes, while "0" and "-3" fail. The error key is
    // "monto", not the field's name.
    if ((readMontoEstimado(montoEstimado).toLongOrNull() ?: 0L) <= 0L) err["monto"] = "Ingresá un monto válido"

    // Errors are written before the save check, so a passing attempt publishes an empty map and
    // clears earlier messages.
    writeErrores(errores, err)
    // Arguments are positional, so their order must match the DatosBusqueda constructor. The
    // amount is passed as the raw string, not the parsed number.
    if (err.isEmpty()) onGuardar(
        DatosBusqueda(
            readTipoInmueble(tipoInmueble),
            readZona(zona),
            readDireccion(direccion),
            readMontoEstimado(montoEstimado),
            readCantidadGarantes(cantidadGarantes),
            readDescripcion(descripcion),
            readNombrePropietario(nombrePropietario),
            readTelefonoPropietario(telefonoPropietario),
            readNombreInmobiliaria(nombreInmobiliaria),
            readTelefonoInmobiliaria(telefonoInmobiliaria)
        )
    )
}

// ─── Subcomponentes ───────────────────────────────────────────────────────────
@Composable
internal fun SeccionHeader(icono: ImageVector, titulo: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(verdeGarante.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center) {
            // The icon has no content description, so the title text carries the meaning.
            Icon(icono, null, modifier = Modifier.size(16.dp), tint = verdeGarante)
        }
        Spacer(Modifier.width(8.dp))
        Text(titulo, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = azulOscuro)
    }
}
