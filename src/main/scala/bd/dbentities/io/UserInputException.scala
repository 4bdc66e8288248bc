/*
 * Signals wrong user input, such as an unknown organism or build.
 */
package bd.dbentities.io

class UserInputException(message: String) extends RuntimeException(message)
