package com.evberix.clothcount.ui

import com.evberix.clothcount.network.CloudDetectClient

/** 拉取流水账条目。 */
suspend fun ClothCountViewModel.fetchLedgerItems(token: String): List<CloudDetectClient.LedgerItem>? =
    CloudDetectClient.fetchLedger(_serverUrl.value, token)
