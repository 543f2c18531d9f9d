/*
 * Shows one recipe with its title, author, image and two tabs for ingredients and directions, plus
 * favorite and made toggles, an average user rating read from Firebase, sharing and ads. onCreate
 * takes the recipe from the intent or from a deep-link index and pads its number into the
 * six-character recipeId. It then runs initDatabase before the lifecycle reaches onStart, because
 * onStart needs the auth and databaseRoot that initDatabase assigns. Favorites and made lists are
 * SharedPreferences strings of concatenated six-character ids, and favorites are also mirrored
 * under the signed-in user in Firebase, whose listener replaces the local string. The rating
 * listener lives from initDatabase to onDestroy, and the favorites listener lives from onStart to
 * onStop.
 */
package com.seltaria.thairecipes

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import dil.thai_recipe.R
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class RecipeActivity : AppCompatActivity(){

    /**
     * Points at the feedback posts for this recipe and is kept so onDestroy can detach
     * postListener from the same reference.
     */
    private var postRef: DatabaseReference? = null
    private var postListener: ValueEventListener? = null
    /**
     * Set only in onStart when a user is signed in, so while it is null toggleFavor updates only
     * the local preferences.
     */
    private var favoritesRef: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    private lateinit var databaseRoot: DatabaseReference

    /**
     * Is 1 when recipeId occurs in favorites and 0 otherwise. toggleFavor uses it to choose
     * between adding and removing, and restoreState and the remote listener recompute it.
     */
    var favorState = 0
    /**
     * Same rule as favorState, applied to madeIds and used to choose the branch in toggleMade.
     */
    private var madeState = 0

    private var interstitialAd: InterstitialAd? = null
    private var bannerAd: AdView? = null
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Only element 0 is ever read; the list form matches the serialized extra.
     */
    private var recipeList   : ArrayList<Recipes>? = null
    lateinit var context: Context
    private lateinit var madeButton: TextView
    lateinit var favorButton: TextView
    /**
     * The favorites, made and premium preferences live in separate files but all use the key
     * "numbers".
     */
    private val favorPrefsName = "myfavoritesnew"
    private val favorKey = "numbers"
    private val madePrefsName = "mymade"
    private val madeKey = "numbers"
    private val premiumPrefsName = "premium"
    private val premiumKey = "numbers"
    /**
     * Concatenated six-character ids with no separator, for example "000012000345" holds recipes
     * 12 and 345.
     */
    var favorites: String? = ""
    private var madeIds: String? = ""
    private var title = ""
    private val ingredients = ArrayList<String>()
    private val directions = ArrayList<String>()
    var recipeId = ""
    private lateinit var auth        : FirebaseAuth
    private lateinit var favorPrefs: SharedPreferences
    private lateinit var madePrefs: SharedPreferences
    private lateinit var premiumPrefs: SharedPreferences
    /**
     * One map per feedback post, keyed by the five *Key fields and rebuilt on every rating update.
     */
    var feedbacks = ArrayList<HashMap<String, Any>>()
    var iconKey = "ICON"
    var textKey = "TEXT"
    var idKey = "ID"
    var nameKey = "NAME"
    var starsKey = "STARS"

    private lateinit var tabLayout: TabLayout
    var viewPager: ViewPager? = null
    lateinit var addAllButton: Button
    /**
     * Holds the visibility addAllButton had when the Directions tab was selected, so it can be
     * restored on return to tab 0.
     */
    var buttonVisibility = View.INVISIBLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_tabs)

        val data = intent.data

        // bannerAd must be assigned before setupAds, because the premium branch dereferences it.
        bannerAd = findViewById(R.id.adView)
        setupAds()
        context    = this
        // The list comes in the launching intent. When it is absent, the recipe is chosen by the
        // "num" query parameter of the intent's data URI, used as an index into the full loaded
        // list. A link without the index of a listed recipe has nothing to show, so the screen
        // closes.
        recipeList = intent.getSerializableExtra("numRecipe") as ArrayList<Recipes>?

        if (recipeList==null) {
            val recipeListLoader = RecipeListLoader(context)
            HomeActivity.recipeListForShare = recipeListLoader.getList()
            // For example, num=3 picks index 3, the fourth recipe; "abc" fails toIntOrNull and an
            // index past the end fails getOrNull, and both give null.
            val recipe = data?.getQueryParameter("num")?.toIntOrNull()?.let { HomeActivity.recipeListForShare.getOrNull(it) }
            if (recipe == null) { finish(); return }
            recipeList = ArrayList()
            recipeList!!.add(recipe)
        }

        addAllButton = findViewById(R.id.buttonAddAll)

        favorButton   = findViewById(R.id.buttonFavor)
        favorButton.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v : View) {
                toggleFavor()
            }
        })
        madeButton   = findViewById(R.id.buttonMade)
        madeButton.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v : View) {
                toggleMade()
            }
        })

        findViewById<View>(R.id.rateView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View) {
                openFeedback()
            }
        })


        // The padded number is both the Firebase key and the unit matched inside the stored id
        // strings, for example number 42 becomes "000042".
        recipeId = padRecipeId(recipeList!![0].number.toString())

        // Assigns analytics, auth and databaseRoot, which toggleMade, toggleFavor and onStart
        // dereference later.
        initDatabase()
        ingredients.clear()
        // Needs favorButton, madeButton and recipeId to be set first, because it recolors the
        // buttons by matching recipeId.
        restoreState()
        // Fills ingredients and directions, which setupViewPager passes to the fragments next.
        loadRecipeDetails()
        setupToolbar()

        viewPager = findViewById(R.id.viewpager)
        // The adapter must be set before setupWithViewPager so the two tabs exist when
        // setupTabIcons reads positions 0 and 1.
        setupViewPager(viewPager!!)

        tabLayout = findViewById(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)
        setupTabIcons()

        findViewById<View>(R.id.buttonRate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openFeedback()
            }
        })



    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recipe, menu)

        // The first item of menu_recipe is treated as share. Returning false leaves the click
        // unconsumed, so onOptionsItemSelected still receives it.
        val item = menu.getItem(0)
        item.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                shareRecipe()
                return false
            }
        })
        return true
    }

    override fun onDestroy() {
        // postListener is assigned together with postRef in initDatabase, so it is non-null
        // whenever postRef is.
        if (postRef != null) postRef!!.removeEventListener(postListener!!)
        postRef = null
        System.gc()
        if (bannerAd != null) bannerAd!!.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only itemKcal is handled here; every other item goes to the default handling.
        if (item.itemId == R.id.itemKcal)  openKcal()
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        if (bannerAd != null) bannerAd!!.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (bannerAd != null) bannerAd!!.resume()
    }

    /**
     * Runs on each start, so a new favorites listener is attached every time and onStop removes
     * it.
     */
    override fun onStart() {
        super.onStart()
        // Check auth on Activity start
        val currentUser = auth.currentUser
        if (currentUser != null) {
            favoritesRef = databaseRoot.child("Favorites")
                    .child(currentUser.uid)
            favoritesRef!!.keepSynced(true)
            favoritesListener = favoritesRef!!.addValueEventListener(object : ValueEventListener{
                override fun onDataChange(dataSnapshot : DataSnapshot) {
                    // A null snapshot leaves the local favorites and button state unchanged.
                    // Otherwise the remote string replaces the local one.
                    if (dataSnapshot.value != null) {
                        favorites = dataSnapshot.value.toString()

                        favorState = 0
                        favorButton.setTextColor(ContextCompat.getColor(context, R.color.textBlue))
                        if (favorites != null) {
                            var index = 0
                            // Integer division ignores a trailing partial chunk. For example,
                            // "000007000042" gives count 2, and chunk 1, "000042", matches
                            // recipeId "000042" and sets favorState to 1.
                            val count = favorites!!.length / 6
                            while (index < count) {
                                val item = favorites!!.substring(index * 6, index * 6 + 6)
                                if (item == recipeId) {
                                    favorButton.setTextColor(ContextCompat.getColor(context, R.color.activeFavor))
                                    favorState = 1
                                }
                                index += 1
                            }
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }
    }

    override fun onStop() {
        // onStart adds the listener again.
        if (favoritesRef != null) favoritesRef!!.removeEventListener(favoritesListener!!)
        super.onStop()
    }



    private fun loadRecipeDetails() {
        ingredients.clear()
        title = recipeList!![0].title
        // dropLastWhile removes only trailing empty entries, so "Boil\nServe\n" yields [Boil,
        // Serve] while blank lines in the middle are kept.
        directions.addAll(recipeList!![0].directions.split("\n".toRegex()).dropLastWhile({ it.isEmpty() }))
        ingredients.addAll(recipeList!![0].ingredients.split("\n".toRegex()).dropLastWhile({ it.isEmpty() }))

        val textAuthor = findViewById<TextView>(R.id.textAuthor)
        val textName = findViewById<TextView>(R.id.textName)
        // An empty author hides both the label and the name instead of showing a blank.
        if (recipeList!![0].author.isNotEmpty()) {
            textName.text = recipeList!![0].author
        } else {
            textName.visibility = View.GONE
            textAuthor.visibility = View.GONE
        }

        val recipeTitle = findViewById<TextView>(R.id.recipeTitle)
        val recipeImage = findViewById<ImageView>(R.id.recipeImage)
        recipeTitle.text = title
        loadRecipeImage(recipeId, recipeImage)

        val metrics = resources.displayMetrics
        val params = recipeImage.layoutParams
        // Height equals screen width minus both side margins, giving a square image. For example,
        // 1080 px width and 16 px margins give 1048 px.
        params.height = (metrics.widthPixels - 2 * resources.getDimension(R.dimen.marginImageRecipe)).toInt()
        recipeImage.layoutParams = params
    }

    /**
     * Adding appends recipeId to madeIds. Removing rebuilds the string chunk by chunk and drops
     * every chunk equal to recipeId, so duplicates go too. Made ids are stored only locally and
     * never sent to Firebase.
     */
    private fun toggleMade() {
        val editor = madePrefs.edit()
        if (madeState == 0) {
            madeButton.setTextColor(ContextCompat.getColor(context, R.color.activeFavor))
            madeState = 1
            // madeIds starts as "" and is never set to null here, because getString is called with
            // the default "" and the key was checked with contains.
            madeIds = madeIds!! + recipeId
            editor.putString(madeKey, madeIds)
            editor.apply()

            val bundle = Bundle()
            bundle.putString("item_id", "add_to_made")
            bundle.putString("content_type", "recipe")
            analytics.logEvent("add_to_made", bundle)

            showToast(getText(R.string.addedToMade).toString())
        } else {
            madeButton.setTextColor(ContextCompat.getColor(context, R.color.textBlue))
            madeState = 0
            var result = ""
            var index = 0
            val count = madeIds!!.length / 6
            while (index < count) {
                // For example, "000007000042000099" with recipeId "000042" leaves "000007000099".
                val item = madeIds!!.substring(index * 6, index * 6 + 6)
                if (item != recipeId) {
                    result += item
                }
                index += 1
            }
            // The preferences are written only when a chunk was actually removed.
            if (result != madeIds) {
                madeIds = result
                editor.putString(madeKey, madeIds)
                editor.apply()
            }
            showToast(getText(R.string.dellFromMade).toString())
            val bundle = Bundle()
            bundle.putString("item_id", "dell_from_made")
            bundle.putString("content_type", "recipe")
            analytics.logEvent("dell_from_made", bundle)
        }
    }

    /**
     * Works like toggleMade, but also writes the whole favorites string to Firebase when signed
     * in. That write fires the onStart listener, which parses the same string back and sets the
     * same state.
     */
    private fun toggleFavor() {
        val editor = favorPrefs.edit()
        val toastText: CharSequence
        if (favorState == 0) {
            favorButton.setTextColor(ContextCompat.getColor(context, R.color.activeFavor))
            favorState = 1

            favorites = favorites!! + recipeId
            editor.putString(favorKey, favorites)
            editor.apply()

            val bundle = Bundle()
            bundle.putString("item_id", "WISHLIST")
            bundle.putString("item_name", "WISHLIST")
            analytics.logEvent("add_to_wishlist", bundle)

            // Without a signed-in user the favorite is kept only in local preferences.
            if (favoritesRef != null)
                favoritesRef!!.setValue(favorites)

            toastText = getText(R.string.addedToFavorites)
        } else {
            favorButton.setTextColor(ContextCompat.getColor(context, R.color.textBlue))
            favorState = 0
            var result = ""
            var index = 0
            val count = favorites!!.length / 6
            while (index < count) {
                val item = favorites!!.substring(index * 6, index * 6 + 6)
                if (item != recipeId) {
                    result += item
                }
                index += 1
            }
            if (result != favorites) {
                favorites = result
                editor.putString(favorKey, favorites)
                editor.apply()
            }


            val bundle = Bundle()
            bundle.putString("item_id", "dell_from_wishlist")
            bundle.putString("content_type", "recipe")
            analytics.logEvent("dell_from_wishlist", bundle)

            if (favoritesRef != null)
                favoritesRef!!.setValue(favorites)

            toastText = getText(R.string.dellFromFavorites)
        }
        showToast(toastText.toString())
    }

    private fun openKcal() {
        val intent = Intent(this, KcalActivity::class.java)
        startActivity(intent)
    }

    /**
     * Feedback needs the network, so without an active connected network only a toast is shown.
     * The padded recipeId and title are passed on as extras.
     */
    private fun openFeedback() {
         val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            val intent = Intent(this, FeedbacksActivity::class.java)
            intent.putExtra("numRecipe", recipeId)
            intent.putExtra("titleRecipe", title)
            startActivity(intent)
        } else {
            showToast(getText(R.string.noInternetConnection).toString())
        }
    }

    /**
     * The shared text lists the title, the ingredients label and one ingredient per line, then the
     * directions label and one direction per line, and ends with a store link built from
     * packageName.
     */
    private fun shareRecipe() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        var text = title + "\n" + getText(R.string.textIngr) + "\n\n"
        for (ingr in ingredients) {
            text += ingr + "\n"
        }
        text += "\n" + getText(R.string.textDirect) + "\n\n"
        for (dir in directions) {
            text += dir + "\n"
        }
        text += "\n" + "http://play.google.com/store/apps/details?id=" + packageName + "\n"

        intent.putExtra(Intent.EXTRA_TEXT, text)

        // The share event is logged before the chooser starts, so it is recorded even when no
        // activity can handle the intent.
        try {
            val bundle = Bundle()
            bundle.putString("item_id", "share")
            bundle.putString("content_type", "Recipe")
            analytics.logEvent("share", bundle)

            startActivity(Intent.createChooser(intent, getText(R.string.textShare)))
        } catch (ex1: ActivityNotFoundException) {
            showToast(getText(R.string.textShareError).toString())
        }

    }

    /**
     * Must run after bannerAd is assigned. For premium users no interstitial is created, so
     * interstitialAd stays null and onBackPressed shows nothing.
     */
    private fun setupAds() {
        if (isPremium()) {
            bannerAd!!.visibility = View.INVISIBLE
        } else {
            val adView = findViewById<AdView>(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.setAdUnitId(
                    getText(R.string.interstitial).toString())
            loadInterstitial()
            adView.setAdListener(object: AdListener(){
                override fun onAdLoaded() {
                    // When the banner loads, the content is lifted by the ad's height. In portrait
                    // the pager gets that height plus 8 px and addAllButton gets the height alone;
                    // in landscape mainLayout gets the height plus 8 px.
                    val orientation = resources.configuration.orientation
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // setupAds runs before viewPager is assigned in onCreate, so a banner that
                        // loads first skips the portrait margin change.
                        if (viewPager != null) {
                            try {
                                val param1 = viewPager!!.layoutParams as CoordinatorLayout.LayoutParams
                                param1.setMargins(0, 0, 0, adView.adSize.getHeightInPixels(context)+8)
                                viewPager!!.layoutParams = param1
                                val param3 = addAllButton.layoutParams as RelativeLayout.LayoutParams
                                param3.setMargins(0, 0, 0, adView.adSize.getHeightInPixels(context))
                                addAllButton.layoutParams = param3
                            } catch (e: Exception) {

                            }
                        }

                    } else {
                        val margin = 8 + adView.adSize.getHeightInPixels(context)
                        val mainLayout = findViewById<LinearLayout>(R.id.mainLayout)
                        val param2 = mainLayout.layoutParams as RelativeLayout.LayoutParams
                        param2.setMargins(0, 0, 0, margin)
                        mainLayout.layoutParams = param2
                    }
                }
            })
        }
    }

    /**
     * Premium counts when the stored premium string is non-empty or a reward is active. It also
     * assigns premiumPrefs as a side effect.
     */
    private fun isPremium(): Boolean {
        premiumPrefs = getSharedPreferences(premiumPrefsName, Context.MODE_PRIVATE)
        var premiumString: String? = ""
        if (premiumPrefs.contains(premiumKey)) premiumString = premiumPrefs.getString(premiumKey , "")
        if ((premiumString!!.isEmpty()) && isRewardActive() ) premiumString = "1"
        return (premiumString.isNotEmpty())
    }

    // A reward stays active for one day after the stored time
    private fun isRewardActive(): Boolean {
        val timeNow = System.currentTimeMillis()
        val prefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
        var stringNum: String? = ""
        if (prefs.contains("numbers")) stringNum = prefs.getString("numbers","")
        // The stored value is a time in milliseconds. For example, a value stored one hour ago
        // gives 3,600,000, which is below 86,400,000, so the reward is active.
        return ( stringNum!!.length > 1 && ((timeNow-(stringNum.toLong())) < TimeUnit.DAYS.toMillis(1)))
    }

    // Stored lists are concatenated six-character recipe numbers
    private fun restoreState() {
        favorPrefs = getSharedPreferences(favorPrefsName, Context.MODE_PRIVATE)
        if (favorPrefs.contains(favorKey)) favorites = favorPrefs.getString(favorKey , "")
        madePrefs = getSharedPreferences(madePrefsName, Context.MODE_PRIVATE)
        if (madePrefs.contains(madeKey)) madeIds = madePrefs.getString(madeKey , "")
        favorState = 0
        // Both buttons start in the inactive color, and only a matching chunk switches one to
        // active.
        favorButton.setTextColor(ContextCompat.getColor(context, R.color.textBlue))
        if (favorites != null) {
            var index = 0
            val countFavor = favorites!!.length / 6
            while (index < countFavor) {
                val item = favorites!!.substring(index * 6, index * 6 + 6)
                if (item == recipeId) {
                    favorButton.setTextColor(ContextCompat.getColor(context, R.color.activeFavor))
                    favorState = 1
                }
                index += 1
            }
        }
        madeButton.setTextColor(ContextCompat.getColor(context, R.color.textBlue))
        madeState = 0
        if (madeIds != null) {
            var indexMade = 0
            val countMade = madeIds!!.length / 6
            while (indexMade < countMade) {
                val item = madeIds!!.substring(indexMade * 6, indexMade * 6 + 6)
                if (item == recipeId) {
                    madeButton.setTextColor(ContextCompat.getColor(context, R.color.activeFavor))
                    madeState = 1
                }
                indexMade += 1
            }
        }
    }

    /**
     * Called only from setupAds after interstitialAd has been created.
     */
    private fun loadInterstitial() {
        val adRequest = AdRequest.Builder().build()
        interstitialAd!!.loadAd(adRequest)
    }

    override fun onBackPressed() {
        // The ad shows only if it has finished loading. super.onBackPressed still runs right
        // after, so the activity finishes behind the ad.
        if (interstitialAd != null && interstitialAd!!.isLoaded) {
            interstitialAd!!.show()
        }
        super.onBackPressed()
    }

    private fun initDatabase() {
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("full_text", "recipe screen")
        analytics.logEvent("recipe_screen", bundle)

        val database = FirebaseDatabase.getInstance()
        databaseRoot = database.reference

        // The path is the configured posts node, then "user-posts", then the padded recipeId.
        postRef = databaseRoot
                .child(getText(R.string.name_database_posts).toString())
                .child("user-posts")
                .child(recipeId)

        // Keep copy of post data on disk
        postRef!!.keepSynced(true)

        auth = FirebaseAuth.getInstance()

        postListener = postRef!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Views are reset to zero first, so a recipe with no feedback shows "(0)", zero
                // stars and "0".
                feedbacks.clear()
                val ratingBar = findViewById<RatingBar>(R.id.ratingBar)
                val textKol = findViewById<TextView>(R.id.textKol)
                val textMark = findViewById<TextView>(R.id.textMark)
                var averageRating = 0.0f
                textKol.text = "(0)"
                ratingBar.setStar(0.0f)
                textMark.text = "0"
                val ratingCount = dataSnapshot.childrenCount.toInt()
                if (ratingCount > 0) {
                    val body = dataSnapshot.value as Map<*, *>
                    val ratings = body.values.toTypedArray()
                    for (z in 0 until ratingCount) {
                        // Each child is read as a map of fields. A missing field becomes the text
                        // "null", because toString is called on the null value.
                        val value = ratings[z] as HashMap<*, *>
                        if (value["starCount"] != null) {
                            // A child without starCount adds nothing to the sum but still counts
                            // in ratingCount, so it lowers the average.
                            averageRating = averageRating + (value["starCount"] as Long).toFloat()
                        }
                        val params = HashMap<String, Any>()
                        params[textKey] = value["body"].toString()
                        params[iconKey] = value["photoUser"].toString()
                        params[idKey] = value["uid"].toString()
                        params[nameKey] = value["author"].toString()
                        params[starsKey] = value["starCount"].toString()
                        // The list is rebuilt on each data change, keyed by the *Key fields so
                        // readers of feedbacks use the same names.
                        feedbacks.add(params)
                    }
                    textKol.text = "($ratingCount)"
                    // For example, star counts 5, 4 and 4 sum to 13, and 13 / 3 = 4.333 shows as
                    // "4.3" with "(3)".
                    averageRating /= ratingCount
                    ratingBar.setStar(averageRating)
                    textMark.text = roundRating(averageRating, 1).toString()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })


    }

    private fun setupTabIcons() {
        // Tab 0 starts in the selected color (text87) and tab 1 in the unselected color (text30),
        // matching the pager's first page.
        val view1 = LayoutInflater.from(this).inflate(R.layout.custom_tab_recipe, null) as TextView
        view1.text = getText(R.string.textIngred)
        view1.setTextColor(ContextCompat.getColor(context, R.color.text87))
        // The !! assumes the adapter created at least two tabs, which setupViewPager guarantees.
        tabLayout.getTabAt(0)!!.setCustomView(view1)

        val view2 = LayoutInflater.from(this).inflate(R.layout.custom_tab_recipe, null) as TextView
        view2.text = getText(R.string.textDirection)
        view2.setTextColor(ContextCompat.getColor(context, R.color.text30))
        tabLayout.getTabAt(1)!!.setCustomView(view2)

        val shadow = findViewById<View>(R.id.viewAddShadow)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val view1 = tab.customView!!.findViewById<TextView>(R.id.tab)
                view1.setTextColor(ContextCompat.getColor(context, R.color.text30))
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val view1 = tab.customView!!.findViewById<TextView>(R.id.tab)
                view1.setTextColor(ContextCompat.getColor(context, R.color.text87))
                // When tab.position is 1, the current button visibility is saved before hiding the
                // button and its shadow. When it is 0, both get the saved value back.
                if (tab.position == 1) {
                    buttonVisibility = addAllButton.visibility
                    addAllButton.visibility = View.INVISIBLE
                    shadow.visibility = View.INVISIBLE
                }
                if (tab.position == 0) {
                    shadow.visibility = buttonVisibility
                    addAllButton.visibility = buttonVisibility
                }
            }
        })
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar title is left empty, and the recipe title is shown in recipeTitle instead.
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Navigation goes through onBackPressed, so the interstitial logic also applies to
                // the toolbar arrow.
                onBackPressed()
            }
        })
    }

    /**
     * The order of addFragment calls fixes the positions: ingredients are page 0 and directions
     * page 1, which the tab listener relies on. The titles "ONE" and "TWO" are hidden by the
     * custom tab views.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = TabPagerAdapter(supportFragmentManager)

        val tab1 = IngredientsFragment()
        val args1 = Bundle()
        args1.putStringArrayList("inglist", ingredients)
        args1.putString("title", title)
        tab1.arguments = args1
        adapter.addFragment(tab1, "ONE")

        val tab2 = DirectionsFragment()
        val args2 = Bundle()
        args2.putStringArrayList("dirlist", directions)
        tab2.arguments = args2
        adapter.addFragment(tab2, "TWO")

        viewPager.setAdapter(adapter)
    }

    private fun loadRecipeImage(recipeId: String, recipeImage: ImageView) {
        // recipeId is already padded, so this padding leaves a six-character id as it is.
        val recipeNumber = padRecipeId(recipeId)
        // For example, id "000042" loads ".../images/img000042.jpg" after the two configured
        // prefixes.
        val recipeUrl = getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "images/img" + recipeNumber + ".jpg"
        // Glide shows empty_image while loading, caches both source and result on disk, and
        // decodes at 512 by 512 px before center-cropping into the view.
        Glide.with(this).load(recipeUrl)
                .apply(RequestOptions()
                        .placeholder(R.drawable.empty_image)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(512, 512))
                .into(recipeImage)
    }

    /**
     * Uses the custom toast_layout instead of the default toast look, with a short duration.
     */
    private fun showToast(text: String) {
        val toast = Toast(context)
        val view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null)
        val textToast = view.findViewById<TextView>(R.id.textToast)
        textToast.text = text
        toast.setView(view)
        toast.setDuration(Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Each of the five checks adds one leading zero while the length is under 6, for example "7"
     * becomes "000007" and "1234" becomes "001234". Input of six or more characters is returned
     * unchanged.
     */
    fun padRecipeId(value: String): String {
        var recipeId = value
        if (recipeId.length < 6) recipeId = "0" + recipeId
        if (recipeId.length < 6) recipeId = "0" + recipeId
        if (recipeId.length < 6) recipeId = "0" + recipeId
        if (recipeId.length < 6) recipeId = "0" + recipeId
        if (recipeId.length < 6) recipeId = "0" + recipeId
        return recipeId
    }

    /**
     * Keeps fragments and titles in parallel lists, so a page's position indexes both. All pages
     * must be added before the adapter is set on the pager.
     */
    inner class TabPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }

    /**
     * The BigDecimal is built from the float's decimal text, then rounded with ROUND_HALF_UP. With
     * places 1, 4.25 becomes 4.3 and 4.3333335 becomes 4.3.
     */
    fun roundRating(value: Float, places: Int): BigDecimal {
        var bd = BigDecimal("" + value)
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP)
        return bd
    }


}
