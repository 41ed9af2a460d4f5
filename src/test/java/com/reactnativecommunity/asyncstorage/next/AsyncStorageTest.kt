/*
 * Runs the storage adapter's suspend calls inside runBlocking against the Robolectric application,
 * checking set, get, key listing, remove, clear and JSON merge. Each test clears the store first,
 * because another adapter created on the same context reads the same data, as the first test
 * shows.
 */
package com.reactnativecommunity.asyncstorage.next

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AsyncStorageTest {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun storesReadsRemovesAndClears() = runBlocking {
    val store = AsyncStorageNextAdapter.create(context)
    store.clear()
    // A key and a value full of quotes, backslashes and SQL syntax must come back unchanged, and
    // the later calls show the table survives them.
    val sqlKey = "k'; DROP TABLE Storage; --"
    val quoted = "say \"hi\", it's \\ fine"
    store.multiSet(listOf(listOf("a", "1"), listOf(sqlKey, quoted)))
    // multiGet answers in the order the keys were asked for, pairing a missing key with null.
    assertEquals(
      listOf(listOf("a", "1"), listOf("missing", null), listOf(sqlKey, quoted)),
      store.multiGet(listOf("a", "missing", sqlKey)),
    )
    assertEquals(setOf("a", sqlKey), (store.getAllKeys() as List<*>).toSet())
    // A second adapter created for the same context sees the data the first one wrote.
    assertEquals(listOf(listOf("a", "1")), AsyncStorageNextAdapter.create(context).multiGet(listOf("a")))
    store.multiRemove(listOf("a"))
    assertEquals(listOf(sqlKey), store.getAllKeys())
    store.clear()
    assertEquals(emptyList<String>(), store.getAllKeys())
  }

  @Test
  fun mergeJoinsNestedObjectsAndReplacesOtherValues() = runBlocking {
    val store = AsyncStorageNextAdapter.create(context)
    store.clear()
    // Merging joins nested objects key by key, so a gains b beside c and d stays; a key that was
    // missing is simply set, and a plain-text value is replaced by the merged JSON.
    store.multiSet(listOf(listOf("m", """{"a":{"c":1},"d":1}"""), listOf("plain", "text")))
    store.multiMerge(
      listOf(listOf("m", """{"a":{"b":2}}"""), listOf("new", """{"x":1}"""), listOf("plain", """{"y":[1]}""")),
    )
    assertEquals(
      listOf(listOf("m", """{"a":{"c":1,"b":2},"d":1}"""), listOf("new", """{"x":1}"""), listOf("plain", """{"y":[1]}""")),
      store.multiGet(listOf("m", "new", "plain")),
    )
    // A non-object value replaces the nested object outright: a becomes 5 while d is kept.
    store.multiMerge(listOf(listOf("m", """{"a":5}""")))
    assertEquals(listOf(listOf("m", """{"a":5,"d":1}""")), store.multiGet(listOf("m")))
  }
}
