package bd.domainentities.core

import bd.dbentities.core.DataStore

/**
 * Stand-in for the program's signed-in user: signing in is not rebuilt here. The default user
 * keeps its system store in a new in-memory DataStore; a caller can replace the user.
 */
class NexusUser {
  object systemStore {
    val systemData = new DataStore()
  }
}

object NexusUser {
  var user = new NexusUser
}
