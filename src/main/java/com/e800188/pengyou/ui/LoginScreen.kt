/*
 * Renders a phone-number login form that takes an 11-digit number and a numeric code, asks the
 * view model to send a code or to log in, and shows the outcome. All form state is remembered
 * Compose state inside LoginScreen. The send button calls vm.sendCode, and its callback starts a
 * countdown that a LaunchedEffect lowers by one each second. The login button calls vm.login only
 * while the phone, the code length, the agreement and the in-flight flag all allow it. Error text
 * takes precedence over info text in the message area.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.e800188.pengyou.AppViewModel
import kotlinx.coroutines.delay

/**
 * The anchors force a whole-string match of 11 digits: a leading 1, a second digit from 3 to 9,
 * then nine more. For example, "13800000000" matches, while "12800000000" fails on its second
 * digit.
 */
private val phoneRegex = Regex("^1[3-9]\\d{9}$")

/** 手机号登录页 */
@Composable
fun LoginScreen(vm: AppViewModel) {
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Agreement starts checked, so a valid phone and code are enough to enable login without an
    // extra tap.
    var agreed by remember { mutableStateOf(true) }
    // Seconds left before another code may be requested; only 0 allows sending.
    var countdown by remember { mutableIntStateOf(0) }
    // Cleared in the sendCode callback; while it is true, the send button stays disabled, which
    // blocks repeated requests.
    var sending by remember { mutableStateOf(false) }
    // Cleared in the login callback; while it is true, canLogin is false and the button shows its
    // loading state.
    var loggingIn by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var infoMessage by remember { mutableStateOf<String?>(null) }

    // 验证码倒计时
    LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement restarts it and schedules the next
        // tick. Starting from 60, it runs 59, 58 … 0 and then stops, because the branch is skipped
        // at 0. If the screen leaves composition, the pending delay is cancelled.
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // These values are recomputed on every recomposition from the current state, so button
    // enablement follows each keystroke.
    val phoneValid = phoneRegex.matches(phone)
    // The code needs at least 4 digits, and the input filter caps it at 8, so 4 to 8 digits are
    // accepted here.
    val canLogin = phoneValid && code.length >= 4 && agreed && !loggingIn
    val canSend = countdown == 0 && !sending && phoneValid

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(64.dp))

        // 品牌标识
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(brandGradient),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "友", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(22.dp))
        Text(text = "手机号登录", color = ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            text = "未注册的手机号验证后将自动创建账号",
            color = muted,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(36.dp))

        // 手机号
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFF3EFF6))
                    .padding(horizontal = 14.dp, vertical = 18.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(text = "+86", color = ink, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(10.dp))
            // An edit longer than 11 characters or containing any non-digit is dropped whole, so a
            // paste such as "+86 138…" is ignored. The semicolon ends the if, so errorMessage is
            // cleared even when the edit is rejected.
            OutlinedTextField(
                value = phone,
                onValueChange = { if (it.length <= 11 && it.all(Char::isDigit)) phone = it; errorMessage = null },
                modifier = Modifier.weight(1f),
                placeholder = { Text("请输入手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
        }

        Spacer(Modifier.height(14.dp))

        // 验证码
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This uses the same filter as the phone field, with an 8-digit cap. The assignment to
            // errorMessage again runs whether or not the edit is kept.
            OutlinedTextField(
                value = code,
                onValueChange = { if (it.length <= 8 && it.all(Char::isDigit)) code = it; errorMessage = null },
                modifier = Modifier.weight(1f),
                placeholder = { Text("短信验证码 / 体验码") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            Spacer(Modifier.width(10.dp))
            TextButton(
                onClick = {
                    if (!phoneValid) {
                        errorMessage = "请输入有效的 11 位手机号"
                        return@TextButton
                    }
                    sending = true
                    vm.sendCode(phone) { ok, message, seconds ->
                        sending = false
                        if (ok) {
                            // A positive server value sets the wait; 0 or less falls back to 60
                            // seconds. For example, seconds = 0 gives countdown = 60.
                            countdown = if (seconds > 0) seconds else 60
                            // A null message falls back to the default notice, and errorMessage is
                            // cleared so that the notice becomes visible.
                            infoMessage = message ?: "验证码已发送"
                            errorMessage = null
                        } else {
                            // infoMessage is left as it was, but it stays hidden while
                            // errorMessage is non-null.
                            errorMessage = message
                        }
                    }
                },
                modifier = Modifier.width(118.dp).height(56.dp),
                enabled = canSend
            ) {
                // The label is chosen in priority order: sending first, then the remaining
                // countdown such as "42s 后重发", then the default prompt.
                Text(
                    text = when {
                        sending -> "发送中…"
                        countdown > 0 -> "${countdown}s 后重发"
                        else -> "获取验证码"
                    },
                    color = if (countdown > 0 || sending || !phoneValid) muted else brandPink,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // 协议勾选
        Row(
            modifier = Modifier.clickable { agreed = !agreed },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox sets the value it is handed directly, so the row click and the box
            // click stay consistent.
            Checkbox(
                checked = agreed,
                onCheckedChange = { agreed = it },
                modifier = Modifier.size(22.dp),
                colors = CheckboxDefaults.colors(checkedColor = brandPink)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "我已阅读并同意《用户协议》与《隐私政策》",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(Modifier.height(18.dp))

        // 错误 / 提示信息
        if (errorMessage != null) {
            // The elvis fallback is needed because a delegated var cannot be smart-cast after the
            // null check.
            Text(
                text = errorMessage ?: "",
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        } else if (infoMessage != null) {
            Text(
                text = infoMessage ?: "",
                modifier = Modifier.padding(bottom = 8.dp),
                color = Color(0xFF2E7D32),
                style = MaterialTheme.typography.bodySmall
            )
        }

        // loggingIn is set before the call and cleared in the callback. On success, this screen
        // changes nothing else, so what happens after login rests with the view model.
        GradientButton(
            text = "登录 / 注册",
            onClick = {
                if (!agreed) {
                    // The early return leaves loggingIn false, so the button stays usable once the
                    // user agrees.
                    errorMessage = "请先同意用户协议与隐私政策"
                    return@GradientButton
                }
                loggingIn = true
                errorMessage = null
                vm.login(phone, code) { ok, message ->
                    loggingIn = false
                    // On failure, the message is shown as is; a null message would leave the error
                    // area empty.
                    if (!ok) errorMessage = message
                }
            },
            enabled = canLogin,
            loading = loggingIn
        )
        Spacer(Modifier.height(18.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A small green dot that decorates the security note.
            Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(Color(0xFF20C997)))
            Spacer(Modifier.width(8.dp))
            Text(text = "安全登录 · 无需记住密码", color = muted, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(48.dp))
        // The footer is centred by filling the width and centring the text within it.
        Text(
            text = "技术支持 vendor.example",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFB5AEBD),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(24.dp))
    }
}
