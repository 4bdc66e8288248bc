/*
 * Signals that data read from a file failed a check.
 */
package legacy.bd.util

class DataCheckException(message: String) extends RuntimeException(message)
