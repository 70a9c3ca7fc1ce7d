/*
 * Provides reusable outlined form inputs that share one color set and one error style: a
 * single-line text field, a pair of them side by side, a read-only dropdown picker and a password
 * field with a show/hide toggle, plus a list of provinces. None of the fields holds its own value.
 * The caller passes the current text and a callback, and must feed the new value back for the
 * field to change. The dropdown and the password field keep only their own open or visible flag.
 */
package com.velvomex.migarante.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Campos de formulario compartidos por el registro, la edición de perfil y la cita

val PROVINCIAS = listOf(
    "Buenos Aires", "CABA", "Catamarca", "Chaco", "Chubut", "Córdoba", "Corrientes", "Entre Ríos",
    "Formosa", "Jujuy", "La Pampa", "La Rioja", "Mendoza", "Misiones", "Neuquén", "Río Negro",
    "Salta", "San Juan", "San Luis", "Santa Cruz", "Santa Fe", "Santiago del Estero",
    "Tierra del Fuego", "Tucumán"
)

/**
 * Composable because OutlinedTextFieldDefaults.colors reads the theme. The border is green on
 * focus and grisBorde otherwise, and the fill is white in both states.
 */
@Composable
private fun coloresCampo() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = verdeGarante,
    unfocusedBorderColor = grisBorde,
    focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White
)

@Composable
fun CampoTexto(
    etiqueta: String,
    valor: String,
    onCambio: (String) -> Unit,
    placeholder: String,
    error: String? = null,
    tipo: KeyboardType = KeyboardType.Text,
    icono: ImageVector? = null
) {
    // A non-null error both puts the field into its error state and shows the message below it in
    // red; with null, the supporting slot stays empty. The leading icon slot is filled only when
    // icono is given.
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        label = { Text(etiqueta) },
        placeholder = { Text(placeholder, color = Color.Gray) },
        leadingIcon = icono?.let { { Icon(it, null, tint = verdeGarante) } },
        isError = error != null,
        supportingText = error?.let { { Text(it, color = Color(0xFFE53935), fontSize = 12.sp) } },
        keyboardOptions = KeyboardOptions(keyboardType = tipo),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = coloresCampo(),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun FilaDosCampos(
    label1: String, valor1: String, onCambio1: (String) -> Unit, placeholder1: String, error1: String?,
    label2: String, valor2: String, onCambio2: (String) -> Unit, placeholder2: String, error2: String?,
    tipo1: KeyboardType = KeyboardType.Text,
    tipo2: KeyboardType = KeyboardType.Text
) {
    // Both fields get equal weight, so each takes half the row minus the 10 dp gap. Arguments go
    // to CampoTexto by position, in its parameter order, so no icon is passed.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.weight(1f)) { CampoTexto(label1, valor1, onCambio1, placeholder1, error1, tipo1) }
        Box(Modifier.weight(1f)) { CampoTexto(label2, valor2, onCambio2, placeholder2, error2, tipo2) }
    }
}

@Composable
fun DropdownCampo(
    label: String,
    opciones: List<String>,
    valor: String,
    onSeleccion: (String) -> Unit,
    error: String? = null
) {
    // Menu open flag, remembered separately for each field instance.
    var abierto by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        // The Box lets the DropdownMenu anchor itself to the text field.
        Box {
            // Read-only with an empty change handler, so the value changes only through
            // onSeleccion. The menu opens only from the trailing icon button, not by tapping the
            // field.
            OutlinedTextField(
                value = valor,
                onValueChange = {},
                readOnly = true,
                label = { Text(label) },
                placeholder = { Text("Seleccioná una opción", color = Color.Gray) },
                trailingIcon = {
                    IconButton(onClick = { abierto = true }) { Icon(Icons.Default.ArrowDropDown, "Abrir $label") }
                },
                isError = error != null,
                supportingText = error?.let { { Text(it, color = Color(0xFFE53935), fontSize = 12.sp) } },
                shape = RoundedCornerShape(12.dp),
                colors = coloresCampo(),
                modifier = Modifier.fillMaxWidth()
            )
            DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                // Each option reports its own text and then closes the menu. An empty opciones
                // list opens an empty menu.
                opciones.forEach { opcion ->
                    DropdownMenuItem(text = { Text(opcion) }, onClick = { onSeleccion(opcion); abierto = false })
                }
            }
        }
    }
}

@Composable
fun CampoPassword(etiqueta: String, valor: String, onCambio: (String) -> Unit, error: String?) {
    // Starts hidden, and the flag is local to this field.
    var visible by remember { mutableStateOf(false) }
    // Masking changes only what is drawn; onCambio still receives the plain typed text.
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        label = { Text(etiqueta) },
        leadingIcon = { Icon(Icons.Default.Lock, null, tint = verdeGarante) },
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon shows the action that is available: a crossed eye while the text is
                // visible, a plain eye while it is masked.
                Icon(
                    if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    if (visible) "Ocultar contraseña" else "Mostrar contraseña"
                )
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        isError = error != null,
        supportingText = error?.let { { Text(it, color = Color(0xFFE53935), fontSize = 12.sp) } },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = coloresCampo(),
        modifier = Modifier.fillMaxWidth()
    )
}
