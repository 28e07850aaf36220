/*
 * Holds the colours and gradient that the screens share, and a small icon layer. AppIcons names
 * the vectors, and AppIcon draws one tinted with the given colour and no content description.
 */
package com.e800188.pengyou.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// --- 品牌配色 ---
val brandPink = Color(0xFFFF4F81)
val brandGradient = Brush.linearGradient(listOf(Color(0xFFFF6A88), Color(0xFFA45CFF)))
val ink = Color(0xFF241F2B)
val muted = Color(0xFF8C8496)
val pageBg = Color(0xFFFBF8FC)

/** The icon style that AppIcon draws; material-icons-core stands in for the Lucide set. */
object LucideDesign

object AppIcons {
    /**
     * AutoMirrored, so the arrow flips in right-to-left layouts.
     */
    val ArrowBack: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
}

@Composable
fun AppIcon(icon: ImageVector, design: LucideDesign, color: Color, modifier: Modifier = Modifier) {
    Icon(icon, contentDescription = null, modifier = modifier, tint = color)
}
