/*
 * Turns each incoming Firebase push into a local notification. onMessageReceived reads the type,
 * title and body from the notification payload or the data map, logs the type, picks a channel
 * with canalPara and posts through mostrar. crearCanales registers the same three channel ids that
 * canalPara can return. On Android 8 and later a notification whose channel was never created is
 * not shown, so crearCanales has to run before messages arrive.
 */
package com.velvomex.migarante.ui.theme

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velvomex.migarante.MainActivity

// Recibe los push y los muestra como notificación en el canal que corresponde a su tipo
class MiGaranteMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // A message with no "tipo" key falls back to "general", which canalPara sends to the
        // general channel.
        val tipo = message.data["tipo"] ?: "general"
        // The notification payload wins over the data keys for both title and body; with neither,
        // the body is an empty string.
        val titulo = message.notification?.title ?: message.data["titulo"] ?: "MiGarante"
        val cuerpo = message.notification?.body ?: message.data["cuerpo"] ?: ""
        AppLogger.notifRecibida(tipo)
        mostrar(this, canalPara(tipo), titulo, cuerpo)
    }

    companion object {
        const val CANAL_GENERAL = "general"
        const val CANAL_SOLICITUDES = "solicitudes"
        const val CANAL_PAGOS = "pagos"

        fun crearCanales(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            listOf(
                NotificationChannel(CANAL_GENERAL, "Avisos generales", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CANAL_SOLICITUDES, "Solicitudes", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CANAL_PAGOS, "Pagos y vencimientos", NotificationManager.IMPORTANCE_HIGH)
            ).forEach { manager.createNotificationChannel(it) }
        }

        /**
         * Matching is by substring, case-sensitive, and the first branch wins: "solicitud_pago"
         * goes to solicitudes, "mora_aviso" to pagos, and anything else to general.
         */
        fun canalPara(tipo: String) = when {
            tipo.contains("solicitud") -> CANAL_SOLICITUDES
            tipo.contains("pago") || tipo.contains("mora") -> CANAL_PAGOS
            else -> CANAL_GENERAL
        }

        private fun mostrar(context: Context, canal: String, titulo: String, cuerpo: String) {
            // Tapping opens MainActivity in a new task. Every call uses request code 0 and an
            // identical Intent, so all notifications resolve to the same PendingIntent.
            val abrir = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE
            )
            val notificacion = NotificationCompat.Builder(context, canal)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(titulo)
                .setContentText(cuerpo)
                .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
                .setContentIntent(abrir)
                .setAutoCancel(true)
                .build()
            try {
                // The id is the current time truncated to Int, so a new push normally adds a
                // notification instead of replacing the previous one.
                NotificationManagerCompat.from(context).notify(System.currentTimeMillis().toInt(), notificacion)
            } catch (_: SecurityException) {
                // Sin permiso de notificaciones no se muestra nada
            }
        }
    }
}
