package com.evberix.clothcount.ui
