// Stand-in for Firebase Realtime Database (see FirebaseDatabase.kt): what hears a path's value.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)

    fun onCancelled(databaseError: DatabaseError)
}
