package response

// Named only by core.storage.SettingsStore.
class ParsedResponse
