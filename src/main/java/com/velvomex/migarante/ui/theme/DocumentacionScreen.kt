/*
 * Renders the documentation screen from DocumentacionViewModel's two flows: state (loading, error
 * or the profile data) and subida (the current upload). documentosRequeridos turns the profile
 * data into DocumentoItem cards, filling each item's url, estado, reason, photos and IA analysis
 * from the data's maps. Tapping a card stores it in pendiente and opens the system image picker.
 * The picker result then goes to subirFotoMulti or subirDocumento, depending on esMultiFoto.
 * Upload progress and errors are drawn only on the card whose key matches subida.key.
 */
package com.velvomex.migarante.ui.theme

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/** Máximo de fotos por documento multi-foto (el mismo tope que aplica el ViewModel). */
private const val MAX_FOTOS = 10

/**
 * Shown in the rejection box of single-photo cards, with each IA alert appended after these tips.
 */
private val TIPS_FOTO = listOf(
    "💡 Sacala con buena luz y sin reflejos",
    "📄 Que se vea el documento completo",
    "🔍 Que el texto se lea con claridad"
)

/**
 * Documentación del garante o del inquilino: el ViewModel detecta el rol y escucha el perfil en
 * tiempo real, así cada estado (falta, subido, aprobado, rechazado) se ve apenas cambia.
 */
