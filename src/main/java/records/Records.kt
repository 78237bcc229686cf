package records

// Named only by core.storage.SettingsStore and SyncPolicy.

class DataRecord

class EventInfo

class EventRecord

class RecordEntry

class SendRequest

class SyncResult
