/*
 * Holds private key strings for journal settings, so only code in this file can use them.
 */
@file:JvmName("JournalKt")

package com.braretix.coachsante.journal

private const val EMOJI_KEY = "journal_emojis"

private const val ADDED_KEY = "journal_added_at"

private const val AUTO_NO_DONE_KEY = "journal_auto_no_v1"

private const val ALWAYS_NO_KEY = "journal_always_no"

private const val ACCOUNT_START_KEY = "account_start"
