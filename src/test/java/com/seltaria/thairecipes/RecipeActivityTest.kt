/*
 * Robolectric tests of RecipeActivity, and of FeedbacksActivity as opened from it. Each test opens
 * a recipe the way HomeActivity does, then checks one feature through views, shared preferences,
 * database paths and started intents. The features are tabs, local and remote favorites and made
 * marks, listener lifetimes, the rating summary, sharing, rating, ads and the add-all button.
 * setUp signs out and clears feedbacks first, because several tests sign in or write ratings and
 * later ones expect none.
 */
package com.seltaria.thairecipes

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import dil.thai_recipe.R
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecipeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Loaded from the same asset the app ships, so an index here matches the app's index, and
     * recipes[0] has number 1.
     */
    private val recipes = RecipeListLoader(app).loadRecipes()

    @Before
    fun setUp() {
        FirebaseAuth.getInstance().signOut()
        // Clears the posts/ node; that must be the name R.string.name_database_posts gives
        // FeedbacksActivity, since tests below write there and expect it back.
        database("posts/user-posts").setValue(null)
    }

    private fun open(index: Int = 0): RecipeActivity {
        // The same extra HomeActivity sends: a one-element list under numRecipe.
        val intent = Intent(app, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(recipes[index]))
        // setup runs create, start and resume before any view is checked.
        val activity = Robolectric.buildActivity(RecipeActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun RecipeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun RecipeActivity.tabRows(position: Int): List<Any> {
        // instantiateItem returns the page's fragment, 0 for ingredients and 1 for directions, and
        // its view is the ListView that fragment built.
        val list = findViewById<ViewPager>(R.id.viewpager).adapter!!.instantiateItem(findViewById(R.id.viewpager), position)
        val adapter = ((list as androidx.fragment.app.Fragment).view as ListView).adapter
        return (0 until adapter.count).map { adapter.getItem(it) }
    }

    private fun color(id: Int) = ContextCompat.getColor(app, id)

    @Test
    fun opensRecipeWithItsAuthorAndTabs() {
        val activity = open(0)
        assertEquals("Pad Thai", activity.text(R.id.recipeTitle))
        assertEquals("Somchai", activity.text(R.id.textName))
        // The rows are the recipe text trimmed and split on newlines, so blank lines at either end
        // are not rows.
        assertEquals(recipes[0].ingredients.trim().split("\n"), activity.tabRows(0))
        assertEquals(recipes[0].directions.trim().split("\n"), activity.tabRows(1))

        // The recipe at index 1 has no author, so the name and its label are both GONE.
        val noAuthor = open(1)
        assertEquals(View.GONE, noAuthor.findViewById<View>(R.id.textName).visibility)
        assertEquals(View.GONE, noAuthor.findViewById<View>(R.id.textAuthor).visibility)
    }

    @Test
    fun favoriteIsStoredTogglesAndIsRestored() {
        val activity = open(0)
        // Recipe number 1 is stored padded, as "000001", under numbers in myfavoritesnew, and the
        // button turns activeFavor.
        activity.favorButton.performClick()
        assertEquals(color(R.color.activeFavor), activity.favorButton.currentTextColor)
        assertEquals("000001", app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).getString("numbers", null))
        assertEquals(app.getString(R.string.addedToFavorites), toastText())
        // A second screen for the same recipe must read the stored number back and start active.
        assertEquals(color(R.color.activeFavor), open(0).favorButton.currentTextColor)

        activity.favorButton.performClick()
        assertEquals(color(R.color.textBlue), activity.favorButton.currentTextColor)
        // Toggling off removes the six digits, leaving an empty string rather than no key.
        assertEquals("", app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).getString("numbers", null))
        assertEquals(app.getString(R.string.dellFromFavorites), toastText())
    }

    @Test
    fun favoritesFollowTheSignedInUsersRemoteList() {
        val user = signInNewUser()
        // The remote value is six-digit numbers run together: "000002000001" holds recipes 2 and
        // 1. A signed-in screen follows it, so recipe 1 starts active and a click leaves "000002".
        database("Favorites/" + user.uid).setValue("000002000001")
        val activity = open(0)
        assertEquals(color(R.color.activeFavor), activity.favorButton.currentTextColor)

        activity.favorButton.performClick()
        assertEquals("000002", valueAt("Favorites/" + user.uid))
        assertEquals(color(R.color.textBlue), activity.favorButton.currentTextColor)
    }

    @Test
    fun aStoppedOrDestroyedScreenLetsGoOfTheDatabase() {
        val user = signInNewUser()
        val intent = Intent(app, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(recipes[0]))
        // The remote change arrives while the screen is stopped, so favorState stays 0; after
        // restart the screen reads "000001" and favorState becomes 1.
        val screen = Robolectric.buildActivity(RecipeActivity::class.java, intent).setup().pause().stop()
        database("Favorites/" + user.uid).setValue("000001")
        assertEquals(0, screen.get().favorState)
        screen.restart().resume()
        assertEquals(1, screen.get().favorState)

        screen.pause().stop().destroy()
        // After destroy, neither favorites nor feedbacks reach the screen: favorState stays 1 and
        // the count stays (0).
        database("Favorites/" + user.uid).setValue("")
        database("posts/user-posts/000001").setValue(mapOf("a" to mapOf("starCount" to 5)))
        assertEquals(1, screen.get().favorState)
        assertEquals("(0)", screen.get().text(R.id.textKol))
    }

    @Test
    fun madeIsStoredAndToggled() {
        // The made mark works like favorites but uses the mymade preferences; index 2 is recipe
        // number 3, stored as "000003".
        val activity = open(2)
        val made = activity.findViewById<TextView>(R.id.buttonMade)
        made.performClick()
        assertEquals(color(R.color.activeFavor), made.currentTextColor)
        assertEquals("000003", app.getSharedPreferences("mymade", Context.MODE_PRIVATE).getString("numbers", null))
        assertEquals(app.getString(R.string.addedToMade), toastText())
        assertEquals(color(R.color.activeFavor), open(2).findViewById<TextView>(R.id.buttonMade).currentTextColor)

        made.performClick()
        assertEquals(color(R.color.textBlue), made.currentTextColor)
        assertEquals("", app.getSharedPreferences("mymade", Context.MODE_PRIVATE).getString("numbers", null))
    }

    @Test
    fun ratingSummaryAveragesTheFeedbacks() {
        val empty = open(0)
        assertEquals("(0)", empty.text(R.id.textKol))
        assertEquals("0", empty.text(R.id.textMark))

        // Two feedbacks of 5 and 4 stars give a count of (2) and a mean of (5 + 4) / 2 = 4.5,
        // shown as text and as four full stars and a half.
        database("posts/user-posts/000001").setValue(mapOf(
            "a" to mapOf("starCount" to 5, "body" to "Great", "author" to "A"),
            "b" to mapOf("starCount" to 4, "body" to "Good", "author" to "B")))
        val rated = open(0)
        assertEquals("(2)", rated.text(R.id.textKol))
        assertEquals("★★★★½", rated.text(R.id.ratingBar))
        assertEquals("4.5", rated.text(R.id.textMark))
    }

    @Test
    fun shareSendsTheWholeRecipeThroughAChooser() {
        val activity = open(0)
        // Firing the item through the toolbar's menu sends it through the activity's own item
        // handling.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.itemShare, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a text intent whose text must hold the title, an ingredient line, a
        // direction line and the store page for the app's package.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        for (part in listOf("Pad Thai", "2 eggs", "Soak the noodles", "details?id=dil.thai_recipe"))
            assertTrue(part, text.contains(part))
    }

    @Test
    fun kcalItemOpensKcalActivity() {
        val activity = open(0)
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.itemKcal, 0)
        assertEquals(KcalActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun rateNeedsANetworkThenSavesASignedInUsersFeedback() {
        val activity = open(0)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network, tapping rate only shows noInternetConnection and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.buttonRate).performClick()
        assertEquals(app.getString(R.string.noInternetConnection), toastText())
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        activity.findViewById<View>(R.id.rateView).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // Here numRecipe is the padded string that FeedbacksActivity uses as the node key.
        assertEquals("000001", intent.getStringExtra("numRecipe"))
        assertEquals("Pad Thai", intent.getStringExtra("titleRecipe"))

        val feedbackScreen = Robolectric.buildActivity(FeedbacksActivity::class.java, intent).setup()
        val feedbacks = feedbackScreen.get()
        feedbacks.findViewById<Button>(R.id.buttonSend).performClick()
        // When signed out, sending only shows signInToRate.
        assertEquals(app.getString(R.string.signInToRate), toastText())

        val user = signInNewUser()
        feedbacks.findViewById<RatingBar>(R.id.ratingInput).rating = 4f
        feedbacks.findViewById<EditText>(R.id.textFeedback).setText("Tasty")
        feedbacks.findViewById<Button>(R.id.buttonSend).performClick()
        // The stored starCount is a Long: 4f from the bar becomes 4L.
        assertEquals(4L, (valueAt("posts/user-posts/000001/" + user.uid) as Map<*, *>)["starCount"])
        assertTrue(feedbacks.findViewById<ListView>(R.id.feedbackList).adapter.getItem(0).toString().contains("Tasty"))
        // The recipe screen, still open beneath, counts the new feedback live.
        assertEquals("(1)", activity.text(R.id.textKol))

        feedbackScreen.pause().stop().destroy()
        database("posts/user-posts/000001").setValue(null)
        // After destroy, clearing the node must leave the old row, which shows the listener was
        // removed.
        assertEquals(1, feedbacks.findViewById<ListView>(R.id.feedbackList).adapter.count)
    }

    @Test
    fun adsLoadForFreeUsersAndHideForPremium() {
        val activity = open(0)
        val adHeight = activity.findViewById<com.google.android.gms.ads.AdView>(R.id.adView).adSize.getHeightInPixels(activity)
        val pagerParams = activity.findViewById<View>(R.id.viewpager).layoutParams as CoordinatorLayout.LayoutParams
        // The pager's bottom margin leaves room for the banner: its height in pixels plus 8.
        assertEquals(adHeight + 8, pagerParams.bottomMargin)
        val interstitial = RecipeActivity::class.java.getDeclaredField("interstitialAd")
            .apply { isAccessible = true }.get(activity) as InterstitialAd
        assertTrue(interstitial.isLoaded)
        activity.onBackPressed()
        // After a back press, the preloaded interstitial is no longer loaded.
        assertFalse(interstitial.isLoaded)

        // commit writes at once, so the next screen already sees the premium flag and makes the
        // banner INVISIBLE.
        app.getSharedPreferences("premium", Context.MODE_PRIVATE).edit().putString("numbers", "1").commit()
        assertEquals(View.INVISIBLE, open(0).findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun directionsTabHidesAddAllUntilIngredientsReturn() {
        val activity = open(0)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        tabs.getTabAt(1)!!.select()
        // On the directions tab, the add-all button and its shadow are INVISIBLE; back on the
        // ingredients tab, both show again.
        assertEquals(View.INVISIBLE, activity.addAllButton.visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.viewAddShadow).visibility)
        tabs.getTabAt(0)!!.select()
        assertEquals(View.VISIBLE, activity.addAllButton.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewAddShadow).visibility)
    }

    @Test
    fun addAllPutsTheIngredientsOnTheShoppingList() {
        val file = File("data/data/" + app.packageName + "/shoplist.json")
        // The file sits at the same relative path the app writes; deleting it first makes the
        // reader start from an empty object.
        file.parentFile!!.mkdirs()
        file.delete()
        val user = signInNewUser()
        open(1).addAllButton.performClick()
        // Recipe index 1 gives one group keyed by its title with 6 lines, and its second
        // ingredient is under key "1".
        val group = JSONObject(file.readText()).getJSONArray("Ingredients").getJSONObject(0).getJSONArray("Tom Yum Goong")
        assertEquals(6, group.length())
        assertEquals("300 g shrimp", group.getJSONObject(1).getString("1"))
        // When signed in, the remote copy under Ingredients/<uid> is the exact file text.
        assertEquals(file.readText(), valueAt("Ingredients/" + user.uid))
    }
}
