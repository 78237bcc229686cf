package user

// Named only by core.storage.SettingsStore.
class UserData
