/*
 * Shown by MainActivity until the device lock (BiometricPrompt) has passed.
 */
package com.example.deepledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A fixed lock notice with no state and no callbacks. Nothing here starts an unlock or reacts to a
 * tap; the screen changes only when its caller stops composing it.
 */
@Composable
fun DeviceLockedScreen() {
    // Centred both ways across the whole screen, inside 24dp of padding.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With no content description, screen readers skip the icon and read only the two texts
        // below it.
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color(0xFF0B3D91))
        Spacer(Modifier.height(12.dp))
        Text("DeepLedger is locked", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Unlock with your screen lock to continue.", color = Color.Gray)
    }
}
