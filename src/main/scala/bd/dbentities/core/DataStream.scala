package bd.dbentities.core

/**
 * A stored entry as DataStoreCache streams it; DataStore.streamToIData reads it back.
 */
class DataStream(val idata: IData)
