/*
 * Shows a form for editing the current user's profile, seeded once from vm.profile into local
 * Compose state. The name, city and signature fields are typed in, sex is chosen with chips, and
 * the birthday is set only through a date dialog. Saving collects the fields into a map keyed by
 * API names and passes it to vm.updateProfile. On success it shows a toast and navigates back; on
 * failure it keeps the screen open and shows the returned message. The dialog writes straight into
 * the same birthday and error state the screen reads.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.e800188.pengyou.AppViewModel
import java.util.Calendar
import java.util.Locale

// 编辑资料：姓名(可编辑，最多 30 字)、性别、生日、城市、签名。
@Composable
fun EditProfileScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val profile = vm.profile
    // remember has no key, so each field copies the profile only on first composition; later
    // changes to vm.profile do not refill the form.
    val name = remember { mutableStateOf(profile?.displayName ?: "") }
    val sex = remember { mutableStateOf(profile?.sex ?: "") }
    // 生日只接受 10 位的 YYYY-MM-DD，否则留空
    val birthDate = remember { mutableStateOf(profile?.birthDate?.takeIf { it.length == 10 } ?: "") }
    val city = remember { mutableStateOf(profile?.city ?: "") }
    val description = remember { mutableStateOf(profile?.description ?: "") }
    val saving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // 日历以已有生日为初值（无则今天）
    val calendar = remember {
        // The birthday is split at fixed offsets. For example, "1995-03-08" becomes set(1995, 2,
        // 8), because Calendar months start at zero. If a part is not numeric, runCatching
        // swallows the error and the calendar stays on today. The calendar is built once, so
        // choosing a date later does not change where the dialog opens next time.
        Calendar.getInstance().apply {
            birthDate.value.takeIf { it.length == 10 }?.let { runCatching {
                set(it.substring(0, 4).toInt(), it.substring(5, 7).toInt() - 1, it.substring(8, 10).toInt())
            } }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .imePadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 10.dp, end = 16.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { vm.goBack() }) { AppIcon(AppIcons.ArrowBack, design = LucideDesign, color = ink, modifier = Modifier.size(18.dp)) }
            Text("编辑资料", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(10.dp))

            // 姓名（可编辑，最多 30 字）
            OutlinedTextField(name.value, {
                // An edit that would make the name longer than 30 characters is dropped as a
                // whole, so a paste that reaches 31 characters changes nothing. The error message
                // is still cleared.
                if (it.length <= 30) name.value = it
                errorMessage.value = null
            },
                Modifier.fillMaxWidth(), label = { Text("姓名") }, singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )

            Spacer(Modifier.height(14.dp))
            Text("性别", color = muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The stored values are "male", "female" and "couple". An empty value means none
                // is selected, and tapping a selected chip cannot clear it.
                EditChip("男", sex.value == "male") { sex.value = "male" }
                EditChip("女", sex.value == "female") { sex.value = "female" }
                EditChip("情侣", sex.value == "couple") { sex.value = "couple" }
            }

            Spacer(Modifier.height(14.dp))
            // 可点击容器 + readOnly 输入框
            Box(Modifier.fillMaxWidth()) {
                // onValueChange ignores input, so the birthday changes only through
                // openDatePicker, which the transparent overlay opens.
                OutlinedTextField(
                    value = birthDate.value,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("生日") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                // 透明点击层覆盖输入框，点击打开日期选择
                Box(
                    Modifier
                        .matchParentSize()
                        .clickable { openDatePicker(context, calendar, birthDate, errorMessage) },
                )
            }

            Spacer(Modifier.height(14.dp))
            // City edits over 30 characters are dropped silently, with no error shown.
            OutlinedTextField(city.value, { if (it.length <= 30) city.value = it }, Modifier.fillMaxWidth(), label = { Text("城市") }, singleLine = true, shape = RoundedCornerShape(14.dp))

            Spacer(Modifier.height(14.dp))
            // The signature allows up to 1000 characters and shows between 4 and 8 lines.
            OutlinedTextField(
                description.value, { if (it.length <= 1000) description.value = it },
                Modifier.fillMaxWidth(), label = { Text("签名") }, minLines = 4, maxLines = 8,
                shape = RoundedCornerShape(14.dp),
            )

            Spacer(Modifier.height(20.dp))

            // A message appears only after a failed save. Editing the name or picking a date
            // clears it.
            errorMessage.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp))
            }

            // A blank name disables the button. The saving flag also disables it, so a second save
            // cannot start while one is in progress.
            val canSave = name.value.isNotBlank() && !saving.value
            // first_name is always sent trimmed, and city and description are always sent, even
            // when empty. Sex and birth_date are left out when blank instead of being sent as
            // empty strings. On failure a null msg sets the error to null, so no message is shown.
            GradientButton("保存", onClick = {
                val fields = mutableMapOf<String, String?>("first_name" to name.value.trim())
                if (sex.value.isNotBlank()) fields["sex"] = sex.value
                if (birthDate.value.isNotBlank()) fields["birth_date"] = birthDate.value
                fields["city"] = city.value.trim()
                fields["description"] = description.value.trim()
                saving.value = true
                vm.updateProfile(fields) { ok, msg ->
                    saving.value = false
                    if (ok) { vm.showToast(msg ?: "已保存"); vm.goBack() }
                    else errorMessage.value = msg
                }
            }, enabled = canSave, loading = saving.value)
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * When selected, the chip fills with brandGradient and white text; otherwise it uses a flat light
 * fill with ink text.
 */
@Composable
private fun EditChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(if (selected) brandGradient else SolidColor(Color(0xFFF3EFF6)), RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 22.dp, vertical = 11.dp),
    ) { Text(label, color = if (selected) Color.White else ink, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * A new dialog is built on each call and opens at the date held in calendar.
 */
private fun openDatePicker(
    context: Context,
    calendar: Calendar,
    birthDate: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    // The callback turns the zero-based month into a padded YYYY-MM-DD string. For example, year
    // 2001, month 0, day 5 becomes "2001-01-05", which is the 10-character shape the screen
    // accepts. The fixed Locale.CHINA keeps the formatting the same whatever the device locale.
    val picker = DatePickerDialog(
        context,
        { _, year, month, day ->
            birthDate.value = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day)
            errorMessage.value = null
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH),
    )
    // maxDate is in epoch milliseconds and is recomputed from the current clock each time the
    // dialog opens.
    picker.datePicker.maxDate = System.currentTimeMillis() - 567648000000L // 18 年
    picker.show()
}
