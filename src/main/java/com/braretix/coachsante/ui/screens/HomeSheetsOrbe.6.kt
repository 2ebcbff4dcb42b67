package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.orbe.OrbeSheet

private val ScoreLabels = listOf("Effort", "Récupération", "Sommeil")
private val TabLabels = listOf("Journal", "Activité", "Biologie")
private val FollowLabels = listOf("Chronologie", "Tous les points", "Alarme")
private val ProgressLabels = listOf("Expériences", "Objectifs")

/**
 * Le tiroir Orbe : toutes les catégories, avec la grille des trois scores en tête.
 */
@Composable
fun OrbeCategoriesSheet(categories: List<Category>, container: AppContainer?, onDismiss: () -> Unit) {
    // On duplicate labels the last category wins, so each group shows at most one tile per label.
    val byLabel = categories.associateBy { it.label }
    // Tiles follow the label list order, not the input order. Absent labels are skipped.
    val scoreCats = ScoreLabels.mapNotNull { byLabel[it] }
    val tabCats = TabLabels.mapNotNull { byLabel[it] }
    val followCats = FollowLabels.mapNotNull { byLabel[it] }
    val progressCats = ProgressLabels.mapNotNull { byLabel[it] }
    val orbe = byLabel["Halyn"]                 // tuile mise à part, exclue des autres catégories
    // Grouped labels are excluded by label, so a duplicate of a grouped label never shows here.
    // The Halyn tile is excluded by identity, so an earlier duplicate "Halyn" would still land
    // here.
    val other = categories.filter { it.label !in (ScoreLabels + TabLabels + FollowLabels + ProgressLabels) && it !== orbe }
    // Without a container the map is empty, so every score tile gets a null value.
    val scores = container?.let {
        val s = it.health.state.collectAsStateWithLifecycle().value.score(LogicalDay.today())
        // These keys must match the ScoreLabels strings, since tiles look up their value by label.
        // A missing day score yields three nulls.
        mapOf("Effort" to s?.effort, "Récupération" to s?.recovery, "Sommeil" to s?.sleep)
    } ?: emptyMap()

    // The sheet is dismissed before the action runs.
    fun open(c: Category) { onDismiss(); c.action() }

    OrbeSheet(onDismiss = onDismiss) {
        Text("Tableau de bord", color = Lyre.CreamDim, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(8.dp))
        Text("CATÉGORIES", color = Lyre.Ash, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 1.8.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

        scoreCats.forEach { c -> ScoreTile(null, c.label, c.icon, scores[c.label], null) { open(c) } }
        tabCats.forEach { c -> CategoryTile(c) { open(c) } }
        if (followCats.isNotEmpty()) {
            Text("SUIVRE", color = Color.White.copy(0.3f), fontSize = 10.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.8.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            followCats.forEach { c -> CategoryTile(c) { open(c) } }
        }
        if (other.isNotEmpty()) {
            Text("AUTRES", color = Lyre.Ash, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.8.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            other.forEach { c -> CategoryTile(c) { open(c) } }
        }
        if (progressCats.isNotEmpty()) {
            Text("PROGRESSION", color = Lyre.Ash, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.8.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            progressCats.forEach { c -> CategoryTile(c) { open(c) } }
        }
        // Halyn always comes last, after every section.
        orbe?.let { Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { CategoryTile(it) { open(it) } } }
        Spacer(Modifier.height(16.dp))
    }
}
