/*
 * Adapts the DAO from a StorageDb to StorageBackend, with each suspend method passing its argument
 * straight to the DAO method of the same name and returning that method's result unchanged.
 */
package com.reactnativecommunity.asyncstorage.next

import android.content.Context
import storage.StorageBackend

class AsyncStorageNextAdapter(database: StorageDb) : StorageBackend {

  companion object{
    /**
     * Builds the adapter from the database returned by StorageDb.getDatabase for the given
     * context.
     */
    fun create(ctx: Context): StorageBackend {
      return AsyncStorageNextAdapter(StorageDb.getDatabase(ctx))
    }
  }

  /**
   * Fetched once at construction and reused by every call.
   */
  private val dao = database.storageDao()

  override suspend fun multiGet(keys: List<Any?>, ): Any? {
    return dao.multiGet(keys)
  }

  override suspend fun getAllKeys(): Any? {
    return  dao.getAllKeys()
  }


  override suspend fun multiSet(keyValuePairs: List<Any?> ) {
    dao.multiSet(keyValuePairs)
  }


  override suspend fun multiRemove(keys: List<Any?>) {
   dao.multiRemove(keys)
  }


  override suspend fun clear() {
    dao.clear()
  }

  override suspend fun multiMerge(keyValuePairs: List<Any?>) {
   dao.multiMerge(keyValuePairs)
  }
}
