/*
 * Shows a recipe's ingredient lines and wires the hosting activity's add-all button to copy them
 * into the shopping list. The button's listener is set again each time the view is created and
 * captures that view's list, so the fragment needs an activity that has buttonAddAll.
 * addToShoppingList reads the stored list through ShoppingListReader, appends to it, writes the
 * file back and mirrors the file to the database.
 */
package com.seltaria.thairecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import dil.thai_recipe.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The recipe screen's ingredients tab: the "inglist" argument, one row a line. It owns the activity's
 * add-all button, which adds them to the shopping list under the "title" argument.
 */
class IngredientsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ingredients = arguments!!.getStringArrayList("inglist")!!
        activity!!.findViewById<View>(R.id.buttonAddAll).setOnClickListener { addToShoppingList(ingredients) }
        val listView = ListView(context)
        listView.isNestedScrollingEnabled = true
        listView.adapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_1, ingredients)
        return listView
    }

    /** Appends a group in the shape ShoppingListFragment reads: {"<title>":[{"0":"first"},{"1":"second"}]}. */
    private fun addToShoppingList(ingredients: ArrayList<String>) {
        val shopJson = ShoppingListReader(context!!).readShoppingList()
        val children = JSONArray()
        // Keys are the line positions as strings, so the second ingredient is under "1".
        for (i in 0 until ingredients.size) children.put(JSONObject().put(i.toString(), ingredients[i]))
        val groups = shopJson.optJSONArray("Ingredients") ?: JSONArray()
        // Groups are appended, never merged: adding the same recipe twice leaves two groups with
        // the same title.
        groups.put(JSONObject().put(arguments!!.getString("title")!!, children))
        shopJson.put("Ingredients", groups)

        File("data/data/" + context!!.packageName + "/shoplist.json").writeText(shopJson.toString())
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null)
            // The whole list is stored as one JSON string under the user's uid, replacing the old
            // value; when signed out, only the file changes.
            FirebaseDatabase.getInstance().reference.child("Ingredients").child(user.uid).setValue(shopJson.toString())
        Toast.makeText(context, R.string.ingredientsAdded, Toast.LENGTH_SHORT).show()
    }
}
