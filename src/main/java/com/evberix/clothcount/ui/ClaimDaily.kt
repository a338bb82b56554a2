package com.evberix.clothcount.ui

import com.evberix.clothcount.network.CloudDetectClient

/** 领取每日免费检测名额。 */
suspend fun ClothCountViewModel.claimDaily(token: String): CloudDetectClient.ClaimResult =
    CloudDetectClient.claimDaily(_serverUrl.value, token)
