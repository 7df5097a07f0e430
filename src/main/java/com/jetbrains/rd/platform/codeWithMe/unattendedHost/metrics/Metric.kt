package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics

/**
 * One measured value of a provider, with the status its levels give it.
 */
data class Metric(val value: String, val status: MetricsStatus)

/**
 * Declaration order fixes the ordinals, so compareTo ranks DANGER above WARNING above NORMAL.
 */
enum class MetricsStatus { NORMAL, WARNING, DANGER }