@Composable
fun DocumentacionScreen(
    onBackCerrar: () -> Unit,
    viewModel: DocumentacionViewModel = viewModel()
) {
    val state by viewModel.state.collectAsState()
    val subida by viewModel.subida.collectAsState()

    // El documento para el que se abrió el selector de fotos
    var pendiente by remember { mutableStateOf<DocumentoItem?>(null) }
    // Falls back to "garante" whenever state is not Success.
    val rol = (state as? DocState.Success)?.datos?.rol ?: "garante"
    val fotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val doc = pendiente
        // A null uri, as when the picker is closed without a choice, uploads nothing. pendiente is
        // cleared in every case.
        if (uri != null && doc != null) {
            // For multi-photo documents the document's current fotos list is passed along with the
            // new uri.
            if (doc.esMultiFoto) viewModel.subirFotoMulti(doc.key, uri, rol, doc.fotos)
            else viewModel.subirDocumento(doc.key, uri, rol)
        }
        pendiente = null
    }
    val elegirFoto: (DocumentoItem) -> Unit = { pendiente = it; fotoLauncher.launch("image/*") }

    Column(modifier = Modifier.fillMaxSize().background(grisClaro)) {
        EncabezadoConVolver("Mi documentación", onBackCerrar)

        when (val s = state) {
            is DocState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeGarante)
            }
            is DocState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.ErrorOutline, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.Red)
                    Spacer(Modifier.height(12.dp))
                    Text(s.mensaje, color = Color.Red)
                    Spacer(Modifier.height(12.dp))
                    // Retrying reloads through cargarDatos.
                    Button(onClick = { viewModel.cargarDatos() }, colors = ButtonDefaults.buttonColors(containerColor = verdeGarante)) {
                        Text("Reintentar")
                    }
                }
            }
            is DocState.Success -> {
                // Rebuilt on every recomposition of the Success branch, so card states follow the
                // live profile.
                val documentos = documentosRequeridos(s.datos)
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    // A document counts as loaded only if its url is non-blank. A multi-photo
                    // document with photos but no entry in documentos is not counted. Example: a
                    // garante with tipoGarantia "ambas" and both DNI sides uploaded shows "2 de
                    // 7".
                    val subidos = documentos.count { it.url.isNotBlank() }
                    Text("Documentos cargados: $subidos de ${documentos.size}", color = azulOscuro,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("Nuestro equipo revisa cada documento en 24 a 72 horas hábiles.", color = Color.Gray, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    documentos.forEach { doc ->
                        if (doc.esMultiFoto) CardDocumentoMultiFoto(doc, subida) { elegirFoto(doc) }
                        else CardDocumento(doc, subida) { elegirFoto(doc) }
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Los documentos que pide cada rol: DNI (frente y dorso), el respaldo de ingresos (para el garante
 * según su tipoGarantia: recibo, escritura o ambos), antecedentes penales e informe Veraz, estos
 * dos con varias fotos.
 */
private fun documentosRequeridos(datos: DatosDocumentacion): List<DocumentoItem> {
    val base = mutableListOf(
        DocumentoItem("dniFrente", "DNI (frente)", "Foto del frente de tu DNI", Icons.Default.Badge),
        DocumentoItem("dniDorso", "DNI (dorso)", "Foto del dorso de tu DNI", Icons.Default.Badge)
    )
    // Garante branches: "escritura" asks only for the escritura, "ambas" asks for recibo and
    // escritura, and any other value, blank included, asks only for the recibo.
    if (datos.rol == "garante") {
        if (datos.tipoGarantia != "escritura")
            base += DocumentoItem("reciboSueldo", "Recibo de sueldo", "Tu último recibo de sueldo", Icons.Default.Receipt)
        if (datos.tipoGarantia == "escritura" || datos.tipoGarantia == "ambas")
            base += DocumentoItem("escritura", "Escritura", "Escritura o título de tu propiedad", Icons.Default.Home)
    } else {
        base += DocumentoItem("comprobanteIngresos", "Comprobante de ingresos", "Recibo de sueldo o constancia de ingresos", Icons.Default.Receipt)
    }
    // The two multi-photo documents always come last, giving 5 or 6 items for a garante and 5 for
    // any other rol.
    base += DocumentoItem("antecedentes", "Certificado de antecedentes", "Todas las páginas del certificado de antecedentes penales", Icons.Default.Gavel, esMultiFoto = true)
    base += DocumentoItem("veraz", "Informe Veraz", "Todas las páginas de tu informe Veraz o similar", Icons.Default.Search, esMultiFoto = true)

    return base.map { item ->
        val ia = datos.analisisIA["ia_${item.key}"] ?: emptyMap()
        item.copy(
            url = datos.documentos[item.key] ?: "",
            estado = (if (item.esMultiFoto) datos.estadosMulti[item.key] else null) ?: datos.estadosDoc[item.key] ?: "pendiente",
            motivo = datos.motivosDoc[item.key] ?: "",
            fotos = datos.fotosMulti[item.key] ?: emptyList(),
            iaEstado = ia["estado"] as? String ?: "",
            iaConfianza = (ia["confianza"] as? Number)?.toInt() ?: 0,
            iaMotivo = ia["motivo"] as? String ?: "",
            iaAlertas = (ia["alertas"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        )
    }
}

/** Etiqueta y color del estado de un documento. */
private fun etiquetaEstado(doc: DocumentoItem): Pair<String, Color> = when {
    // The order matters. Aprobado and rechazado are checked before the url, so a rejected document
    // that still has a url shows as rejected. A non-blank url with estado "pendiente" shows as
    // under review.
    doc.estado == "aprobado" -> "✅ Aprobado" to verdeGarante
    doc.estado == "rechazado" -> "❌ Rechazado" to Color.Red
    doc.estado == "subido" || doc.url.isNotBlank() -> "⏳ Subido, en revisión" to Color(0xFF2196F3)
    else -> "Falta subir" to Color(0xFFFF9800)
}

@Composable
private fun EncabezadoDocumento(doc: DocumentoItem) {
    // This header is shared by both card types, so the status label follows the same rules for
    // each.
    val (etiqueta, color) = etiquetaEstado(doc)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(doc.icono, contentDescription = null, tint = azulOscuro, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(doc.titulo, color = azulOscuro, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(doc.descripcion, color = Color.Gray, fontSize = 11.sp)
        }
    }
    Spacer(Modifier.height(6.dp))
    Text(etiqueta, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ProgresoSubida(doc: DocumentoItem, subida: SubidaProgreso) {
    // Only the card being uploaded shows progress, IA review or the upload error.
    if (subida.key != doc.key) return
    if (subida.subiendo) {
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(progress = { subida.progreso }, modifier = Modifier.fillMaxWidth(), color = verdeGarante)
        // progreso is read as a 0–1 fraction: 0.456 shows as "45 %".
        Text("Subiendo… ${(subida.progreso * 100).toInt()} %", color = Color.Gray, fontSize = 11.sp)
    }
    // The IA notice and the error are checked apart from subiendo, so they can show after the
    // transfer ends.
    if (subida.analizandoIA) Text("Garantín está revisando tu documento…", color = Color.Gray, fontSize = 11.sp)
    subida.error?.let { Text(it, color = Color.Red, fontSize = 12.sp) }
}

/** Documento de una sola foto. */
@Composable
private fun CardDocumento(documento: DocumentoItem, subida: SubidaProgreso, onSubir: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, if (documento.estado == "rechazado") Color.Red else grisBorde)
    ) {
        Column(Modifier.padding(14.dp)) {
            EncabezadoDocumento(documento)
            if (documento.estado == "rechazado") {
                Spacer(Modifier.height(8.dp))
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)), shape = RoundedCornerShape(10.dp)) {
                    // The IA reason wins over the reviewer's motivo. If both are blank, a generic
                    // rejection message is used.
                    val mensaje = documento.iaMotivo.ifBlank { documento.motivo }.ifBlank { "Tu documento fue rechazado." }
                    with(CardDocumentoTipsContent(TIPS_FOTO + documento.iaAlertas.map { "⚠ $it" }, mensaje)) { Content() }
                }
            }
            ProgresoSubida(documento, subida)
            // Approved documents lose the upload button. Any other estado, rechazado included,
            // keeps it.
            if (documento.estado != "aprobado") {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = onSubir,
                    enabled = !subida.subiendo,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, if (documento.estado == "rechazado") Color.Red else verdeGarante)
                ) { with(CardDocumentoButtonContent(documento)) { Content() } }
            }
        }
    }
}

/** Documento de varias fotos (hasta MAX_FOTOS). */
@Composable
private fun CardDocumentoMultiFoto(documento: DocumentoItem, subida: SubidaProgreso, onAgregar: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, if (documento.estado == "rechazado") Color.Red else grisBorde)
    ) {
        Column(Modifier.padding(14.dp)) {
            EncabezadoDocumento(documento)
            Text("${documento.fotos.size} de $MAX_FOTOS fotos", color = Color.Gray, fontSize = 11.sp)
            if (documento.estado == "rechazado") {
                Spacer(Modifier.height(8.dp))
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)), shape = RoundedCornerShape(10.dp)) {
                    // Unlike the single-photo card, this applies no default text when both reasons
                    // are blank.
                    CardDocumentoMultiFotoColumnContent(documento.iaMotivo.ifBlank { documento.motivo }, documento.iaAlertas)
                }
            }
            ProgresoSubida(documento, subida)
            // The add button needs both a non-approved estado and room for another photo. With 10
            // photos only the limit text shows, and an approved document with fewer photos shows
            // neither.
            if (documento.estado != "aprobado" && documento.fotos.size < MAX_FOTOS) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = onAgregar,
                    enabled = !subida.subiendo,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, if (documento.estado == "rechazado") Color.Red else verdeGarante)
                ) { CardDocumentoMultiFotoButtonContent(documento, documento.fotos.size) }
            } else if (documento.fotos.size >= MAX_FOTOS) {
                Text("Llegaste al máximo de $MAX_FOTOS fotos", color = Color.Gray, fontSize = 11.sp)
            }
        }
    }
}
