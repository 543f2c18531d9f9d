/*
 * Robolectric tests of the two ways into a recipe. The first sets up HomeActivity and checks that
 * its adapter lists the asset's titles in order. It then taps a row, builds RecipeActivity from
 * the intent that tap started, and fires the sign-in menu item. The second opens RecipeActivity
 * straight from view links, both good and bad.
 */
package com.seltaria.thairecipes

import android.content.Intent
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import dil.thai_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * The asset's titles in file order; both tests index into this list.
     */
    private val titles = listOf("Pad Thai", "Tom Yum Goong", "Green Curry", "Mango Sticky Rice")

    @Test
    fun launcherListsEveryRecipeAndOpensTheTappedOne() {
        val home = Robolectric.setupActivity(HomeActivity::class.java)
        val list = home.findViewById<ListView>(R.id.recipeList)
        assertEquals(titles, (0 until list.adapter.count).map { list.adapter.getItem(it) })

        shadowOf(list).performItemClick(1)
        // Feeding the started intent to a real RecipeActivity checks both ends: what HomeActivity
        // puts under numRecipe and the title RecipeActivity shows from it.
        val recipe = Robolectric.buildActivity(RecipeActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals(titles[1], recipe.findViewById<TextView>(R.id.recipeTitle).text.toString())

        shadowOf(home).clickMenuItem(R.id.itemSignIn)
        assertEquals(RegistrationActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun linkOpensTheRecipeAtItsIndexInTheFullList() {
        // num is a zero-based index into the full list, so num=2 opens the third title.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("thairecipes://recipe?num=2"))
        val recipe = Robolectric.buildActivity(RecipeActivity::class.java, link).setup().get()
        assertEquals(titles[2], recipe.findViewById<TextView>(R.id.recipeTitle).text.toString())

        // Three bad links: no num, a non-number, and 4, one past the last of four recipes. Each
        // screen must be finishing after create.
        for (query in listOf("", "?num=two", "?num=4")) {
            val bad = Intent(Intent.ACTION_VIEW, Uri.parse("thairecipes://recipe$query"))
            assertTrue(query, Robolectric.buildActivity(RecipeActivity::class.java, bad).create().get().isFinishing)
        }
    }
}
