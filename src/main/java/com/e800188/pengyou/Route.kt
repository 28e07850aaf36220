package com.e800188.pengyou

/** The screens AppRoot shows; AppViewModel.route holds the current one. */
enum class Route { Booting, Login, Setup, Main, EditProfile, MemberDetail, MessageDetail }
