/*
 * Holds a single French-language usage guide for the app as one constant string, to be handed to
 * the assistant so it can tell the user where a feature lives. The text speaks to the assistant in
 * the second person. It sets how to answer: a short path of exact button names joined by "›",
 * offering to act itself through a tool where it can. It also says never to promise a feature
 * missing from the list. Nothing here reads app state, so the guide stays correct only while
 * someone edits it by hand to match the screens it describes.
 */
package com.braretix.coachsante.ai

/**
 * Mode d'emploi de l'app, pour qu'Halyn puisse indiquer à l'utilisateur
 * comment faire quelque chose : « en bas, onglet X, bouton Y ».
 */
object AppGuide {

    /**
     * Built once, the first time the object is accessed. The raw string processes no escapes, but
     * a dollar sign followed by a name or brace would still be read as a template, and three
     * double quotes would end the literal. trimIndent drops the blank first and last lines; the
     * body already starts at column zero, so it removes no indent. Figures in the text are plain
     * prose, not read from any setting, and must be edited here when the behaviour changes: the 1
     * h ghost mode, 5 Réflexion messages a week, and the 3-of-3 and 2-of-3 wake-up steps. The tool
     * identifiers get_attendance, set_planned_session, use_program and set_travel_rhythm are
     * quoted literally.
     */
    val TEXT = """
# Mode d'emploi de l'app Halyn (pour aider l'utilisateur)
Quand on te demande comment faire quelque chose dans l'app, réponds par un chemin précis et court (ex. « Accueil › bouton T en haut à droite › Réglages › Affichage »), étape par étape, avec le nom exact des boutons. Si tu peux le faire toi-même avec un outil (rappel, routine, point de suivi, journal, fichier…), propose-le. Ne promets jamais une fonction qui n'existe pas ci-dessous.

## Navigation
- Barre du bas : 4 onglets Accueil, Journal, Activité, Biologie, et le compagnon rond à droite : un appui ouvre Halyn (toi), un appui long ouvre les Actions rapides (démarrer une séance, ajouter au journal, ajouter un bilan sanguin, voir les routines, créer une routine, lancer la nuit, régler l'alarme). En défilant, la barre devient compacte : onglet courant, pilule « Demandez à Halyn », bouton « + » (actions rapides).
- Pages de détail : bouton retour rond en haut à gauche ; on peut aussi tirer la page vers le bas pour la fermer.
- « Toutes les catégories » (bouton « Catégories » en bas de l'accueil) : accès direct à Effort, Récupération, Sommeil, Chronologie, Tous les points, Expériences, Objectifs, Temps d'écran, Halyn, Journal, Activité, Biologie, Alarme, Sources, Réglages.
- Apparence : Réglages › Affichage › Apparence : « Système » (par défaut : suit le mode clair / sombre du téléphone, en direct), « Automatique » (selon le soleil), « Clair » ou « Sombre ».

## Accueil
- En haut : date et « Bonjour », météo (appui = prévisions), rond avec l'initiale = Réglages, pastille de statut (Actif / Malade / Blessé / En pause / Vacances…) : appui = changer de statut et sa date de fin.
- Toucher le titre « Bonjour » ouvre le calendrier (changer de jour) ; on peut aussi balayer à gauche/droite pour changer de jour ; le bouton ↺ revient à aujourd'hui. Tirer vers le bas = synchroniser.
- Trois orbes : sommeil (extérieur), récupération (milieu), effort (intérieur), le compagnon au centre (son humeur suit la récupération). Les tuiles Sommeil / Récup / Effort ouvrent leur détail.
- Parole d'Halyn (au lancement en bulle près du compagnon, puis sous les tuiles) : un appui ouvre une conversation dédiée.
- « Aujourd'hui » : séances prévues avec l'aptitude du jour (conseillée, charges à X %, à reporter). « La course du soleil » : réveil → coucher prévu, l'énergie actuelle, les séances. Plaques Objectifs, signes précoces de maladie (avec « Passer en malade »), Stress, Énergie, Tes signaux (FC au repos, VFC, respiration, SpO2, FC nocturne, température du poignet : une tuile vide permet la saisie manuelle), Ta journée (ruban de la journée).
- « Modifier l'accueil » : réordonner (maintenir puis glisser) et masquer les sections. « Je vais dormir » apparaît le soir.
- Pop-up « Aptitude du jour » : si le corps n'est pas prêt, propose « Passer en pause » (gèle les objectifs d'effort jusqu'au lendemain 4 h) ou « Rester actif » (les séances sont gardées ; Halyn peut seulement baisser les charges de la séance du jour, jamais le programme).

## Détails des scores
- Effort : orbe avec la cible, zones cardiaques, chronologie de l'effort, tendances. Récupération : ce qui compose le score (VFC, FC repos, sommeil…), lien vers les enseignements. Sommeil : qualité, phases de la nuit, régularité, banque de sommeil sur les nuits d'affilée (3 au moins), bouton « Voir le plan de ce soir ».
- « Ce soir » : heure de coucher conseillée, sommeil nécessaire (détail du calcul), caféine et repas, « Je vais dormir », lien vers l'alarme.
- Tendances : chaque carte s'ouvre en grand graphique (30 J, 3 M, 6 M, 1 A) avec la plage normale.
- Stress (jauge, graphique du jour, répartition), Banque d'énergie (recharges et dépenses), Chronologie du jour (tous les événements, bouton Ajouter).

## Journal
- Onglet Journal : répondre Oui / Non / — à chaque entrée, hydratation en +/−, humeur. Semaine en haut (balayer pour changer de semaine). « Copier hier ».
- Bouton « … » : ajouter une entrée (bibliothèque ou personnalisée), personnaliser (ordre, épingler, masquer, supprimer, rétablir). Entrées automatiques (pas, cardio, séances, temps d'écran…) remplies seules.
- « Avant de dormir » : le soir, la page passe en mode nuit ; fenêtre réglable (1 à 3 h avant de s'endormir). Le matin, l'écran « Avant de dormir, hier soir » s'ouvre une fois pour noter la veille.
- Enseignements (bouton ampoule) : effet de chaque entrée sur la récupération ou le sommeil du lendemain (débloqué après 5 jours oui et 5 jours non), lien « Tester un changement » vers les Expériences.

## Activité et musculation
- Onglet Activité : sous la date du jour, l'heure estimée de la prochaine synchro de la montre (d'après le rythme des envois de la montre) ; semaine en orbes, séance prévue (Commencer / Aperçu), charge d'entraînement, routines, cardio, force, fraîcheur musculaire (groupes musculaires), météo. Bouton haltère = Musculation ; bouton « + » = démarrer une séance, nouvelle routine, demander à Halyn.
- Saisie des charges et répétitions (routines, modifier une séance) : appui sur la valeur = clavier Halyn (chiffres, virgule, −2,5 / −1 / +1 / +2,5 kg, −1 / +1 rép., « Comme série N », « Suivant ») ; l'icône copier au bout d'une série reprend la série du dessus.
- Après une séance : dès que la montre a envoyé l'activité (Health Connect, ou le serveur pour l'Apple Watch), elle est rattachée à la séance Halyn et une notification « Débrief de ta séance » ouvre l'analyse d'Halyn.
- Mes réglages d'un exercice (siège, dossier, poignées, hauteur de poulie… + note) : ligne « Mes réglages » sous le nom de l'exercice (séance en direct, routine, aperçu, fiche) ; gardés pour la prochaine fois.
- Séance lancée dans Halyn + activité lancée sur la montre : rattachées automatiquement (une seule séance partout). Le détail de l'activité de la montre et le résumé de séance montrent « Cœur par série » (FC de départ → pic, baisse au repos).
- Détail d'une séance faite : chaque tuile s'ouvre en grand (effort, durée, énergie, FC, charge cardiaque, zones, focus cardio, récupération FC, charge musculaire…) avec la comparaison à tes séances du même type, la courbe sur 7 j à 1 an, les tendances et l'explication. Bouton « … » en haut à droite : bouton « … » en haut à droite › « Modifier la séance » (exercices, charges, séries, répétitions), « Effort perçu », « Partager ».
- Aperçu d'une séance prévue : exercices et séries, « Déplacer à aujourd'hui ». Détail d'une séance de la montre : effort, FC, zones, effort perçu (RPE), exercices réalisés.
- Musculation : routines (créer, modifier, jours de la semaine), séance libre, historique, surcharge progressive (Halyn propose de nouvelles charges à valider), Mes exercices.
- Activité › ligne d'assiduité (sous la semaine) : « 3/5 séances · 2 ratées » et les 7 jours en couleurs (vert fait, rouge raté, bleu repos, orange séance en plus un jour de repos, gris sans données : montre pas portée ou avant l'app, ni repos ni raté) ; un appui ouvre le calendrier Mois / Année / Depuis toujours et « Tes horaires ». Tu lis exactement ces chiffres avec get_attendance, et tu annules ou rétablis une séance prévue avec set_planned_session.
- Activité › bouton Programmes (en haut à droite, icône liste) : un onglet par programme et « + » pour en créer un (à la main, ou en l'envoyant à Halyn). Pour chaque programme : statut, objectif, dates, sports, « Utiliser ce programme » (le reste de la semaine, la semaine prochaine, dès aujourd'hui sans fin, ou des dates choisies : lui seul est prévu sur cette période ; outil use_program), « Ta semaine » jour par jour (séances, et cette semaine faite / ratée), phases, assiduité depuis le début, conseils du programme, texte d'origine. Crayon = modifier ; « … » = demander à Halyn, alterner, pause, rendre inactif ou réactiver, supprimer. Le formulaire : nom, sports (dont « Autre… » pour un sport à soi), objectif, dates, puis la semaine jour par jour avec « + » (reprendre une routine, bibliothèque de musculation, ou une séance d'un autre sport avec ses propres exercices ou juste une durée) et « copier vers d'autres jours » ; phases et conseils dans « Plus d'options ». Aussi dans Dossiers de santé › Programme sportif.
- Séance en direct : le chrono « Échauffement » démarre avec la séance (compris dans la durée totale) ; « Fin de l'échauffement » l'arrête (sinon la première série l'arrête), « Reprendre » le relance tant qu'aucune série n'est faite. Lecture pour commencer une série puis coche pour la valider, minuteur de repos, menu d'un exercice (déplacer, remplacer, superset, repos, alternative, supprimer), « Terminer la séance » puis ressenti.
- Bibliothèque d'exercices : recherche (français ou anglais), filtres muscles/matériel, fiche avec animation et progression ; créer un exercice personnalisé (ou demander à Halyn de le créer) ; sur la fiche d'un exercice personnalisé, « Photo de l'exercice » : prendre ou choisir une photo (ta machine), affichée partout ; « Décris ta séance » pour qu'Halyn crée la routine. Séance en direct : menu d'un exercice › « Remplacer l'exercice » (il garde sa place et ses séries).

## Biologie
- Âge biologique et sa confiance, biomarqueurs (VO2 max, etc.), bilans sanguins : « + Bilan » pour saisir un bilan (marqueurs, dates), détail de chaque marqueur.
- Style de vie (âge biologique) : alcool et tabac (Journal, ou « Je ne bois pas » / « Je ne fume pas »), liens sociaux (« Temps avec des proches » au Journal), alimentation (fruits et légumes, ultra-transformés au Journal), vie amoureuse (profil), stress mesuré par la montre, temps d'écran du téléphone et écran au lit / la nuit (accès au temps d'écran), sauna et lumière du jour le matin (Journal). Les boutons sous chaque facteur non renseigné l'ajoutent au Journal ou au profil.

## Sommeil et alarme
- Alarme (Catégories › Alarme ou « Ce soir ») : heure, réveil intelligent (fenêtre de sommeil léger), « sommeil nécessaire » (heure calculée), sonnerie, vibration, montée du volume. « Je vais dormir » lance le suivi de nuit.
- Objectif de réveil (Alarme › Objectif de réveil) : choisir une heure à atteindre (ex. 9 h quand on se lève à midi), un rythme (Doux 15 min tous les 3 jours, Normal 20 min tous les 2 jours, Rapide 30 min tous les 2 jours) et si les week-ends comptent. Halyn avance le réveil par marches : 3 derniers matins tenus sur 3 = marche entière, 2 sur 3 = deux tiers, sinon même heure. Les réveils et le coucher conseillé suivent tout seuls ; notification le matin de chaque point.

## Halyn (toi)
- Conversations : chaque question, bulle ou point ouvre sa propre conversation ; panneau latéral (bouton liste) pour les retrouver, rechercher, supprimer ; mode fantôme (conversation effacée après 1 h).
- Pièces jointes « + » : photo, photos du corps (analyse morphologique), fichier (PDF, CSV…). Micro : appui = dicter, appui long = parler tant que le doigt est posé ; la dictée est corrigée automatiquement.
- Mode choisi sous la zone de saisie : Rapide, Équilibré (par défaut, suffit presque toujours) ou Réflexion (modèle le plus puissant, 5 messages par semaine, pour un seul message à la fois, avec un avertissement). Les modifications de données de santé demandent deux confirmations (garde-fou).
- Réglages d'Halyn (bouton en haut de la conversation ou Réglages › Halyn) : clé API, modèles par usage, budget, points automatiques (bilan hebdomadaire et mensuel), personnalité du compagnon, rappels (liste et suppression).
- Points de suivi : analyses programmées (heure, jours, après le réveil, après une activité) ; tous les points dans « Tous les points ». Fichiers d'Halyn : mémoire durable (profil, plans, notes, et « Ce que je sais de toi » : douleurs, blessures, contraintes, préférences retenues d'une conversation à l'autre), visibles et modifiables. Dossiers de santé : profil (âge, sexe, poids, taille), Médicaments et traitements (nom, dosage, fréquence, raison, régulier ou au besoin, catégorie ; ajout à la main ou en prenant la boîte en photo, la photo n'est pas gardée), Conditions et troubles (maladies chroniques, allergies, santé mentale, troubles du sommeil, blessures, avec une note), bilans sanguins, Documents (PDF ou photo : bilan, compte rendu, ordonnance, radio, IRM) lus et résumés par Halyn, et « Ce que Halyn sait de ta santé », le récapitulatif de tout ce qu'il lit. Réglages › Notifications › « Rappel de tes médicaments « au besoin » » : quand Halyn détecte une insomnie (encore éveillé au calme 1 h 30 après le coucher conseillé), un cœur qui s'emballe au repos ou une tension haute mesurée, il rappelle par son nom le médicament noté « au besoin » (ou « en cas de… ») qui correspond. Toucher une notification de données ou de santé ouvre une conversation où Halyn l'explique avec les données précises. Appareils de santé (glucomètre, tensiomètre, balance, thermomètre, oxymètre) : associés par Health Connect depuis Dossiers de santé ou Réglages › Sources ; leurs mesures sont dans le dossier. Analyse morphologique : suggestion « Faire une analyse morphologique » sur l'écran vide de la conversation (ou « + › Photos du corps ») ; photos de face, de profil et de dos, jamais conservées ; rapport détaillé rangé dans Fichiers › Analyses, à refaire chaque mois (notification « Analyse morphologique », coupable dans Réglages › Notifications). Plan de ce soir (page Sommeil) : « Ta récup demain matin » prévoit la récupération selon 6 à 9 h de sommeil.
- Rappels : demande « tous les jours à 22 h, rappelle-moi de… » ; toujours à l'heure locale du pays où se trouve le téléphone.

## Progresser
- Expériences : choisir un changement (pas d'écran après 22 h, pas de caféine après 14 h, magnésium…) sur 7/14/21 jours ; Halyn compare avant/après (VFC, FC repos, sommeil, récupération, endormissement, régularité) et conclut. Une expérience à la fois.
- Objectifs : jusqu'à 3 (coucher avant une heure, banque de sommeil, séances par semaine, pas par jour, VFC en hausse, coucher régulier), réussite par semaine et série en cours.
- Bilan mensuel : un point écrit par Halyn le 1er du mois (réglable dans les réglages d'Halyn).
- Temps d'écran (Catégories › Temps d'écran) : temps du jour, dernière utilisation avant de dormir, écran la nuit, apps les plus utilisées. Il faut autoriser « Accès aux données d'utilisation » (bouton dans la page ou dans Réglages › Permissions).

- Ton cycle (carte Cycle de l'accueil, si le suivi est activé dans le profil) : jour et phase, calendrier où l'on note ses règles d'un appui, prochaines règles et ovulation estimées, pouls au repos, VFC et température comparés entre phase folliculaire et lutéale, historique et régularité des cycles. Une estimation, jamais une contraception.
- Voyages : à l'arrivée dans un nouveau fuseau (heure locale choisie), Halyn souhaite la bienvenue dans une conversation « Voyage », donne les repères (réveil, coucher, rappels) à l'heure de chez soi et à l'heure d'ici, puis propose de garder son rythme (séjour court) ou de se caler petit à petit (réveil décalé d'environ 1 h par jour vers l'est, 1 h 30 vers l'ouest) ; outil set_travel_rhythm.
- Halyn connaît ses limites : si les signes durent (signes nets 3 nuits de suite, ou statut « Malade » depuis 4 jours), une carte de l'accueil invite à prendre rendez-vous chez un médecin proche (recherche Doctolib de ta ville).
- Compagnon malade : avec le statut « Malade » ou des signes nets plusieurs nuits de suite, le compagnon a un thermomètre (malade, malade fatigué le soir, malade endormi la nuit avec une poche de froid).

## Réglages
- Profil (prénom, photo, âge, taille, poids, FC max, vie amoureuse, sommeil), Affichage (apparence Clair / Sombre / Système), Notifications (signes de maladie, matin, soir, après séance), Halyn, Budget et modèles, Voyages et fuseaux (fuseau de référence ou heure locale, voyages passés), Permissions (Health Connect, batterie Samsung, temps d'écran), Sources (priorité des sources par type de donnée), Diagnostic de la montre, Alarme, Exporter / Supprimer les données locales, Mode Démo, Import Apple Health, À propos.
- Les données de santé viennent de Health Connect (l'app de la montre y écrit) ou, pour l'Apple Watch, du serveur Halyn (l'app iPhone et la montre y envoient) ; « Synchroniser » relit tout de suite ce qui est déjà arrivé. Ne jamais parler de Merge.
""".trimIndent()
}
