/*
 * Enumerates five poke kinds, from WINCE to GIGGLE.
 */
package com.braretix.coachsante.ui.components

enum class PokeKind {
    WINCE,
    SURPRISED,
    GRUMPY,
    DIZZY,
    GIGGLE,
}
