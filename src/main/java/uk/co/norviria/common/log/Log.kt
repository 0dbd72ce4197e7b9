/*
 * Forwards to one java.util.logging logger named uk.co.norviria: i, w and e log at INFO, WARNING
 * and SEVERE.
 */
package uk.co.norviria.common.log

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Application log, written through java.util.logging.
 */
object Log {
    private val logger: Logger = Logger.getLogger("uk.co.norviria")

    fun i(message: String) = logger.info(message)

    /**
     * The lambda overloads build the message only when the logger's level lets it through.
     */
    fun i(message: () -> String) = logger.info(message)

    fun w(message: String) = logger.warning(message)

    fun e(message: String) = logger.severe(message)

    fun e(message: () -> String) = logger.severe(message)

    /**
     * Passes the throwable so handlers can record its stack trace.
     */
    fun e(message: String, throwable: Throwable) = logger.log(Level.SEVERE, message, throwable)
}
