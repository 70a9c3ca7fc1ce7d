/*
 * Computes reputation scores for two kinds of user stored in Firestore, garantes and inquilinos,
 * and writes them back to each user's document. Each public recalculation calls its private
 * calculators one after another. Each calculator runs its own awaited queries and returns a
 * sub-score, and the sub-scores are combined with fixed weights that sum to 1.0. Each result is
 * rounded to one decimal by redondear. solicitarSubidaNivel then reads the scoreGeneral stored by
 * a previous garante recalculation and, if the garante qualifies, files a pending level-up task
 * for an administrator.
 */
package com.velvomex.migarante.ui.theme

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Holds no mutable state; its only field is the Firestore handle, and every method suspends, so
 * callers must run them from a coroutine.
 */
object ScoringManager {

    /**
     * Resolved when the object is first accessed, so Firebase must already be initialized by then.
     */
    private val db = FirebaseFirestore.getInstance()

    // ═══════════════════════════════════════════════════════
    // SCORING GARANTE
    // ═══════════════════════════════════════════════════════

    suspend fun recalcularScoreGarante(uid: String) {
        // A failed query in any calculator aborts the recalculation, so no made-up value is stored.
        try {
            // The calculators run sequentially rather than in parallel, so the total latency is
            // the sum of all their queries.
            val documentacion   = calcularDocumentacion(uid)
            val calificaciones  = calcularCalificaciones(uid)
            val respuesta       = calcularRespuesta(uid)
            val cumplimiento    = calcularCumplimiento(uid)
            val antiguedad      = calcularAntiguedad(uid)

            // Because the weights sum to 1.0, a garante with every part at 5.0 except antiguedad
            // at 3.0 gets 5.0 − 0.2 = 4.8.
            val scoreGeneral = redondear(
                calificaciones    * 0.35 +
                        cumplimiento      * 0.20 +
                        documentacion     * 0.20 +
                        respuesta         * 0.15 +
                        antiguedad        * 0.10
            )

            val scoring = mapOf(
                "calificaciones" to calificaciones,
                "cumplimiento"   to cumplimiento,
                "documentacion"  to documentacion,
                "respuesta"      to respuesta,
                "antiguedad"     to antiguedad
            )

            val camposUpdate = mutableMapOf<String, Any>(
                "scoring"      to scoring,
                "scoreGeneral" to scoreGeneral
            )

            // The garante document is read again here, after calcularAntiguedad already read it,
            // to get nivelCapacidad; a missing field counts as basico.
            val doc = db.collection("garantes").document(uid).get().await()
            val nivelActual = doc.getString("nivelCapacidad") ?: "basico"

            // Un garante suspendido queda marcado como no disponible
            if (nivelActual == "suspendido") {
                // This only ever sets disponible to false; for any other level the field is left
                // as stored, so this method does not make a garante available again.
                camposUpdate["disponible"] = false
            }

            // update, unlike set, fails when the document does not exist; that failure is logged
            // below and nothing is written. The scoring field is replaced as a whole map.
            db.collection("garantes").document(uid).update(camposUpdate).await()

        } catch (e: Exception) {
            Log.e("ScoringManager", "Error recalculando score garante: ${e.message}")
        }
    }

    // ── Documentación ────────────────────────────────────────────────────────
    // Base 5.0, -0.5 por cada documento que tuvo 2+ rechazos.
    // Solo baja, nunca sube por rechazos individuales.
    private suspend fun calcularDocumentacion(uid: String): Double {
        // There is no try here, so a failed query propagates to recalcularScoreGarante, unlike the
        // inquilino calculators, which fall back to a neutral value.
        return run {
            val snap = db.collection("documentos_garantes_historial")
                .whereEqualTo("uid", uid)
                .get().await()

            // Contar rechazos por tipo de documento
            val rechazosPorDoc = mutableMapOf<String, Int>()
            snap.documents.forEach { d ->
                val tipo    = d.getString("tipoDocumento") ?: return@forEach
                val estado  = d.getString("estado")
                if (estado == "rechazado") {
                    rechazosPorDoc[tipo] = (rechazosPorDoc[tipo] ?: 0) + 1
                }
            }

            // Penalizar por cada doc con 2+ rechazos
            val docsConDobleRechazo = rechazosPorDoc.values.count { it >= 2 }
            // Example: two types each rejected twice give 5.0 − 1.0 = 4.0. The 1.0 floor is
            // reached at eight such types.
            val score = (5.0 - docsConDobleRechazo * 0.5).coerceAtLeast(1.0)
            redondear(score)
        }
    }

