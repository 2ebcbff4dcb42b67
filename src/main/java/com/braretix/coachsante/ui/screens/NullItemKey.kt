package com.braretix.coachsante.ui.screens

// Clé par défaut des éléments de liste : aucune clé.
private object NullItemKey : (Any?) -> Any? {
    /**
     * A null key leaves each list item identified by its position.
     */
    override fun invoke(item: Any?): Any? = null
}
