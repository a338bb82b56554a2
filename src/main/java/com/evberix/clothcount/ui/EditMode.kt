/*
 * Defines the four editing states: none, add, move and remove.
 */
package com.evberix.clothcount.ui

enum class EditMode { None, Add, Move, Remove }
