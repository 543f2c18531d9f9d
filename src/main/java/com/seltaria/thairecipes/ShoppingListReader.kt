/*
 * Loads the shopping list file into a JSONObject, falling back to an empty object so callers can
 * always append to the result.
 */
package com.seltaria.thairecipes

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** Reads the shopping list file that ShoppingListFragment and IngredientsFragment write. */
class ShoppingListReader(private val context: Context) {

    /** The file's JSON, or an empty object when it is missing or unreadable. */
    fun readShoppingList(): JSONObject {
        return try {
            JSONObject(File("data/data/" + context.packageName + "/shoplist.json").readText())
        } catch (e: IOException) {
            // A missing file ends here; text that is not a JSON object ends in the next branch.
            JSONObject()
        } catch (e: JSONException) {
            JSONObject()
        }
    }
}
