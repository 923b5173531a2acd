package app.discovery

import java.io.IOException

class PayloadTooLargeException : IOException("Payload is too large")