    // ── Calificaciones ───────────────────────────────────────────────────────
    private suspend fun calcularCalificaciones(uid: String): Double {
        return run {
            val snap = db.collection("garantes").document(uid)
                .collection("resenas").get().await()
            // run is inline, so this return exits calcularCalificaciones itself with 5.0: a
            // garante with no reviews gets the top value.
            if (snap.isEmpty) return 5.0
            val valores = snap.documents.mapNotNull { d ->
                d.getDouble("scoreGeneral") ?: d.getLong("estrellas")?.toDouble()
            }
            if (valores.isEmpty()) 5.0 else redondear(valores.average())
        }
    }

    // ── Respuesta (qué tan rápido acepta solicitudes) ────────────────────────
    // basado en fechaSolicitud → fechaRespuesta registradas en el documento de la solicitud
    private suspend fun calcularRespuesta(uid: String): Double {
        return run {
            // Only solicitudes in the listed states are scored; any other state is not fetched at
            // all.
            val snap = db.collection("solicitudes")
                .whereEqualTo("garanteUid", uid)
                .whereIn("estado", listOf("aceptada", "rechazada", "cita_confirmada",
                    "en_revision", "activa", "finalizado"))
                .get().await()
            if (snap.isEmpty) return 5.0

            val scores = snap.documents.mapNotNull { d ->
                val fechaSolic = d.getLong("fechaSolicitud") ?: return@mapNotNull null
                // sin respuesta registrada → 2.0
                val fechaResp  = d.getLong("fechaRespuesta") ?: return@mapNotNull 2.0
                // Timestamps are epoch milliseconds, and 3_600_000 ms is one hour. Example:
                // answered 30 h after the request → 4.0.
                val horas = (fechaResp - fechaSolic) / 3_600_000.0
                when {
                    horas < 24  -> 5.0
                    horas < 48  -> 4.0
                    horas < 72  -> 3.0
                    else        -> 2.0
                }
            }
            // Reached as 5.0 only when every fetched solicitud lacked fechaSolicitud.
            if (scores.isEmpty()) 5.0 else redondear(scores.average())
        }
    }

    // ── Cumplimiento (cuánto tardó en subir docs tras aceptación) ────────────
    // fechaActivacion → fechaDocsCompletosGarante
    private suspend fun calcularCumplimiento(uid: String): Double {
        return run {
            val snap = db.collection("solicitudes")
                .whereEqualTo("garanteUid", uid)
                .whereIn("estado", listOf("activa", "finalizado"))
                .get().await()
            if (snap.isEmpty) return 5.0

            val scores = snap.documents.mapNotNull { d ->
                val activacion = d.getLong("fechaActivacion") ?: return@mapNotNull null
                val docsCompletos = d.getLong("fechaDocsCompletosGarante") ?: return@mapNotNull null
                // Example: documents complete 50 h after activation → 4.0. Exactly 48 h also gives
                // 4.0, because the bounds are strict.
                val horas = (docsCompletos - activacion) / 3_600_000.0
                // todo subió en menos de 48h → 5.0 | más lento → baja
                when {
                    horas < 48  -> 5.0
                    horas < 72  -> 4.0
                    horas < 96  -> 3.0
                    else        -> 2.0
                }
            }
            if (scores.isEmpty()) 5.0 else redondear(scores.average())
        }
    }

