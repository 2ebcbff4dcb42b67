package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.activity.weatherIcon
import com.braretix.coachsante.weather.DayWeather

/** Content of the weather pill: weather icon followed by the day's max temperature. */
@Composable
private fun RowScope.glassPillTemperature(dw: DayWeather) {
    // A null content description keeps screen readers from announcing the icon; the temperature
    // text beside it carries the information.
    Icon(weatherIcon(dw.code), null, modifier = Modifier.size(18.dp), tint = O.text)
    // The degree sign is appended to the formatted maximum, with no unit letter.
    Text("${F.n0(dw.tMax)}°", style = OType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium))
}
