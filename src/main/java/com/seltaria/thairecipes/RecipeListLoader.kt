/*
 * Parses the bundled recipes.json array into Recipes objects, reading the asset afresh on every
 * call.
 */
package com.seltaria.thairecipes

import android.content.Context
import org.json.JSONArray

/** Reads the recipes that ship in assets/recipes.json. */
class RecipeListLoader(private val context: Context) {

    /** Every recipe, in file order. */
    fun loadRecipes(): ArrayList<Recipes> {
        val array = JSONArray(context.assets.open("recipes.json").bufferedReader().use { it.readText() })
        val recipes = ArrayList<Recipes>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // Each entry needs all six keys with the right types; one missing key throws
            // JSONException, and no list is returned.
            recipes.add(Recipes(item.getInt("number"), item.getString("name"), item.getString("title"),
                item.getString("author"), item.getString("ingredients"), item.getString("directions")))
        }
        return recipes
    }

    /**
     * Same as loadRecipes, and it re-reads the asset as well.
     */
    fun getList(): ArrayList<Recipes> = loadRecipes()
}