    // ── Antigüedad (meses desde primer contrato, con penalización por abandono) ──
    // Primer contrato activo → base que SOLO SUBE.
    // Si pasan más de 3 meses sin contrato activo → penalización por inactividad.
    // Si vuelve a tener un contrato activo → la penalización se frena.
    private suspend fun calcularAntiguedad(uid: String): Double {
        return run {
            val garante = db.collection("garantes").document(uid).get().await()
            // Without fechaPrimerContratoActivo the result is 3.0, and the solicitudes queries
            // below are never run.
            val primerContratoActivo = garante.getLong("fechaPrimerContratoActivo") ?: return 3.0
            // ahora is read once, so both month counts below are measured from the same instant.
            val ahora = System.currentTimeMillis()
            // 2_592_000_000 ms is 30 days, so a month is a fixed 30 days, and integer division
            // truncates: 89 days counts as 2 months.
            val mesesAntiguedad = ((ahora - primerContratoActivo) / 2_592_000_000L).toInt()

            // Example: 14 months since the first active contract → 4.5.
            val scoreBase = when {
                mesesAntiguedad < 3  -> 3.0
                mesesAntiguedad < 6  -> 3.5
                mesesAntiguedad < 12 -> 4.0
                mesesAntiguedad < 24 -> 4.5
                else                 -> 5.0   // 2+ años
            }

            // Penalización por inactividad: meses sin contrato activo (después del mes 3)
            val ultimoContratoFin = db.collection("solicitudes")
                .whereEqualTo("garanteUid", uid)
                .whereEqualTo("estado", "finalizado")
                .get().await()
                .documents.mapNotNull { it.getLong("fechaFin") }
                .maxOrNull()

            val contratoActivoSnap = db.collection("solicitudes")
                .whereEqualTo("garanteUid", uid)
                .whereEqualTo("estado", "activa")
                .get().await()

            val tieneContratoActivo = !contratoActivoSnap.isEmpty

            var penalizacionInactividad = 0.0
            // The penalty applies only when no solicitud is activa and at least one finalizado
            // solicitud has fechaFin. A garante whose finished contracts all lack fechaFin is
            // never penalized.
            if (!tieneContratoActivo && ultimoContratoFin != null) {
                // Cuánto tiempo lleva sin contrato
                val mesesSinContrato = ((ahora - ultimoContratoFin) / 2_592_000_000L).toInt()
                // Solo penaliza después de los primeros 3 meses de inactividad
                if (mesesSinContrato > 3) {
                    // -0.5 por cada mes adicional de inactividad, mínimo 1.0
                    penalizacionInactividad = (mesesSinContrato - 3) * 0.5
                }
            }

            // Example: base 4.5 with the last contract ended 5 months ago gives a penalty of (5 −
            // 3) × 0.5 = 1.0, so 3.5. Base 5.0 with 11 idle months hits the 1.0 floor.
            val scoreFinal = (scoreBase - penalizacionInactividad).coerceAtLeast(1.0)
            redondear(scoreFinal)
        }
    }

