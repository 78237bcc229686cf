package store

// Named only by core.storage.SettingsStore.
class StoreDetails
