package com.braretix.coachsante.ui.share

import android.net.Uri
import androidx.compose.runtime.staticCompositionLocalOf
import java.time.LocalDate

/** Route du studio de partage `share/{kind}/{arg}` ; « - » quand le contenu n'a pas d'argument. */
fun shareRoute(kind: ShareKind, arg: String = "-"): String = "share/${kind.name}/${Uri.encode(arg)}"

/** Route d'une story datée : l'argument est le jour en epoch day. */
fun shareRoute(kind: ShareKind, date: LocalDate): String = shareRoute(kind, date.toEpochDay().toString())

/** Argument d'une story d'assiduité, lu par [SharePeriod.of]. */
fun attendanceArg(from: LocalDate, to: LocalDate): String = "${from}_$to"

/** Ouvre une route de partage ; l'hôte de navigation la fournit. */
val LocalShare = staticCompositionLocalOf<(String) -> Unit> { {} }

/** Autre nom de [LocalShare]. */
@get:JvmName("getLocalShareAlias")
val localShare get() = LocalShare
