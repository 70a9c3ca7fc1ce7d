package com.velvomex.migarante.ui.theme

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Funciones delegadas para mantener el estado reactivo en Compose
private fun leerEstado(estado: State<EditarInquilinoState>) = estado.value
private fun leerSubiendoFoto(estado: State<Boolean>) = estado.value
private fun leerNombre(nombre: MutableState<String>) = nombre.value
private fun escribirNombre(nombre: MutableState<String>, s: String) { nombre.value = s }
private fun escribirApellido(apellido: MutableState<String>, s: String) { apellido.value = s }
private fun leerApellido(apellido: MutableState<String>) = apellido.value
private fun leerDni(dni: MutableState<String>) = dni.value
private fun escribirDni(dni: MutableState<String>, s: String) { dni.value = s }
private fun leerFechaNacimiento(fechaNacimiento: MutableState<String>) = fechaNacimiento.value
private fun escribirFechaNacimiento(fechaNacimiento: MutableState<String>, s: String) { fechaNacimiento.value = s }
private fun leerEstadoCivil(estadoCivil: MutableState<String>) = estadoCivil.value
private fun escribirEstadoCivil(estadoCivil: MutableState<String>, s: String) { estadoCivil.value = s }
private fun leerTelefono(telefono: MutableState<String>) = telefono.value
private fun escribirTelefono(telefono: MutableState<String>, s: String) { telefono.value = s }
private fun leerProvincia(provinciaSelec: MutableState<String>) = provinciaSelec.value
private fun escribirProvincia(provinciaSelec: MutableState<String>, s: String) { provinciaSelec.value = s }
private fun leerCiudad(ciudad: MutableState<String>) = ciudad.value
private fun escribirCiudad(ciudad: MutableState<String>, s: String) { ciudad.value = s }
private fun leerIngresos(ingresos: MutableState<String>) = ingresos.value
private fun escribirIngresos(ingresos: MutableState<String>, s: String) { ingresos.value = s }
private fun leerSituacionLaboral(situacionLaboral: MutableState<String>) = situacionLaboral.value
private fun escribirSituacionLaboral(situacionLaboral: MutableState<String>, s: String) { situacionLaboral.value = s }
private fun leerProfesion(profesion: MutableState<String>) = profesion.value
private fun escribirProfesion(profesion: MutableState<String>, s: String) { profesion.value = s }
private fun leerProfesionOtra(profesionOtra: MutableState<String>) = profesionOtra.value
private fun escribirProfesionOtra(profesionOtra: MutableState<String>, s: String) { profesionOtra.value = s }
private fun leerDomicilio(domicilio: MutableState<String>) = domicilio.value
private fun escribirDomicilio(domicilio: MutableState<String>, s: String) { domicilio.value = s }
private fun leerFotoPerfilUrl(fotoPerfilUrl: MutableState<String?>) = fotoPerfilUrl.value
private fun escribirFotoPerfilUrl(fotoPerfilUrl: MutableState<String?>, s: String?) { fotoPerfilUrl.value = s }
private fun leerEstadoFoto(estadoFoto: MutableState<String?>) = estadoFoto.value
private fun escribirEstadoFoto(estadoFoto: MutableState<String?>, s: String?) { estadoFoto.value = s }
private fun leerPerfilVerificado(perfilVerificado: MutableState<Boolean>) = perfilVerificado.value
private fun escribirPerfilVerificado(perfilVerificado: MutableState<Boolean>, z: Boolean) { perfilVerificado.value = z }
private fun leerCargado(cargado: MutableState<Boolean>) = cargado.value
private fun escribirCargado(cargado: MutableState<Boolean>, z: Boolean) { cargado.value = z }
private fun leerErrorFecha(errorFecha: MutableState<String?>) = errorFecha.value
private fun escribirErrorFecha(errorFecha: MutableState<String?>, s: String?) { errorFecha.value = s }
private fun leerErrorCiudad(errorCiudad: MutableState<String?>) = errorCiudad.value
private fun escribirErrorCiudad(errorCiudad: MutableState<String?>, s: String?) { errorCiudad.value = s }
private fun leerMostrarExito(mostrarExito: MutableState<Boolean>) = mostrarExito.value
private fun escribirMostrarExito(mostrarExito: MutableState<Boolean>, z: Boolean) { mostrarExito.value = z }
private fun leerMostrarDatePicker(mostrarDatePicker: MutableState<Boolean>) = mostrarDatePicker.value
private fun escribirMostrarDatePicker(mostrarDatePicker: MutableState<Boolean>, z: Boolean) { mostrarDatePicker.value = z }
private fun alSeleccionarFoto(viewModel: EditarPerfilInquilinoViewModel, fotoPerfilUrl: MutableState<String?>, estadoFoto: MutableState<String?>, uri: Uri?) {
    // A null uri does nothing. The URL and the "subido" status are written only inside the upload
    // callback, so estadoFoto changes only after subirFotoPerfil calls back with a URL.
    if (uri != null) viewModel.subirFotoPerfil(uri) { url -> escribirFotoPerfilUrl(fotoPerfilUrl, url); escribirEstadoFoto(estadoFoto, "subido") }
}


