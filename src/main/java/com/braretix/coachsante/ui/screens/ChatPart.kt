package com.braretix.coachsante.ui.screens

/** Une partie d'un message du chat : texte brut, un document importé, une question de suivi, ou un fichier. */
internal sealed interface ChatPart {
    data class Text(val text: String) : ChatPart
    /**
     * Holds only the file's name and MIME type, not its content.
     */
    data class Upload(val name: String, val mime: String) : ChatPart
    data class FollowUpCard(val id: String) : ChatPart
    /** Carte d'un fichier ; [path] = chemin du fichier. */
    data class FileCard(val path: String) : ChatPart
}
