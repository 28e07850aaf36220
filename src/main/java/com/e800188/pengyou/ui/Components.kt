/*
 * Shared Compose building blocks for the UI, plus text helpers for timestamps and profile fields.
 * Each composable takes a caller's Modifier and chains its own size, padding and background after
 * it, so callers can add outer layout without losing the built-in look. The gradient and muted
 * colours come from the shared brand palette. prettyTime reads the three file-level date formats,
 * parsing with the full pattern and printing with one of the shorter two.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// --- 通用可复用组件：Avatar / 渐变按钮 / 空态 / 分区标题 等 ---

@Composable
fun BrandAvatar(url: String?, name: String, size: Int = 52, modifier: Modifier = Modifier) {
    val shape = CircleShape
    // Blank URLs count as absent, so an empty or whitespace URL shows the initial circle instead
    // of attempting a load.
    if (!url.isNullOrBlank()) {
        // The tinted background sits behind the image and shows until Coil finishes loading it.
        AsyncImage(
            model = url, contentDescription = name,
            modifier = modifier.size(size.dp).clip(shape).background(Color(0xFFF1EDF4)),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = modifier.size(size.dp).clip(shape).background(brandGradient),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the first character of the name, e.g. "Alice" gives "A"; an empty name or one
            // starting with a space gives a blank string, so "友" is shown instead.
            Text(name.take(1).ifBlank { "友" }, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** 渐变主按钮 */
@Composable
fun GradientButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, loading: Boolean = false) {
    // The button is disabled while loading so repeated taps can't fire onClick again. The
    // transparent container and zero padding let the inner Box's gradient fill the whole button.
    Button(
        onClick = onClick, modifier = modifier.fillMaxWidth().height(52.dp), enabled = enabled && !loading,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, disabledContainerColor = Color(0xFFE9E3EE)),
        contentPadding = PaddingValues(),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(52.dp).background(if (enabled) brandGradient else Brush.linearGradient(listOf(Color(0xFFE9E3EE), Color(0xFFE9E3EE)))),
            contentAlignment = Alignment.Center,
        ) {
            // While loading, the spinner replaces the label entirely.
            if (loading) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(text, color = if (enabled) Color.White else Color(0xFF9A93A3), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
fun EmptyState(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 56.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // A round pink badge with a heart sits above the title.
        Box(modifier = Modifier.size(72.dp).clip(CircleShape).background(Color(0xFFFFE9F0)), contentAlignment = Alignment.Center) {
            Text("❤", color = brandPink, style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.height(16.dp))
        Text(title, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SectionHeader(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // The spacer and subtitle appear only when a subtitle is given. The 3dp bottom padding
        // lifts the smaller text inside the bottom-aligned row.
        if (subtitle != null) { Spacer(Modifier.size(8.dp)); Text(subtitle, color = muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 3.dp)) }
    }
}

private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
private val sameYearFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
private val clockFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
/**
 * Expects "yyyy-MM-dd HH:mm:ss". A time from today at 09:30:00 prints as "09:30"; a time from any
 * other day prints as month-day plus hour:minute. Blank input gives "". Input that won't parse is
 * returned cut to its first 16 characters.
 */
fun prettyTime(raw: String): String {
    if (raw.isBlank()) return ""
    return try {
        // A parse failure throws and is caught below; a null result also falls back to the first
        // 16 characters.
        val d = dateFormat.parse(raw) ?: return raw.take(16)
        val now = Date()
        // Same day means the formatted year, month and day strings match. Every other day, in any
        // year, uses the month-day format, so the year is dropped.
        if (SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(d) == SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now)) clockFormat.format(d) else sameYearFormat.format(d)
    } catch (e: Exception) { raw.take(16) }
}

/**
 * Any value other than the three known ones maps to an empty label.
 */
fun sexLabel(sex: String): String = when (sex) { "male" -> "男"; "female" -> "女"; "couple" -> "情侣"; else -> "" }
/**
 * Non-blank codes are returned unchanged, and blank input gives "".
 */
fun countryLabel(code: String): String = if (code.isBlank()) "" else code
