/*
 * Enumerates the screens the app can show, one constant per screen.
 */
package com.evberix.clothcount.ui

enum class AppScreen {
    Home,
    Camera,
    Crop,
    BatchEdit,
    Batch,
    Recognizing,
    Result,
    Invite,
    Ledger,
}
