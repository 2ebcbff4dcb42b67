package com.braretix.coachsante.media

import android.service.notification.NotificationListenerService

/**
 * Sert d'« ancre » aux droits d'écoute de notifications : c'est s'il est
 * activé que [MediaControl] peut obtenir les sessions média et y envoyer des
 * commandes transport (play/pause/suivant/précédent).
 */
class MediaListenerService : NotificationListenerService()
