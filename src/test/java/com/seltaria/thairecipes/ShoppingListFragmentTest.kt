/*
 * Drives ShoppingListFragment inside a Robolectric HomeActivity, starting from a two-recipe list
 * written to shoplist.json before each test. Results are read from the expandable list's laid-out
 * rows, the activity's delete button and back toolbar, the file, the in-memory database and the
 * latest toast. Each test calls open(), which builds the activity, picks the shopping-list menu
 * item and idles the main looper before returning the fragment. A test that needs a user calls
 * signInNewUser() before open(), so the fragment starts signed in.
 */
package com.seltaria.thairecipes

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.firebase.auth.FirebaseAuth
import dil.thai_recipe.R
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShoppingListFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Relative to the working directory; the asserts expect the fragment to read its list from
     * here and save its changes back here.
     */
    private val file = File("data/data/" + app.packageName + "/shoplist.json")
    /**
     * Two groups: Pad Thai with items 0 and 1, and Street snack with item 0, each item a one-key
     * object from its index to its text.
     */
    private val twoRecipes = """{"Ingredients":[{"Pad Thai":[{"0":"2 eggs"},{"1":"bean sprouts"}]},""" +
        """{"Street snack":[{"0":"lime"}]}]}"""
    private lateinit var homeController: ActivityController<HomeActivity>
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        // The auth object is one per process and keeps its user between tests, so each test starts
        // signed out unless it signs in.
        FirebaseAuth.getInstance().signOut()
        file.parentFile!!.mkdirs()
        file.writeText(twoRecipes)
    }

    private fun open(): ShoppingListFragment {
        // The controller is kept so a test can drive the activity's lifecycle later.
        homeController = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = homeController.get()
        shadowOf(home).clickMenuItem(R.id.itemShoppingList)
        // Runs the menu's fragment transaction and any posted auth-state callbacks before the
        // fragment is looked up.
        idle()
        return home.supportFragmentManager.findFragmentById(R.id.content) as ShoppingListFragment
    }

    /** The list's rows as shown: headers' recipe names and items' ingredients. */
    private fun ShoppingListFragment.rows(): List<View> {
        val list = view!!.findViewById<NonScrollExpandableListView>(R.id.shoppingList)
        // Only the list's current children, in display order: each header followed by its items
        // while expanded.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Item rows are tried first through textIngredient, then headers through nameOfRecipe; a row
     * with neither throws.
     */
    private fun View.label() = (findViewById<TextView>(R.id.textIngredient) ?: findViewById(R.id.nameOfRecipe)).text.toString()

    /**
     * Takes the first row with that text and throws NoSuchElementException if there is none;
     * clicks go to its R.id.layout child.
     */
    private fun ShoppingListFragment.row(label: String) = rows().first { it.label() == label }.findViewById<View>(R.id.layout)

    private fun visible(id: Int) = home.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsEveryGroupExpandedWithItsRecipesImage() {
        val fragment = open()
        // Every group starts expanded, so each item follows its header.
        assertEquals(listOf("Pad Thai", "2 eggs", "bean sprouts", "Street snack", "lime"), fragment.rows().map { it.label() })
        assertNotNull(fragment.rows()[0].findViewById<ImageView>(R.id.imageRecipe).drawable)
        // Row 3 is the Street snack header; only Pad Thai's header must show an image.
        assertNull(fragment.rows()[3].findViewById<ImageView>(R.id.imageRecipe).drawable)
    }

    @Test
    fun longPressSelectsTapsToggleAndTheArrowClears() {
        val fragment = open()
        assertFalse(visible(R.id.buttonDel))
        // A long press starts selection mode with that item checked.
        fragment.row("2 eggs").performLongClick()
        idle()
        assertTrue(fragment.selectionMode)
        assertTrue(visible(R.id.buttonDel) && visible(R.id.toolbarBack))
        fragment.row("lime").performClick()
        // 2 eggs from the long press, plus lime.
        assertEquals(2, fragment.checkedCount)
        fragment.row("lime").performClick()
        fragment.row("2 eggs").performClick()
        // Unchecking the last checked item ends selection mode and hides both views.
        assertFalse(fragment.selectionMode)
        assertFalse(visible(R.id.buttonDel) || visible(R.id.toolbarBack))

        fragment.row("lime").performLongClick()
        idle()
        val toolbar = home.findViewById<Toolbar>(R.id.toolbarBack)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertFalse(fragment.selectionMode)
        // Group 1, item 0 is lime, checked by the long press and cleared by the arrow.
        assertFalse(fragment.checkStates[1][0]["check"]!!)
    }

    @Test
    fun deleteRemovesCheckedItemsAndEmptiedGroupsEverywhere() {
        // Signed in first, so the fragment also stores the list under Ingredients/<uid>.
        val user = signInNewUser()
        val fragment = open()
        fragment.row("2 eggs").performLongClick()
        fragment.row("lime").performClick()
        home.findViewById<View>(R.id.buttonDel).performClick()
        idle()
        // Street snack lost its only item, so its header is gone too.
        assertEquals(listOf("Pad Thai", "bean sprouts"), fragment.rows().map { it.label() })
        // Bean sprouts moves from key 1 to key 0.
        val saved = """{"Ingredients":[{"Pad Thai":[{"0":"bean sprouts"}]}]}"""
        assertEquals(JSONObject(saved).toString(), file.readText())
        assertEquals(file.readText(), valueAt("Ingredients/" + user.uid))
        assertEquals(app.getString(R.string.ingredientsWasDel), toastText())
        assertFalse(visible(R.id.buttonDel))
    }

    @Test
    fun signedInListTakesARemoteListAndSendsItsOwnWhenThereIsNone() {
        val user = signInNewUser()
        val fragment = open()
        // With no remote list, the file's list is uploaded in JSONObject's compact form.
        assertEquals(JSONObject(twoRecipes).toString(), valueAt("Ingredients/" + user.uid))
        assertFalse(fragment.syncing)

        val remote = """{"Ingredients":[{"Green Curry":[{"0":"basil"}]}]}"""
        // The in-memory database calls the fragment's listener during setValue; idle then runs
        // what that call posted.
        database("Ingredients/" + user.uid).setValue(remote)
        idle()
        assertEquals(listOf("Green Curry", "basil"), fragment.rows().map { it.label() })
        // The remote string is saved as it came, not reformatted.
        assertEquals(remote, file.readText())
    }

    @Test
    fun aLeftListNoLongerFollowsTheDatabase() {
        val user = signInNewUser()
        open()
        homeController.pause().stop().destroy()
        database("Ingredients/" + user.uid).setValue("""{"Ingredients":[{"Green Curry":[{"0":"basil"}]}]}""")
        // The file still holds setUp's exact text: neither the upload nor the later remote change
        // rewrote it.
        assertEquals(twoRecipes, file.readText())
    }

    @Test
    fun formatNumberPadsToSixAndTurnsZerosToFivesOutsideTheListedLocales() {
        assertEquals("555542", open().formatNumber("42"))
        // Both are padded to six characters; in the default locale 42 gets fives in place of its
        // leading zeros, while 45 keeps them.
        assertEquals("000045", open().formatNumber("45"))
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("ru"))
        try {
            assertEquals("000042", open().formatNumber("42"))
        } finally {
            // Restored even when the assert fails, so later tests keep the default locale.
            Locale.setDefault(locale)
        }
    }
}
