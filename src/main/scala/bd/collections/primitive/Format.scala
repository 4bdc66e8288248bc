package bd.collections.primitive

/**
 * The type of a table column's values.
 */
sealed trait Format

class StringFormat extends Format

class IntFormat extends Format