    // ═══════════════════════════════════════════════════════
    // SOLICITUD DE SUBIDA DE NIVEL — crea tarea_resumen para admin
    // ═══════════════════════════════════════════════════════
    suspend fun solicitarSubidaNivel(uid: String): String {
        // Returns a status string for the caller: nivel_maximo, suspendido, score_insuficiente,
        // ya_solicitado, ok or error.
        return try {
            val doc = db.collection("garantes").document(uid).get().await()
            val nivelActual   = doc.getString("nivelCapacidad") ?: "basico"
            // This uses the stored scoreGeneral, not a fresh calculation; a garante never scored
            // reads 0.0 and gets score_insuficiente.
            val score         = doc.getDouble("scoreGeneral") ?: 0.0
            // trim removes the stray space when one part is missing; with both parts missing the
            // name is empty.
            val nombre        = listOf(
                doc.getString("nombre") ?: "",
                doc.getString("apellido") ?: ""
            ).joinToString(" ").trim()

            // Validaciones
            if (nivelActual == "premium" || nivelActual == "oro")
                return "nivel_maximo"
            // The suspension check comes before the score check, so a suspended garante gets
            // suspendido whatever its score.
            if (nivelActual == "suspendido") return "suspendido"

            // Any level other than basico, including unrecognized ones, needs 4.5.
            val scoreRequerido = when (nivelActual) {
                "basico"  -> 4.0
                "plata"   -> 4.5
                else      -> 4.5
            }
            if (score < scoreRequerido) return "score_insuficiente"

            // ¿Ya hay una solicitud pendiente? (evitar spam)
            val yaExiste = db.collection("tareas_resumen")
                .whereEqualTo("garanteUid", uid)
                .whereEqualTo("tipo", "subida_nivel_garante")
                .whereEqualTo("estado", "pendiente_aprobacion")
                .get().await()
            // An existing pending task of this type blocks a new one. Another request is only
            // possible once that task's estado is no longer pendiente_aprobacion.
            if (!yaExiste.isEmpty) return "ya_solicitado"

            // Unrecognized levels are sent toward oro, the same as plata.
            val nivelSolicitado = when (nivelActual) {
                "basico" -> "plata"
                "plata"  -> "oro"
                else     -> "oro"
            }

            // Crear tarea en resumen para el admin
            db.collection("tareas_resumen").add(
                mapOf(
                    "tipo"             to "subida_nivel_garante",
                    "garanteUid"       to uid,
                    "garanteNombre"    to nombre,
                    "nivelActual"      to nivelActual,
                    "nivelSolicitado"  to nivelSolicitado,
                    "scoreGeneral"     to score,
                    "estado"           to "pendiente_aprobacion",
                    "origen"           to "solicitud_garante",
                    "creadoEn"         to System.currentTimeMillis(),
                    "descripcion"      to "El garante $nombre solicitó subir de nivel $nivelActual → $nivelSolicitado (score: $score)."
                )
            ).await()

            "ok"
        } catch (e: Exception) {
            // Every failure becomes "error", so a caller cannot tell a failed read from a failed
            // write.
            Log.e("ScoringManager", "Error solicitarSubidaNivel: ${e.message}")
            "error"
        }
    }

    // ═══════════════════════════════════════════════════════
    // SCORING INQUILINO — 6 criterios, escala 1.0 a 5.0
    //
    // Pesos: calificaciones 30%, pagos 30%, documentación 15%,
    //        situación financiera 10%, cumplimiento 10%, antigüedad 5%
    //
    // Situación financiera: ingresos declarados vs alquiler mensual. Ratio bajo = mejor.
    // Antigüedad: bajo peso (5%), progresa lentamente con el tiempo.
    // Pagos: cada pago acreditado sube, cada rechazo baja.
    // ═══════════════════════════════════════════════════════

    suspend fun recalcularScoreInquilino(uid: String) {
        // Unlike recalcularScoreGarante, each calculator here catches its own errors and returns a
        // fallback. A failed query therefore still produces a stored score, and only a failure of
        // the final update reaches this catch.
        try {
            val calificaciones   = calcularCalificacionesInquilino(uid)
            val pagos            = calcularPagosInquilino(uid)
            val documentacion    = calcularDocumentacionInquilino(uid)
            val situacionFin     = calcularSituacionFinancieraInquilino(uid)
            val antiguedad       = calcularAntiguedadInquilino(uid)
            val cumplimiento     = calcularCumplimientoInquilino(uid)

            // Example: pagos at 4.5 and every other part at 3.5 give 3.5 + 1.0 × 0.30 = 3.8.
            val scoreGeneral = redondear(
                calificaciones * 0.30 +
                pagos          * 0.30 +
                documentacion  * 0.15 +
                situacionFin   * 0.10 +
                cumplimiento   * 0.10 +
                antiguedad     * 0.05
            )

            val scoreDetalle = mapOf(
                "calificaciones"     to calificaciones,
                "pagos"              to pagos,
                "documentacion"      to documentacion,
                "situacionFinanciera" to situacionFin,
                "cumplimiento"       to cumplimiento,
                "antiguedad"         to antiguedad
            )

            // update fails if the inquilino document is missing. ultimoScoringEn stores the
            // epoch-millisecond time of this recalculation.
            db.collection("inquilinos").document(uid).update(
                mapOf(
                    "scoreGeneral"    to scoreGeneral,
                    "scoreDetalle"    to scoreDetalle,
                    "ultimoScoringEn" to System.currentTimeMillis()
                )
            ).await()

            Log.d("ScoringManager", "Score inquilino $uid recalculado: $scoreGeneral | detalle: $scoreDetalle")
        } catch (e: Exception) {
            Log.e("ScoringManager", "Error recalculando score inquilino: ${e.message}")
        }
    }

