package com.braretix.coachsante.ui.components

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Dictee vocale en fr-FR sur le reconnaisseur Android. Tant que [keepGoing] est vrai, un reconnaisseur neuf
 * est relance entre les phrases et les phrases finalisees s'ajoutent a [done]. A la fin, le texte cumule
 * peut etre reecrit par [cleaner] (8 s au plus) ; sinon le texte brut est conserve.
 */
class Dictation(
  private val context: Context,
  private val onText: (String) -> Unit,
  private val onState: (Boolean) -> Unit,
) {
  companion object {
    /** Vocabulaire metier passe au reconnaisseur comme chaines de biais (API 33+, 500 au plus). */
    @Volatile var vocabulary: List<String> = emptyList()

    /** Correcteur : reecrit le texte brut a l'aide des hypotheses alternatives. Sans correcteur, le
     *  texte brut est utilise. */
    @Volatile var cleaner: (suspend (brut: String, alternatives: List<String>) -> String)? = null
  }

  val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)
  private var recognizer: SpeechRecognizer? = null
  private var keepGoing = false             // relancer entre les phrases
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  internal var done = ""                    // phrases deja finalisees (CUMUL dans la session)
  internal val alternatives = mutableListOf<String>()   // hypotheses ASR alternatives (-> cleaner)
  private var offline = false               // erreur reseau/serveur -> preferer le hors ligne ensuite
  private var session = 0                   // numero de session (ignore un correcteur d'une session precedente)

  fun start() {
    // A second start while a recognizer exists is ignored; otherwise the session state is reset,
    // including the offline preference.
    if (recognizer != null) return; keepGoing = true; done = ""; alternatives.clear(); offline = false; session++
    onState(true); listen()
  }
  /**
   * Only stops listening: the pending onResults or onError then calls next, which sees keepGoing
   * false and ends the session.
   */
  fun stop() { keepGoing = false; recognizer?.stopListening() }
  /**
   * Cancelling the scope abandons a cleaner still running, so onState(false) is sent directly
   * here.
   */
  fun release() { keepGoing = false; recognizer?.destroy(); recognizer = null; scope.coroutineContext[Job]?.cancel(); onState(false) }

  /**
   * Blank parts are skipped so no stray space appears: done "bonjour" with partial "" gives
   * "bonjour".
   */
  internal fun emit(partial: String) = onText(listOf(done, partial).filter { it.isNotBlank() }.joinToString(" "))

  private fun listen() {
    val r = SpeechRecognizer.createSpeechRecognizer(context)
    recognizer = r
    r.setRecognitionListener(object : RecognitionListener {
      override fun onReadyForSpeech(p: Bundle?) {}
      override fun onBeginningOfSpeech() {}
      override fun onRmsChanged(r: Float) {}          // volume non exploite
      override fun onBufferReceived(b: ByteArray?) {}
      override fun onEndOfSpeech() {}
      override fun onEvent(t: Int, p: Bundle?) {}
      // Affiche la phrase en cours a la suite du texte deja finalise.
      override fun onPartialResults(b: Bundle?) {
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { emit(it) }
      }
      override fun onResults(b: Bundle?) {
        val hyps = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList()
        hyps.firstOrNull()?.takeIf(String::isNotBlank)?.let { done = listOf(done, it).filter(String::isNotBlank).joinToString(" ") }
        // Up to 3 non-blank alternatives per phrase accumulate over the whole session, matching
        // EXTRA_MAX_RESULTS 4.
        alternatives.addAll(hyps.drop(1).take(3).filter(String::isNotBlank))
        emit("")
        next()                                         // phrase suivante, ou fin de session
      }
      override fun onError(error: Int) {
        // Erreur reseau ou serveur : preferer la reconnaissance hors ligne pour la suite.
        if (!offline && (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
            || error == SpeechRecognizer.ERROR_SERVER)) offline = true
        // Erreur non recuperable : ne pas relancer, terminer la session.
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
            || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) keepGoing = false
        next()                                         // repartir d'un reconnaisseur neuf (ou terminer)
      }
    })
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "fr-FR")
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      // 4 resultats : la meilleure hypothese + jusqu'a 3 alternatives pour le correcteur.
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 4)
      // Read at each restart, so after a network or server error every later phrase prefers
      // offline until the next start.
      putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline)
      // Tenir jusqu'a 4 s de silence avant de clore la phrase.
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 4000L)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 4000L)
      // Vocabulaire de biais (API 33+).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && vocabulary.isNotEmpty())
        putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, java.util.ArrayList(vocabulary.take(500)))
    }
    r.startListening(intent)
  }

  private fun next() {
    // Each phrase uses a fresh recognizer; the old one is destroyed before listen replaces it.
    recognizer?.destroy(); recognizer = null
    if (keepGoing) { listen(); return }              // entre les phrases : relancer.
    // Text and cleaner are captured once, so a change to cleaner during the call has no effect on
    // it.
    val raw = done
    val fix = cleaner
    val id = session
    if (raw.isBlank() || fix == null) { onState(false); return }   // rien a corriger (vide, ou sans correcteur).
    scope.launch {
      // Le correcteur a 8 s ; en cas d'echec, de delai ou de reponse vide, le texte brut reste.
      val out = runCatching { withTimeoutOrNull(8000) { fix(raw, alternatives.toList()) } }.getOrNull()
      if (id != session) return@launch
      // An answer equal to the raw text triggers no extra emit.
      if (!out.isNullOrBlank() && out != raw) { done = out; emit("") }
      onState(false)
    }
  }
}
