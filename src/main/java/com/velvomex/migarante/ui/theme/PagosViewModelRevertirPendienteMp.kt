package com.velvomex.migarante.ui.theme

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

/** Marca el pago como 'recibo_aprobado' y siempre libera la bandera revirtiendoPendienteMp. */
internal suspend fun PagosViewModel.revertirPendienteMp(pagoDoc: DocumentSnapshot) {
    try {
        db.collection("pagos").document(pagoDoc.id)
            .update("estado", "recibo_aprobado")
            .await()
    } catch (e: Exception) {
        // Failure is logged and swallowed, so callers never see an exception.
        AppLogger.error("pago", "mp_revert_error", e)
    } finally {
        // Runs even after a failed update, so the flag never stays set.
        revirtiendoPendienteMp = false
    }
}
