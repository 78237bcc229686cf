package request

// Named only by core.storage.SettingsStore.
class PendingRequest
