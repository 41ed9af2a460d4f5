package com.reactnativecommunity.asyncstorage.next

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * The app's one key-value database: a table of text keys and text values.
 */
class StorageDb private constructor(context: Context) :
  SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

  companion object {
    private const val DATABASE_NAME = "AsyncStorage"

    @Volatile
    private var instance: StorageDb? = null

    /** The same database for every call, made on the first. */
    fun getDatabase(context: Context): StorageDb =
      instance ?: synchronized(this) {
        instance ?: StorageDb(context.applicationContext).also { instance = it }
      }
  }

  private val dao = StorageDao(this)

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS Storage (key TEXT PRIMARY KEY NOT NULL, value TEXT)")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

  fun storageDao(): StorageDao = dao
}

/**
 * The store's calls; each runs in one transaction.
 */
class StorageDao internal constructor(private val helper: SQLiteOpenHelper) {

  /** [key, value] for each key, in the keys' order; a missing key has a null value. */
  fun multiGet(keys: List<Any?>): List<List<String?>> {
    val db = helper.readableDatabase
    return keys.map { key ->
      listOf(key as String, read(db, key))
    }
  }

  fun getAllKeys(): List<String> =
    helper.readableDatabase.rawQuery("SELECT key FROM Storage", null).use { cursor ->
      val keys = ArrayList<String>(cursor.count)
      while (cursor.moveToNext()) keys.add(cursor.getString(0))
      keys
    }

  fun multiSet(keyValuePairs: List<Any?>) = transaction { db ->
    for (pair in keyValuePairs) {
      val (key, value) = pair as List<*>
      write(db, key as String, value as String?)
    }
  }

  fun multiRemove(keys: List<Any?>) = transaction { db ->
    for (key in keys) db.delete("Storage", "key = ?", arrayOf(key as String))
  }

  fun clear() = transaction { db -> db.delete("Storage", null, null) }

  /**
   * Merges each JSON object value into the stored JSON object: nested objects are merged, other
   * values replaced. A key not stored yet, or a value that is not a JSON object, is set as it is.
   */
  fun multiMerge(keyValuePairs: List<Any?>) = transaction { db ->
    for (pair in keyValuePairs) {
      val (key, value) = pair as List<*>
      val stored = read(db, key as String)
      val merged = try {
        if (stored == null) value as String? else merge(JSONObject(stored), JSONObject(value as String)).toString()
      } catch (e: org.json.JSONException) {
        value as String?
      }
      write(db, key, merged)
    }
  }

  private fun merge(target: JSONObject, source: JSONObject): JSONObject {
    for (name in source.keys()) {
      val incoming = source.get(name)
      val existing = target.opt(name)
      target.put(name, if (existing is JSONObject && incoming is JSONObject) merge(existing, incoming) else incoming)
    }
    return target
  }

  private fun read(db: SQLiteDatabase, key: String): String? =
    db.rawQuery("SELECT value FROM Storage WHERE key = ?", arrayOf(key)).use { cursor ->
      if (cursor.moveToFirst()) cursor.getString(0) else null
    }

  private fun write(db: SQLiteDatabase, key: String, value: String?) {
    val values = ContentValues()
    values.put("key", key)
    values.put("value", value)
    db.insertWithOnConflict("Storage", null, values, SQLiteDatabase.CONFLICT_REPLACE)
  }

  private fun transaction(block: (SQLiteDatabase) -> Unit) {
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
      block(db)
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }
}
