package com.braretix.coachsante.ai

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Intercepteur qui refuse toute requête vers un hôte autre que la liste blanche
 * déclarée et, si `requireHttps` est actif, toute requête qui n'est pas en HTTPS.
 */
class HostGuard(
    private val allowedHosts: Set<String> = setOf(ANTHROPIC_HOST),
    private val requireHttps: Boolean = true,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        // url.host est le nom d'hôte canonique : les hôtes IPv6 sont rendus sans
        // crochets (ex. « ::1 »).
        if (url.host !in allowedHosts || (requireHttps && !url.isHttps)) {
            // Thrown as an IOException, so callers see an ordinary network failure whose message
            // names only the host.
            throw BlockedHostException(url.host)
        }
        return chain.proceed(chain.request())
    }

    /** Levée réseau : l'hôte (ou le schéma) n'est pas autorisé. Jamais de la clé. */
    class BlockedHostException(host: String) :
        IOException("Destination réseau non autorisée : $host")

    companion object {
        const val ANTHROPIC_HOST = "api.anthropic.com"
    }
}
