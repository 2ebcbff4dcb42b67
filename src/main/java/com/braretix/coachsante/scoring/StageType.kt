/*
 * Sleep phase kinds, used as the type of each Stage interval.
 */
package com.braretix.coachsante.scoring

enum class StageType { AWAKE, REM, LIGHT, DEEP, ASLEEP, OUT_OF_BED }
