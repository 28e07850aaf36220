/*
 * Stacks three menu rows separated by dividers. Each row's tap either assigns vm.route, opens the
 * member page for the loaded profile, or sets the caller-owned showAbout flag.
 */
package com.e800188.pengyou.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import com.e800188.pengyou.AppViewModel
import com.e800188.pengyou.Route

@Composable
fun ColumnScope.MeScreenMenuContent(vm: AppViewModel, showAbout: MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Navigation here is a direct assignment to vm.route rather than a method call.
        MenuRow("编辑资料", Icons.Default.Person) { vm.route = Route.EditProfile }
        Divider()
        // If vm.profile is null the tap does nothing. Otherwise openMember receives the profile's
        // own id.
        MenuRow("我的主页", Icons.Default.Person) { vm.profile?.let { vm.openMember(it.id) } }
        Divider()
        // This only flips the flag, so showing anything depends on whoever observes showAbout.
        MenuRow("关于朋友网", Icons.Default.Info) { showAbout.value = true }
    }
}
