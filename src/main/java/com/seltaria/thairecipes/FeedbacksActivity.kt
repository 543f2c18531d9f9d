/*
 * Lists one recipe's feedbacks live and lets a signed-in user add or replace their own. onCreate
 * points postRef at the recipe's node and subscribes postListener, which rebuilds the whole list
 * on every change. onDestroy removes that same listener, so both fields must be set in onCreate.
 * sendFeedback writes under the user's uid, so a second send from the same user overwrites the
 * first instead of adding a row.
 */
package com.seltaria.thairecipes

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import dil.thai_recipe.R

/**
 * A recipe's feedbacks, stored under <name_database_posts>/user-posts/<numRecipe>, one per user uid,
 * in the fields RecipeActivity reads. A signed-in user rates the recipe here.
 */
class FeedbacksActivity : AppCompatActivity() {
    private lateinit var postRef: DatabaseReference
    private lateinit var postListener: ValueEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedbacks)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.recipeTitle).text = intent.getStringExtra("titleRecipe")

        val feedbackList = findViewById<ListView>(R.id.feedbackList)
        // The numRecipe extra here must be the padded id string, such as "000001", not the recipe
        // list HomeActivity puts under the same key; a missing extra throws.
        postRef = FirebaseDatabase.getInstance().reference
            .child(getText(R.string.name_database_posts).toString())
            .child("user-posts")
            .child(intent.getStringExtra("numRecipe")!!)
        // addValueEventListener returns the listener it was given, which is kept so onDestroy can
        // remove exactly this one.
        postListener = postRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val rows = ArrayList<String>()
                // A node with no feedbacks has a null value, so the safe cast falls back to an
                // empty list and the adapter shows no rows.
                for (value in (dataSnapshot.value as? Map<*, *>)?.values ?: emptyList()) {
                    val feedback = value as Map<*, *>
                    // A feedback with author A, 5 stars and body Great becomes the row "A 5★" with
                    // "Great" on the next line.
                    rows.add("${feedback["author"]} ${feedback["starCount"]}★\n${feedback["body"]}")
                }
                feedbackList.adapter = ArrayAdapter(this@FeedbacksActivity, android.R.layout.simple_list_item_1, rows)
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })

        findViewById<Button>(R.id.buttonSend).setOnClickListener { sendFeedback() }
    }

    override fun onDestroy() {
        postRef.removeEventListener(postListener)
        super.onDestroy()
    }

    private fun sendFeedback() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            Toast.makeText(this, R.string.signInToRate, Toast.LENGTH_SHORT).show()
            return
        }
        val feedback = HashMap<String, Any>()
        feedback["uid"] = user.uid
        feedback["author"] = user.displayName.toString()
        feedback["photoUser"] = user.photoUrl.toString()
        feedback["body"] = findViewById<EditText>(R.id.textFeedback).text.toString()
        // The rating is truncated to whole stars, so 3.5 is stored as 3 and 4.0 as 4.
        feedback["starCount"] = findViewById<RatingBar>(R.id.ratingInput).rating.toLong()
        // Keying by uid keeps at most one feedback per user per recipe; the listener above then
        // refreshes the list.
        postRef.child(user.uid).setValue(feedback)
    }
}
