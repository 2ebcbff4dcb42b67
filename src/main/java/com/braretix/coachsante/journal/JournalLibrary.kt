package com.braretix.coachsante.journal

/**
 * Bibliothèque d'entrées du journal : des libellés courants, regroupés par catégorie.
 *
 * [LibraryItem.key] identifie l'entrée de manière stable (l'identifiant est préfixé :
 * `"lib_$key"`) pour survivre à un renommage du libellé.
 */
object JournalLibrary {
    /** Catégories et entrées, dans un ordre d'affichage stable. */
    val CATEGORIES: List<Pair<String, List<LibraryItem>>> = listOf(
        "Intimité" to listOf(
            LibraryItem("sex", "Activité sexuelle", "❤️‍🔥", "NIGHT"),
            LibraryItem("masturbation", "Masturbation", "💦", "NIGHT"),
        ),
        "Substances" to listOf(
            LibraryItem("drugs", "Drogue", "💊"),
            LibraryItem("cannabis", "Cannabis", "🌿"),
            LibraryItem("tobacco", "Tabac", "🚬"),
            LibraryItem("vape", "Vapoteuse / nicotine", "💨"),
            LibraryItem("energy_drink", "Boisson énergisante", "⚡"),
            LibraryItem("sleeping_pill", "Somnifère", "💤", "NIGHT"),
            LibraryItem("melatonin", "Mélatonine", "🌙", "NIGHT"),
            LibraryItem("medication", "Médicament", "💉"),
        ),
        "Alimentation" to listOf(
            LibraryItem("big_meal", "Repas copieux", "🍽️"),
            LibraryItem("fast_food", "Fast-food", "🍔"),
            LibraryItem("processed", "Aliments ultra-transformés", "🥫"),
            LibraryItem("fasting", "Jeûne", "⏳"),
            LibraryItem("veggies", "Fruits et légumes", "🥦"),
            LibraryItem("spicy", "Repas épicé", "🌶️", "NIGHT"),
            LibraryItem("dairy", "Produits laitiers", "🥛"),
        ),
        "Bien-être" to listOf(
            LibraryItem("meditation", "Méditation", "🧘"),
            LibraryItem("breathing", "Respiration guidée", "🌬️"),
            LibraryItem("sauna", "Sauna", "🧖"),
            LibraryItem("cold_bath", "Bain froid", "🧊"),
            LibraryItem("massage", "Massage", "💆"),
            LibraryItem("stretching", "Étirements", "🤸"),
            LibraryItem("morning_sun", "Lumière du jour le matin", "☀️"),
            LibraryItem("nature", "Temps dans la nature", "🌳"),
        ),
        "Social et amour" to listOf(
            LibraryItem("social", "Temps avec des proches", "🫂"),
            LibraryItem("conflict", "Dispute", "😤"),
        ),
        "Vie" to listOf(
            LibraryItem("work_stress", "Stress au travail", "💼"),
            LibraryItem("travel", "Voyage", "✈️"),
            LibraryItem("late_work", "Travail tard le soir", "🌙", "NIGHT"),
            LibraryItem("gaming", "Jeux vidéo", "🎮"),
        ),
        "Sommeil" to listOf(
            LibraryItem("music", "Dormi avec de la musique", "🎵", "NIGHT"),
            LibraryItem("sounds", "Dormi avec des sons", "🌧️", "NIGHT"),
        ),
        "Santé" to listOf(
            LibraryItem("pain", "Douleur", "🤕"),
            LibraryItem("headache", "Mal de tête", "🤯"),
            LibraryItem("period", "Règles", "🩸"),
            LibraryItem("allergy", "Allergies", "🤧"),
        ),
    )

    /** Toutes les entrées, aplaties. */
    val ALL: List<LibraryItem> get() = CATEGORIES.flatMap { it.second }

    /** Identifiant stable d'une entrée de la bibliothèque. */
    fun id(item: LibraryItem): String = "lib_${item.key}"

    /** Catégorie d'un identifiant de la bibliothèque, ou null s'il est inconnu. */
    fun categoryOf(id: String): String? =
        CATEGORIES.firstOrNull { (_, items) -> items.any { this.id(it) == id } }?.first
}
