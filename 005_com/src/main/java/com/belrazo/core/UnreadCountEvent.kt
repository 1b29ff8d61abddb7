/*
 * Immutable event value carrying a single unread count.
 */
package com.belrazo.core

data class UnreadCountEvent(val count: Int)
