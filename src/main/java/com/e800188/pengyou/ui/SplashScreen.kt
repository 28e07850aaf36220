/*
 * Draws the start-up screen: a gradient logo tile and the app name, followed by the boot state
 * read from AppViewModel. While vm.bootLoading is true, a spinner shows. Once loading has ended, a
 * non-null vm.bootError shows its text with a retry button that calls vm.boot() again. When
 * loading has ended with no error, nothing appears below the name.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.e800188.pengyou.AppViewModel

/** 启动页：boot() 进行中显示加载，失败时显示错误与重试。 */
@Composable
fun SplashScreen(vm: AppViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().background(pageBg).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(84.dp).clip(RoundedCornerShape(26.dp)).background(brandGradient),
            contentAlignment = Alignment.Center,
        ) {
            Text("友", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        Text("朋友网", color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(28.dp))
        // Copied to a local so the null check smart-casts it for the Text below.
        val error = vm.bootError
        // Loading is checked first, so an earlier error stays hidden for as long as bootLoading is
        // true.
        if (vm.bootLoading) {
            CircularProgressIndicator(color = brandPink)
        } else if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            GradientButton("重试", onClick = { vm.boot() })
        }
    }
}
