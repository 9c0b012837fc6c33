package snr.keikopos.shared.repository

/** Where the data lives: only on this device, on a server in the shop's LAN, or on a cloud server. */
enum class OperationMode { STAND_ALONE, LOCAL_LAN, CLOUD_VPS }
