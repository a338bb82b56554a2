/*
 * Sends a logout for the given token to the current server URL.
 */
package com.evberix.clothcount.ui

import com.evberix.clothcount.network.CloudDetectClient

/** 注销：通知服务端登出。 */
suspend fun ClothCountViewModel.logoutRemote(token: String) {
    CloudDetectClient.logout(_serverUrl.value, token)
}
