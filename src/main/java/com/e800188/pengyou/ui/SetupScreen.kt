/*
 * Shows the first-run profile form, prefilled from vm.profile, where the user sets a nickname,
 * sex, birth date and city. Each field lives in remembered Compose state, and the other controls
 * edit it: the chips set sex, and a tap on the birth-date field opens a date dialog. Submitting
 * builds a string map and passes it to vm.updateProfile. On success, vm.finishSetup runs, and on
 * failure the message is shown. "跳过" calls vm.finishSetup directly, with no check and no update.
 */
package com.e800188.pengyou.ui

import android.app.DatePickerDialog
import android.content.Context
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.e800188.pengyou.AppViewModel
import java.util.Calendar
import java.util.Locale

@Composable
fun SetupScreen(vm: AppViewModel) {
    val context: Context = LocalContext.current
    val profile = vm.profile
    // Prefill only happens on first composition, because remember keeps these values even if
    // vm.profile changes later.
    var name by remember { mutableStateOf(profile?.displayName ?: "") }
    var sex by remember { mutableStateOf(profile?.sex?.takeIf { it.isNotBlank() } ?: "") }
    // A stored birth date is kept only if it has exactly 10 characters, the yyyy-MM-dd length the
    // picker writes; anything else starts empty.
    var birthDate by remember { mutableStateOf(profile?.birthDate?.takeIf { it.length == 10 } ?: "") }
    var city by remember { mutableStateOf(profile?.city ?: "") }
    var loading by remember { mutableStateOf(false) }
    var birthError by remember { mutableStateOf<String?>(null) }
    // Remembered once, so the picker's default date is fixed at first composition: the current
    // month and day, 24 years back.
    val calendar = remember { Calendar.getInstance() }

    // 出生日期选择: 必填
    fun openDatePicker() {
        val dlg = DatePickerDialog(
            context,
            { _, y, m, d ->
                birthDate = "%04d-%02d-%02d".format(Locale.CHINA, y, m + 1, d)
                birthError = null
            },
            calendar.get(Calendar.YEAR) - 24,
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // 18-100 岁范围
        dlg.datePicker.maxDate = System.currentTimeMillis() - 18L * 365 * 24 * 3600 * 1000
        dlg.datePicker.minDate = System.currentTimeMillis() - 100L * 365 * 24 * 3600 * 1000
        dlg.show()
    }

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
        Spacer(Modifier.height(56.dp))
        Text("完善个人资料", color = ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("让朋友更容易认识你，也可以稍后在“我的”里修改", color = muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = name,
            onValueChange = { if (it.length <= 30) name = it; birthError = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("昵称") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        Spacer(Modifier.height(14.dp))

        // 性别
        Text("性别", color = muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each chip stores an English code rather than its label. Once a chip is chosen,
            // tapping can switch the choice but never clears it.
            SexChip("男", sex == "male") { sex = "male" }
            SexChip("女", sex == "female") { sex = "female" }
            SexChip("情侣", sex == "couple") { sex = "couple" }
        }
        Spacer(Modifier.height(14.dp))

        // 出生日期(必填)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Read-only with a no-op change handler, so birthDate can only come from the dialog.
            // The transparent Box below is drawn on top and takes the taps.
            OutlinedTextField(
                value = birthDate,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                label = { Text("出生日期") },
                placeholder = { Text("必填") },
                singleLine = true,
                readOnly = true,
                shape = RoundedCornerShape(14.dp)
            )
            // 透明点层叠在上面, 整个区域可点击
            Box(Modifier.matchParentSize().clickable { openDatePicker() })
        }
        Spacer(Modifier.height(14.dp))

        // 地区
        OutlinedTextField(
            value = city,
            onValueChange = { if (it.length <= 30) city = it; birthError = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("地区") },
            placeholder = { Text("选填, 如 深圳/上海/北京") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        Spacer(Modifier.height(20.dp))

        // This line shows both the local missing-date message and any failure message from
        // updateProfile.
        birthError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 0.dp, bottom = 8.dp))
        }

        // The button is disabled while the name or birth date is empty or a request is running.
        // The blank check inside the click is a second guard.
        GradientButton("进入朋友网", {
            // 本地再校验一次出生日期
            if (birthDate.isBlank()) { birthError = "请选择出生日期"; return@GradientButton }
            // first_name and birth_date are always sent. sex and city are added only when
            // non-blank, and the name and city are trimmed.
            val body = mutableMapOf<String, String>("first_name" to name.trim(), "birth_date" to birthDate)
            if (sex.isNotBlank()) body["sex"] = sex
            if (city.isNotBlank()) body["city"] = city.trim()
            loading = true
            // loading is reset in the callback whatever the outcome, which re-enables the button
            // after a failure.
            vm.updateProfile(body) { ok, msg ->
                loading = false
                if (ok) vm.finishSetup() else birthError = msg
            }
        }, enabled = name.isNotBlank() && birthDate.isNotBlank() && !loading, loading = loading)
        Spacer(Modifier.height(12.dp))
        Text(
            "跳过",
            modifier = Modifier.fillMaxWidth().clickable { vm.finishSetup() }.padding(vertical = 12.dp),
            color = muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun SexChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The background is applied before clickable and padding, so the fill covers the padded chip
    // area. Unselected chips use a flat light fill, and the selected chip uses brandGradient.
    Box(
        modifier = Modifier
            .background(if (selected) brandGradient else SolidColor(Color(0xFFF3EFF6)), RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 22.dp, vertical = 12.dp)
    ) {
        Text(label, color = if (selected) Color.White else ink, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
    }
}
