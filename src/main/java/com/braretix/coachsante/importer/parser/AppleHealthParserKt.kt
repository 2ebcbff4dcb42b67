@file:JvmName("AppleHealthParserKt")

package com.braretix.coachsante.importer.parser

import org.xmlpull.v1.XmlPullParser

/**
 * A null namespace makes the lookup match on the attribute name alone.
 */
internal fun XmlPullParser.attr(name: String): String? = getAttributeValue(null, name)

/** Saute le sous-arbre de l'élément courant (la balise ouvrante vient d'être lue). */
internal fun XmlPullParser.skipSubtree() {
    val depth = this.depth
    var ev = next()
    // The END_DOCUMENT check stops the loop if the input ends before the closing tag.
    while (!(ev == XmlPullParser.END_TAG && this.depth == depth) && ev != XmlPullParser.END_DOCUMENT) {
        ev = next()
    }
}
