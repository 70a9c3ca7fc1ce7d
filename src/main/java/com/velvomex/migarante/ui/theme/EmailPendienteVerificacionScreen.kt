package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pantalla de espera hasta que la persona abra el link de verificación del email
@Composable
fun EmailPendienteVerificacionScreen(
    onReenviarEmail: () -> Unit,
    onYaVerifique: () -> Unit,
    onCambiarEmail: () -> Unit
) {
    var reenviado by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(grisClaro).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.MarkEmailUnread, null, tint = verdeGarante, modifier = Modifier.size(72.dp))
        Spacer(Modifier.height(20.dp))
        Text("Verificá tu email", color = azulOscuro, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(10.dp))
        Text(
            "Te enviamos un link de verificación. Abrilo desde tu correo para activar tu cuenta.",
            color = Color.Gray, fontSize = 14.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = onYaVerifique,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = azulOscuro)
        ) { Text("Ya verifiqué mi email", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = { onReenviarEmail(); reenviado = true },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp)
        ) { Text("Reenviar email", color = azulOscuro) }
        if (reenviado) {
            Spacer(Modifier.height(8.dp))
            Text("Te enviamos un nuevo link de verificación", color = verdeGarante, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onCambiarEmail) { Text("Cambiar email", color = Color.Gray) }
    }
}