    // ── Calificaciones: promedio de reseñas ──────────────────────────────────
    // Si no hay reseñas → score neutral 3.5
    private suspend fun calcularCalificacionesInquilino(uid: String): Double {
        return try {
            val snap = db.collection("inquilinos").document(uid)
                .collection("resenas").get().await()
            if (snap.isEmpty) return 3.5
            // For each review the first present field wins, in this order: estrellas, then
            // puntaje, then scoreGeneral. Reviews with none of them are dropped.
            val valores = snap.documents.mapNotNull { d ->
                d.getDouble("estrellas") ?: d.getLong("estrellas")?.toDouble()
                ?: d.getDouble("puntaje") ?: d.getLong("puntaje")?.toDouble()
                ?: d.getDouble("scoreGeneral")
            }
            if (valores.isEmpty()) 3.5 else redondear(valores.average())
        } catch (e: Exception) { 3.5 }
    }

    // ── Pagos: historial real en colección "pagos" ───────────────────────────
    // Sube +0.2 por pago acreditado, baja -0.5 por rechazo/recibo_rechazado.
    private suspend fun calcularPagosInquilino(uid: String): Double {
        return try {
            val snap = db.collection("pagos")
                .whereEqualTo("inquilinoUid", uid)
                .get().await()
            if (snap.isEmpty) return 3.5
            // Clamping after each step makes the order matter. Nine credits followed by one
            // rejection hit the 5.0 cap and end at 4.5, while the rejection first ends at 3.0 +
            // 1.8 = 4.8. Other estados leave the score unchanged.
            var score = 3.5
            snap.documents.forEach { d ->
                when (d.getString("estado")) {
                    "acreditado"      -> score = (score + 0.2).coerceAtMost(5.0)
                    "rechazado",
                    "recibo_rechazado" -> score = (score - 0.5).coerceAtLeast(1.0)
                }
            }
            redondear(score)
        } catch (e: Exception) { 3.5 }
    }

    // ── Documentación: campo estadoPerfil en inquilinos ──────────────────────
    // otro estado / sin enviar      → 3.0
    // pendiente_revision_admin      → 3.5
    // aprobado                      → 4.5
    private suspend fun calcularDocumentacionInquilino(uid: String): Double {
        return try {
            val doc = db.collection("inquilinos").document(uid).get().await()
            // A missing document or field gives null and therefore 3.0.
            when (doc.getString("estadoPerfil")) {
                "aprobado"                  -> 4.5
                "pendiente_revision_admin"  -> 3.5
                else                        -> 3.0
            }
        } catch (e: Exception) { 3.0 }
    }

