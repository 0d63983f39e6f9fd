package com.seldevan.tv

/** A user-facing failure surfaced from a panel call. */
class PanelException(message: String) : Exception(message)
