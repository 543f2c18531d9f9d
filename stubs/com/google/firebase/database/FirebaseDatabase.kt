// Stand-in for Firebase Realtime Database, a server that can't be had here: a small working replacement
// that keeps the data tree in memory for this process. Listeners are called at once with the current
// value, then on every change at, above or below their path.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    private var data: Any? = null
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners.add(Pair(path, listener))
        // Called before addValueEventListener returns, where the real database calls it later, on
        // the main thread.
        listener.onDataChange(DataSnapshot(read(path)))
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) {
        listeners.remove(Pair(path, listener))
    }

    internal fun write(path: List<String>, value: Any?) {
        data = put(data, path, value)
        for ((listenPath, listener) in ArrayList(listeners)) {
            val size = minOf(path.size, listenPath.size)
            if (path.subList(0, size) == listenPath.subList(0, size))
                // Fires even when the value at listenPath is unchanged, while the real database
                // raises events only on a change.
                listener.onDataChange(DataSnapshot(read(listenPath)))
        }
    }

    private fun read(path: List<String>): Any? {
        var node = data
        for (key in path) node = (node as? Map<*, *>)?.get(key)
        return copy(node)
    }

    /** Returns node with value at path; a null value removes it, and emptied maps go too. */
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return copy(value)
        val map = HashMap<Any?, Any?>(node as? Map<*, *> ?: emptyMap<Any?, Any?>())
        val child = put(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return if (map.isEmpty()) null else map
    }

    /** Deep copy in the database's types: maps become HashMaps and whole numbers Longs. */
    private fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> HashMap<String, Any>().also { map ->
            for ((key, child) in value) copy(child)?.let { map[key.toString()] = it }
        }.takeIf { it.isNotEmpty() }
        is Int -> value.toLong()
        else -> value
    }

    companion object {
        private val instance = FirebaseDatabase()

        fun getInstance() = instance
    }
}
