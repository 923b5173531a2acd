package app.discovery

enum class ConnectionMode { LAN, REMOTE }
