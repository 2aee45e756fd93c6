package apdu.describe

import java.util.UUID

/** A connection to a lock reader: its id, its settings, the reader's name and signal strength. */
data class ReaderConnection(val id: UUID, val config: ConnectionConfig, val name: String, val rssi: Int)
