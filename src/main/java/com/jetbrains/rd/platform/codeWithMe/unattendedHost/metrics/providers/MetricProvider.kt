/*
 * Declares the extension point for providers that supply named metrics, plus a shared helper that
 * turns a reading into a three-level status; initialize can tie setup to a lifetime before
 * getMetrics is read.
 */
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.util.lifetime.Lifetime

interface MetricProvider {
    companion object {
        @JvmStatic
        val EP_NAME: ExtensionPointName<MetricProvider> = ExtensionPointName.create<MetricProvider>("com.intellij.gateway.customization.metrics")

        /**
         * Thresholds are exclusive upper bounds: with warningLevel 70 and dangerLevel 90, value 69
         * is NORMAL, 70 through 89 is WARNING, and 90 or more is DANGER.
         */
        fun <T : Comparable<T>> calculateMetricStatus(
            value: T,
            warningLevel: T,
            dangerLevel: T,
        ): MetricsStatus {
            return when {
                value < warningLevel -> MetricsStatus.NORMAL
                value < dangerLevel -> MetricsStatus.WARNING
                else -> MetricsStatus.DANGER
            }
        }
    }

    fun initialize(lifetime: Lifetime) {}

    fun getMetrics(): Map<String, Metric>

    /**
     * Metric provider id.
     */
    val id: String
}
