/*
 * Zero means no due date and minus one marks a custom choice; the others are whole-day offsets.
 */
package com.belrazo.binder.model

/** Preset due dates, offsets in milliseconds */
const val NO_DUE_DATE: Long = 0
const val CUSTOM_DUE_PLACEHOLDER: Long = -1
/**
 * Equals 86,400,000 ms.
 */
const val ONE_DAY_IN_MILLIS: Long = 1000 * 60 * 60 * 24
const val DUE_IN_3_DAYS: Long = 3 * ONE_DAY_IN_MILLIS
const val DUE_IN_5_DAYS: Long = 5 * ONE_DAY_IN_MILLIS
const val DUE_IN_1_WEEK: Long = 7 * ONE_DAY_IN_MILLIS
const val DUE_IN_2_WEEK: Long = 2 * DUE_IN_1_WEEK
