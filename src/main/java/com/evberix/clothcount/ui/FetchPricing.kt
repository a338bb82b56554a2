package com.evberix.clothcount.ui

import com.evberix.clothcount.pay.PayClient

/** 拉取价目。 */
suspend fun ClothCountViewModel.fetchPricing(): PayClient.Pricing =
    PayClient.getPricing(_serverUrl.value)