    // ── Situación financiera: ratio alquiler / ingresos ──
    // Si no declaró ingresos → neutral (no penaliza hasta que declare)
    // Ratio <= 0.25 (alquiler <= 1/4 de ingresos) → 5.0
    // Ratio <= 0.33 → 4.5
    // Ratio <= 0.40 → 4.0
    // Ratio <= 0.50 → 3.5
    // Ratio >  0.50 → 2.5  (paga más de la mitad → riesgo real de mora)
    private suspend fun calcularSituacionFinancieraInquilino(uid: String): Double {
        return try {
            val doc = db.collection("inquilinos").document(uid).get().await()
            // The values go through toString, so both numbers and numeric strings parse, and
            // anything unparsable counts as 0.0. busqueda.montoEstimado is a field path into the
            // busqueda map.
            val ingresos = doc.get("ingresos")?.toString()?.toDoubleOrNull() ?: 0.0
            val alquiler = doc.get("busqueda.montoEstimado")?.toString()?.toDoubleOrNull() ?: 0.0
            if (ingresos <= 0.0) return 3.5

            // No declared rent gives a ratio of 0.0 and so 5.0. Example: ingresos 1000 and
            // alquiler 300 give 0.3 → 4.5.
            val ratio = if (alquiler > 0.0) alquiler / ingresos else 0.0
            when {
                ratio <= 0.25 -> 5.0
                ratio <= 0.33 -> 4.5
                ratio <= 0.40 -> 4.0
                ratio <= 0.50 -> 3.5
                else          -> 2.5
            }
        } catch (e: Exception) { 3.5 }
    }

    // ── Antigüedad: días desde que se registró la cuenta ─────────────────────
    // 0–29 días  → 3.0  (base, sin historial)
    // 30–89 días → 3.5
    // 90–364     → 4.0
    // 365+       → 4.5
    // Bajo peso (5%) para beneficiar a quienes llevan tiempo sin premiar recién llegados.
    private suspend fun calcularAntiguedadInquilino(uid: String): Double {
        return try {
            val doc = db.collection("inquilinos").document(uid).get().await()
            // The antiguedad field is read as an epoch-millisecond creation time; if it is missing
            // the result is 3.0.
            val creadoEn = doc.getLong("antiguedad") ?: return 3.0
            // 86_400_000 ms is one day. Example: 100 days → 4.0. A future timestamp gives a
            // negative count and so 3.0.
            val dias = ((System.currentTimeMillis() - creadoEn) / 86_400_000L).toInt()
            when {
                dias < 30  -> 3.0
                dias < 90  -> 3.5
                dias < 365 -> 4.0
                else       -> 4.5
            }
        } catch (e: Exception) { 3.0 }
    }

    // ── Cumplimiento: contratos finalizados sin incidencias ──────────────────
    // Contratos en baja o cancelados → penalización.
    // Si no tiene contratos → neutral 3.5.
    // Base 3.0, +2.0 según ratio finalizado/total_cerrado.
    private suspend fun calcularCumplimientoInquilino(uid: String): Double {
        return try {
            val snap = db.collection("solicitudes")
                .whereEqualTo("inquilinoUid", uid)
                .get().await()
            if (snap.isEmpty) return 3.5

            // Only finalizado, baja and cancelado are counted. A tenant whose solicitudes are all
            // in other states gets 3.5 below.
            val finalizados = snap.documents.count { it.getString("estado") == "finalizado" }
            val cancelados  = snap.documents.count {
                it.getString("estado") == "baja" || it.getString("estado") == "cancelado"
            }
            val totalCerrado = finalizados + cancelados
            if (totalCerrado == 0) return 3.5

            // Determina porcentaje de completados (0.0–1.0)
            val ratioFinalizado = finalizados.toDouble() / totalCerrado.toDouble()
            // Example: 3 finalizados and 1 cancelado give 3.0 + 0.75 × 2.0 = 4.5. The result runs
            // from 3.0 when all are cancelled to 5.0 when none are.
            redondear((3.0 + ratioFinalizado * 2.0).coerceIn(1.0, 5.0))
        } catch (e: Exception) { 3.5 }
    }

    /**
     * Math.rint breaks ties toward the even tenth, so 0.25 becomes 0.2 and 0.75 becomes 0.8.
     */
    private fun redondear(valor: Double): Double =
        Math.rint(valor * 10.0) / 10.0
}
