package com.evberix.clothcount.ui

import com.evberix.clothcount.network.CloudDetectClient

/** 注册 / 登录本体：网络请求。 */
suspend fun ClothCountViewModel.authRequest(
    isRegister: Boolean,
    phone: String,
    password: String,
    code: String,
): CloudDetectClient.AuthResult =
    if (isRegister) CloudDetectClient.register(_serverUrl.value, phone.trim(), password, code)
    else CloudDetectClient.login(_serverUrl.value, phone.trim(), password)
