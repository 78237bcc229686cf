package core.model

// Named only by core.storage.SettingsStore.

class LinkProperties

class ReferralParams

class SessionParams

interface SessionCallback

interface StateListener
