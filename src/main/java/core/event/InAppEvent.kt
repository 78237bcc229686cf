package core.event

import inapp.meta.InAppContext

/** An event of the in-app module (e.g. CONTEXT_SET), with the screen and contexts it happened in. */
data class InAppEvent(val name: String, val attributes: InAppContext)
