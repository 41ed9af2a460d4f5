package storage

/**
 * A key-value store of text keys and text values. Keys come as a list of strings; pairs as a list
 * of two-element lists [key, value].
 */
interface StorageBackend {
  suspend fun multiGet(keys: List<Any?>): Any?

  suspend fun getAllKeys(): Any?

  suspend fun multiSet(keyValuePairs: List<Any?>)

  suspend fun multiRemove(keys: List<Any?>)

  suspend fun clear()

  suspend fun multiMerge(keyValuePairs: List<Any?>)
}
