package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity

/** Store the first question to ask the coach; failures are ignored. */
internal suspend fun saveFirstChatAsk(container: AppContainer, q: String) {
    // Stored under the fixed key first_chat_ask; write errors are swallowed.
    runCatching { container.db.kv().put(KvEntity("first_chat_ask", q)) }
}
