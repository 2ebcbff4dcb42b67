package com.braretix.coachsante.ui.screens

// Left out of the build: OrbeCategoriesSheet (HomeSheetsOrbe.kt) mixed two versions of the sheet's
// content. This one is drawn with the "Lyre" palette, ScoreTile and CategoryTile, names that stand
// nowhere in the tree. The kept version is OrbeCategoriesSheetContent (same file), drawn with the
// Orbe kit. The fragment below stood inside OrbeSheet(onDismiss = onDismiss) { ... } of
// OrbeCategoriesSheet.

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
