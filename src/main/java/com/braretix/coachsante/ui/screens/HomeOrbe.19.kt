package com.braretix.coachsante.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.GlassPill
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.activity.WeatherSheet
import com.braretix.coachsante.ui.screens.activity.weatherIcon
import com.braretix.coachsante.weather.DayWeather
import com.braretix.coachsante.weather.WeatherCache
import java.time.LocalDate

// Weather pill on the orbe home screen: asks for the location permission, loads the
// cached weather then a fresh one, and opens the weather sheet on tap.
@Composable
private fun OrbeWeatherPill(container: AppContainer, date: LocalDate) {
    val weatherRepo = container.space.weather
    var weather by remember { mutableStateOf<WeatherCache?>(null) }
    var hasPerm by remember { mutableStateOf(weatherRepo.hasPermission()) }
    var showSheet by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPerm = it }
    // Keyed on hasPerm so a grant from the launcher reruns the load: cached weather shows first,
    // then the fresh fetch replaces it.
    LaunchedEffect(hasPerm) {
        weather = weatherRepo.cached()
        // Keep the cached value when the fresh fetch yields nothing
        if (hasPerm) weather = weatherRepo.get() ?: weather
    }
    // Read once into a local so the branches below can smart-cast it.
    val w = weather
    val dw = w?.day(date)
    val isToday = date == LogicalDay.today()
    when {
        // The prompt appears only when nothing is cached; cached weather still shows without the
        // permission.
        !hasPerm && w == null ->
            GlassPill(onClick = { launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }, label = "Autoriser la météo") {
                Icon(weatherIcon(3), null, Modifier.size(18.dp), tint = O.text)
            }
        // The current temperature applies only to today; other dates fall through to that day's
        // code, and with no match nothing is drawn.
        isToday && w?.currentTemp != null ->
            GlassPill(onClick = { showSheet = true }, label = "Météo ${F.n0(w.currentTemp!!)} degrés") { WeatherLabel(weather = w, dw = dw) }
        dw != null ->
            GlassPill(onClick = { showSheet = true }, label = "Météo") {
                Icon(weatherIcon(dw.code), null, Modifier.size(18.dp), tint = O.text)
            }
    }
    if (showSheet && w != null) WeatherSheet(weather = w, date = date, onDismiss = { showSheet = false })
}

@Composable
private fun RowScope.WeatherLabel(weather: WeatherCache, dw: DayWeather?) {
    // Falls back from the current code to the day's code, then to 3.
    val icon = weatherIcon(weather.currentCode ?: dw?.code ?: 3)
    Icon(icon, null, Modifier.size(18.dp), tint = O.text)
    // Only reached from the today branch, which has checked currentTemp is non-null.
    Text(F.n0(weather.currentTemp!!) + "°", style = OType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium))
}