// Valida fecha de nacimiento y ciudad antes de guardar los datos del inquilino
private fun guardarPerfil(
    viewModel: EditarPerfilInquilinoViewModel,
    nombre: MutableState<String>, apellido: MutableState<String>, dni: MutableState<String>,
    fechaNacimiento: MutableState<String>, errorFecha: MutableState<String?>,
    estadoCivil: MutableState<String>, telefono: MutableState<String>, provinciaSelec: MutableState<String>,
    ciudad: MutableState<String>, errorCiudad: MutableState<String?>, domicilio: MutableState<String>,
    ingresos: MutableState<String>, situacionLaboral: MutableState<String>, profesionFinal: String,
    fotoPerfilUrl: MutableState<String?>
) {
    // A blank birth date counts as not provided and skips validation entirely; only a non-blank
    // one has to parse and meet the age check.
    if (leerFechaNacimiento(fechaNacimiento).isNotBlank()) {
        val fecha = parsearFecha(leerFechaNacimiento(fechaNacimiento))
        // A valid date writes null, which clears an error left by an earlier failed attempt.
        escribirErrorFecha(
            errorFecha,
            when {
                fecha == null            -> "Fecha inválida"
                // The null check comes first, so esMayorDeEdad only ever receives a successfully
                // parsed date.
                !esMayorDeEdad(fecha)   -> "Debés ser mayor de 18 años"
                else                     -> null
            }
        )
        // Returns only when the checks above just set an error, so a blank date never blocks
        // saving here.
        if (leerErrorFecha(errorFecha) != null) return
    }

    // Validación de ciudad
    if (leerCiudad(ciudad).isNotBlank() && !ciudadEsValida(leerCiudad(ciudad))) {
        // Runs only after the date check passed. A blank city is accepted, and only non-blank text
        // goes through ciudadEsValida.
        escribirErrorCiudad(errorCiudad, "Ingresá un nombre de ciudad válido")
        // Stops before saving, so no DatosInquilino is built while the city is invalid.
        return
    }

    // Reached only when both checks pass. The profession is the already resolved profesionFinal
    // string, not a state read here, and the photo URL may be null.
    viewModel.guardar(
        DatosInquilino(
            leerNombre(nombre), leerApellido(apellido), leerDni(dni), leerFechaNacimiento(fechaNacimiento),
            leerEstadoCivil(estadoCivil), leerTelefono(telefono),
            leerProvincia(provinciaSelec), leerCiudad(ciudad), leerDomicilio(domicilio), leerIngresos(ingresos),
            leerSituacionLaboral(situacionLaboral),
            profesionFinal, leerFotoPerfilUrl(fotoPerfilUrl)
        )
    )
}
