/*
 * Hosts the whole Compose UI: AppRoot draws the current screen from the activity-scoped
 * AppViewModel. A LaunchedEffect keyed on vm.toast shows each new text as a short Android toast
 * and then sets it back to null, which changes the key again so the same text can fire later.
 */
package com.e800188.pengyou

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import com.e800188.pengyou.ui.AppRoot

/** The launcher activity: shows AppRoot and turns vm.toast into an Android toast. */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme { AppRoot(vm) }
            LaunchedEffect(vm.toast) {
                vm.toast?.let {
                    Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show()
                    vm.toast = null
                }
            }
        }
    }
}
