/*
 * Picks the whole screen from vm.route, so a route change swaps the visible page. Back presses are
 * caught only on the edit-profile and two detail routes and sent to vm.goBack(). Splash and the
 * main scaffold are drawn without the system-bar padding that the other pages get.
 */
package com.e800188.pengyou.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.e800188.pengyou.AppViewModel
import com.e800188.pengyou.Route

@Composable
fun AppRoot(vm: AppViewModel) {
    // The enabled flag is recomputed on each composition, so on other routes the handler is off
    // and the system handles back.
    BackHandler(
        vm.route == Route.EditProfile
            || vm.route == Route.MemberDetail
            || vm.route == Route.MessageDetail
    ) {
        vm.goBack()
    }

    when (vm.route) {
        Route.Booting -> SplashScreen(vm)
        Route.Login -> SafeArea { LoginScreen(vm) }
        Route.Setup -> SafeArea { SetupScreen(vm) }
        Route.Main -> MainScaffold(vm)
        Route.EditProfile -> SafeArea { EditProfileScreen(vm) }
        Route.MemberDetail -> SafeArea { MemberDetailScreen(vm) }
        Route.MessageDetail -> SafeArea { MessageDetailScreen(vm) }
    }
}

/** 显式给内容加 system bars 内边距，避免内容被系统栏遮住。
 * 登录、设置、详情等页面都包一层。 */
@Composable
private fun SafeArea(content: @Composable () -> Unit) {
    // fillMaxSize comes before the insets padding, so the box covers the screen while its content
    // sits inside the system bars.
    Box(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
