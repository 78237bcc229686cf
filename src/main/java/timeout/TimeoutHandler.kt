package timeout

// Named only by core.storage.SettingsStore.
class TimeoutHandler
