// Stand-in for Firebase Realtime Database (see FirebaseDatabase.kt): the in-memory tree never cancels a
// listener, so no error is ever made.
package com.google.firebase.database

class DatabaseError private constructor()
