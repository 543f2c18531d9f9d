/*
 * Shows the user's shopping list as an expandable list, with one group per recipe and its
 * ingredients as children, and lets a long press start a selection mode for deleting checked
 * ingredients. loadShoppingList reads a local JSON file into three parallel lists (groupList,
 * ingredientsList, checkStates), which the inner adapter reads by group and child position.
 * deleteSelected removes checked rows from those lists, rebuilds the JSON and writes it to the
 * file and, for a signed-in user, to a per-user database node. setupFirebaseSync also copies
 * remote changes to that node back into the file, using the syncing flag to skip the event caused
 * by its own writes. onCreateView must run before onResume, because the toolbar and delete button
 * it looks up are later dereferenced without checks.
 */
package com.seltaria.thairecipes

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import de.hdodenhof.circleimageview.CircleImageView
import dil.thai_recipe.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ShoppingListFragment : Fragment() {
    /**
     * Cached root view: onCreateView inflates it only when it is null and returns the same
     * instance afterwards.
     */
    private var shoppingView: View? = null

    var shoppingListView: NonScrollExpandableListView? = null
    var listAdapter: ShoppingListAdapter? = null

    private var auth: FirebaseAuth? = null
    var userIngredientsRef: DatabaseReference? = null
    private var ingredientsListener: ValueEventListener? = null
    private var databaseRef: DatabaseReference? = null
    private var user: FirebaseUser? = null
    // set before this fragment writes the list to the database, so the change event that follows is skipped
    var syncing = false
    /**
     * Set by a long press, and cleared by resetSelection, by deleteSelected, or by a tap that
     * brings checkedCount back to zero. Row taps toggle checks only while it is true.
     */
    var selectionMode = false
    /**
     * Counts the rows checked in selection mode. A long press on a row that is already checked
     * does not increment it.
     */
    var checkedCount = 0

    private var deleteButton: Button? = null
    private var toolbar: Toolbar? = null

    /**
     * Holds the whole list as {"Ingredients": [{recipeName: [{"0": ingredient}, {"1": ingredient},
     * ...]}, ...]}, where each child object is keyed by its own index. Its string form is what
     * gets written to the file and to the database.
     */
    var shopJson = JSONObject()
    private var ingredientsArray = JSONArray()
    /**
     * groupList[j] holds the recipe name of group j under "recipeName".
     */
    var groupList = ArrayList<Map<String, String>>()
    /**
     * ingredientsList[j][i] holds the ingredient text under "ingredient". It must match groupList
     * and checkStates index for index, because the adapter and deleteSelected use the same
     * positions in all three lists.
     */
    var ingredientsList = ArrayList<ArrayList<Map<String, String>>>()
    /**
     * checkStates[j][i] holds the row's flag under "check". Entries are replaced with new maps
     * rather than edited in place.
     */
    var checkStates = ArrayList<ArrayList<Map<String, Boolean>>>()
    /**
     * Locale language code, captured in onCreateView and read by formatNumber.
     */
    private var language = ""

    /**
     * Clears every check, hides the delete button and toolbar, and leaves selection mode. It is
     * wired to the toolbar's back navigation. All cleared rows receive the same map instance,
     * which works because other code replaces entries instead of editing them.
     */
    private fun resetSelection() {
        val map = HashMap<String, Boolean>()
        map["check"] = false

        for (j in checkStates.size - 1 downTo 0) { // go through group list
            for (i in checkStates[j].size - 1 downTo 0) { // go through child list
                // A missing "check" key throws, but every entry created in this class has that
                // key.
                if (checkStates[j][i]["check"] ?: error("")) {
                    checkStates[j][i] = map
                }
            }
        }
        // Asks the adapter to redraw the rows with their cleared states.
        listAdapter?.notifyDataSetChanged()
        deleteButton!!.visibility = View.INVISIBLE
        toolbar!!.visibility = View.INVISIBLE
        checkedCount = 0
        selectionMode = false
    }

    private fun showToast(text: String) {
        val toast = Toast(this.context)
        val inflater = LayoutInflater.from(this.context)
        val toastLayout = inflater.inflate(R.layout.toast_layout, null)
        val textView = toastLayout.findViewById<TextView>(R.id.textToast)
        textView.text = text
        toast.view = toastLayout
        toast.duration = Toast.LENGTH_SHORT
        toast.show()
    }

    /**
     * Removes checked rows from the three parallel lists, rebuilds shopJson from what remains,
     * then writes it to the local file and, for a signed-in user, to the database. The loops run
     * backwards so that removing index i does not shift the rows still to be visited.
     */
    private fun deleteSelected () {
        var needUpdate = false
        if (checkStates.size > 0) {
            for (j in checkStates.size - 1 downTo 0) { // go through group list
                for (i in checkStates[j].size - 1 downTo 0) { // go through child list
                    if (checkStates[j][i]["check"] ?: error("")) {
                        checkStates[j].removeAt(i)
                        ingredientsList[j].removeAt(i)
                        // A group left with no children is removed from all three lists, so no
                        // empty recipe header remains.
                        if (checkStates[j].size==0) {
                            groupList.removeAt(j)
                            ingredientsList.removeAt(j)
                            checkStates.removeAt(j)
                        }
                        needUpdate = true
                    }
                }
            }
            // Rebuilds the JSON from scratch with child keys renumbered from 0. For example, after
            // "1" is deleted from "0","1","2", the survivors become "0" and "1", which matches
            // loadShoppingList's rule that each key equals its index.
            if (needUpdate) {
                lateinit var child: JSONObject
                var childrenAr = JSONArray()
                ingredientsArray = JSONArray()
                for (j in 0 until ingredientsList.size) { // go through group list
                    for (i in 0 until ingredientsList[j].size) { // go through child list
                        try {
                            child = JSONObject()
                            child.put(i.toString(), ingredientsList[j][i]["ingredient"])
                            childrenAr.put(child)
                        } catch (e: JSONException) {
                            e.printStackTrace() }
                    }
                    child = JSONObject()
                    try {
                        child.put(groupList[j]["recipeName"], childrenAr)
                        // Starts a fresh array for the next group once this one has been added.
                        childrenAr = JSONArray()
                        ingredientsArray.put(child)
                    } catch (e: JSONException) { e.printStackTrace() }
                }
                try {
                    shopJson = JSONObject()
                    shopJson.put("Ingredients", ingredientsArray)
                } catch (e: JSONException) { e.printStackTrace() }
            }
            listAdapter?.notifyDataSetChanged()

            // Runs whenever the list was non-empty, rewriting the file with the current shopJson
            // even when nothing was removed.
            try {
                val sFileName = "shoplist.json"
                val productFilePath = "data/data/" + context!!.packageName + "/" + sFileName
                val productFile = File(productFilePath)
                // Deletes the file first so it is recreated holding only the new content.
                productFile.delete()
                val fOut = FileOutputStream(productFile)
                val osw = OutputStreamWriter(fOut)
                osw.write(shopJson.toString())
                if (user != null && userIngredientsRef != null) {
                    // Marks the write as this fragment's own, so the listener's next onDataChange
                    // only resets the flag instead of reloading.
                    syncing = true
                    userIngredientsRef!!.setValue(shopJson.toString())
                }
                osw.close()
            } catch (t: Throwable) {
                // Any failure is shown as a toast with the exception text, and the deletion toast
                // below still follows.
                showToast("Exception: " + t.toString())
            }
            showToast(getString(R.string.ingredientsWasDel))
        }
        // Selection ends whether or not anything was deleted.
        selectionMode = false
        checkedCount = 0
        deleteButton!!.visibility = View.INVISIBLE
        toolbar!!.visibility = View.INVISIBLE
    }

    /**
     * Attaches a listener to Ingredients/<uid>. On each change not caused by this fragment, it
     * either adopts the remote list or pushes the local one.
     */
    private fun setupFirebaseSync() {
        // initialize Firebase database
        user = auth?.currentUser
        databaseRef = FirebaseDatabase.getInstance().reference

        if (user != null) {
            userIngredientsRef = databaseRef!!.child("Ingredients").child(user!!.uid)
            // keepSynced keeps this node's data cached and updated on the device even while no
            // listener is attached.
            userIngredientsRef!!.keepSynced(true)
            // The listener is stored so onPause can remove it; onResume calls this method again
            // and adds a new one.
            ingredientsListener = userIngredientsRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // When syncing is true, the event comes from this fragment's own setValue, so
                    // it is consumed by clearing the flag.
                    if (!syncing) {
                        // get info from shopping list from API
                        if (dataSnapshot.value != null) {
                            val response = dataSnapshot.value!!.toString()
                            // The node stores the JSON as a string. Only a value containing the
                            // Ingredients key is treated as a shopping list and written over the
                            // local file.
                            if (response.contains("{\"Ingredients\"")) {
                                try {
                                    val sFileName = "shoplist.json"
                                    val productFilePath =
                                        "data/data/" + context!!.packageName + "/" + sFileName
                                    val productFile = File(productFilePath)
                                    productFile.delete()
                                    val fOut = FileOutputStream(productFile)
                                    val osw = OutputStreamWriter(fOut)
                                    osw.write(response)
                                    osw.close()
                                } catch (t: Throwable) {}

                                // Reloads from the file just written and rebuilds the adapter, so
                                // the list shows the remote contents with every group expanded.
                                loadShoppingList()
                                listAdapter = ShoppingListAdapter(context!!, groupList)
                                shoppingListView?.setAdapter(listAdapter)
                                for (i in 0 until groupList.size)
                                    shoppingListView?.expandGroup(i)
                            } else if (userIngredientsRef != null) {
                                syncing = true
                                userIngredientsRef!!.setValue(shopJson.toString())
                            }
                        } else if (userIngredientsRef != null) {
                            syncing = true
                            userIngredientsRef!!.setValue(shopJson.toString())
                        }
                    }
                    else
                        syncing = false
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }
    }

    /**
     * Reloads the list from the file on every resume and rebuilds the adapter, so all check states
     * start false again.
     */
    override fun onResume() {
        super.onResume()
        loadShoppingList()
        listAdapter = ShoppingListAdapter(context!!, groupList)
        shoppingListView?.setAdapter(listAdapter)

        // Sync is set up only for a signed-in user; setupFirebaseSync repeats the same check.
        user = auth?.currentUser
        if (user != null)
            setupFirebaseSync()

        // Every recipe group starts expanded.
        for (i in 0 until groupList.size)
            shoppingListView?.expandGroup(i)

        // Sets the delete button and toolbar to match selectionMode. Both views belong to the
        // activity, not to this fragment's view.
        if (selectionMode) {
            deleteButton!!.visibility = View.VISIBLE
            toolbar!!.visibility = View.VISIBLE
        }
        else {
            deleteButton!!.visibility = View.INVISIBLE
            toolbar!!.visibility = View.INVISIBLE
        }

    }

    override fun onPause() {
        super.onPause()
        // onResume adds the listener again.
        if (userIngredientsRef != null) userIngredientsRef!!.removeEventListener(ingredientsListener!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the view only once; later calls to onCreateView reuse the cached view.
        if (shoppingView == null) {
            shoppingView = inflater.inflate(R.layout.fragment_shopping, null)
        }

        val currentLocale = Locale.getDefault()
        language = currentLocale.language
        // Each call starts outside selection mode with no checked rows.
        selectionMode = false
        checkedCount = 0
        auth = FirebaseAuth.getInstance()

        shoppingListView = shoppingView!!.findViewById(R.id.shoppingList)
        // The delete button and toolbar are looked up in the hosting activity's layout, so the
        // activity must contain both.
        deleteButton = activity!!.findViewById(R.id.buttonDel)
        toolbar = activity!!.findViewById(R.id.toolbarBack)

        toolbar!!.setTitleTextAppearance(context, R.style.OpenSansTextAppearance)
        toolbar!!.setTitle(R.string.shoppingList)
        toolbar!!.setTitleTextColor(Color.BLACK)
        toolbar!!.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        // The toolbar's back navigation leaves selection mode instead of navigating.
        toolbar!!.setNavigationOnClickListener { view -> resetSelection() }

        deleteButton!!.setOnClickListener{deleteSelected ()}

        return shoppingView
    }

    /**
     * Builds the image URL from two string resources, an "images/img" prefix, the formatted recipe
     * number and ".jpg". Glide then loads it at 256x256, shows a placeholder until it arrives,
     * skips the memory cache and caches the transformed image on disk.
     */
    fun loadImage(name: String, imageView: ImageView) {
        val imageName = formatNumber(name)
        val imageUrl = getText(R.string.url_for_recipes).toString() +
                getText(R.string.path_to_database) + "images/img" + imageName + ".jpg"
        Glide.with(this)
            .load(imageUrl)
            .apply(
                RequestOptions().placeholder(R.drawable.empty_image)
                    .centerCrop().skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(256, 256)
            )
            .into(imageView)
    }

    // pads the number to six digits; outside the listed locales zeros are replaced with fives
    fun formatNumber(number: String): String {
        // Each step adds one leading zero while the length is under six, so "42" becomes "000042".
        // Five steps pad any input of at least one character, and longer strings are left
        // unchanged.
        var outputNumber = number
        if(outputNumber.length < 6) outputNumber = "0$outputNumber"
        if(outputNumber.length < 6) outputNumber = "0$outputNumber"
        if(outputNumber.length < 6) outputNumber = "0$outputNumber"
        if(outputNumber.length < 6) outputNumber = "0$outputNumber"
        if(outputNumber.length < 6) outputNumber = "0$outputNumber"

        // For example, "000042" becomes "555542", while "000045" stays as it is because it ends in
        // 5.
        if ((language != "uk") && (language != "ru") && (language != "kk") && (language != "az") && (language != "be") &&
            (!outputNumber.endsWith("5")))
            outputNumber = (outputNumber.replace(Regex("0"),"5"))
        return outputNumber
    }

    /**
     * Replaces shopJson and the three parallel lists with fresh ones built from
     * ShoppingListReader, with every check state false. A JSONException, such as a missing
     * Ingredients key, stops parsing and keeps whatever groups were added before it.
     */
    fun loadShoppingList() {
        shopJson = JSONObject()
        ingredientsArray = JSONArray()
        shopJson = ShoppingListReader(context!!).readShoppingList()
        groupList = ArrayList()
        ingredientsList = ArrayList()
        checkStates = ArrayList()
        try {
            ingredientsArray = shopJson.getJSONArray("Ingredients")
            for (j in 0 until ingredientsArray.length()) { // go through group list
                val recipe = ingredientsArray.getJSONObject(j)
                // Each recipe object is expected to hold one key, the recipe name; only the first
                // name returned is used.
                val recipeName = recipe.names().get(0).toString()
                val group = HashMap<String, String>()
                group["recipeName"] = recipeName
                groupList.add(group)

                val ingredients = recipe.getJSONArray(recipeName)
                val children = ArrayList<Map<String, String>>()
                val childStates = ArrayList<Map<String, Boolean>>()
                for (i in 0 until ingredients.length()) { // go through child list
                    val child = HashMap<String, String>()
                    // Child i is read by the key equal to its index, so the i-th object must hold
                    // the key "i", as deleteSelected writes it.
                    child["ingredient"] = ingredients.getJSONObject(i).getString(i.toString())
                    children.add(child)
                    val state = HashMap<String, Boolean>()
                    state["check"] = false
                    childStates.add(state)
                }
                ingredientsList.add(children)
                checkStates.add(childStates)
            }
        } catch (e: JSONException) { e.printStackTrace() }
    }

    /**
     * Takes group headers from the groups list it is given, but children and check states from the
     * fragment's ingredientsList and checkStates. After those lists are replaced, a new adapter is
     * therefore built over the new groupList, as the callers of loadShoppingList do.
     */
    inner class ShoppingListAdapter(val context: Context,
                                         private val groups: ArrayList<Map<String, String>>) : BaseExpandableListAdapter() {

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return ingredientsList[groupPosition][childPosition]
        }

        /**
         * Ids are positions and hasStableIds returns false, so ids shift whenever rows are
         * removed.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int,
                                  isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {

            // Recycled row views are reused. Each call resets the background, the icon visibility
            // and both listeners, so a previous row's handlers never remain.
            var convertViewHolder = convertView
            if (convertViewHolder == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertViewHolder = inflater.inflate(R.layout.item_recipe_ing, null)
            }

            val ingredient = convertViewHolder!!.findViewById<TextView>(R.id.textIngredient)
            val img = convertViewHolder.findViewById<ImageView>(R.id.imageCart)
            val layout = convertViewHolder.findViewById<RelativeLayout>(R.id.layout)
            layout.setBackgroundColor(Color.WHITE)

            // In selection mode, the icon and highlight show the stored check state; outside it,
            // the icon is hidden.
            if (selectionMode) {
                if (img.visibility == View.INVISIBLE)
                    img.visibility = View.VISIBLE

                var backgroundColor = Color.WHITE
                if (checkStates[groupPosition][childPosition]["check"] ?: error("")) {
                    img.setImageResource(R.drawable.icon_shopping_checked)
                    backgroundColor = ContextCompat.getColor(context, R.color.text15)
                }
                else
                    img.setImageResource(R.drawable.icon_shopping_uncheck)
                layout.setBackgroundColor(backgroundColor)
            }
            else {
                img.visibility = View.INVISIBLE
                selectionMode = false
            }

            // A tap toggles a row only in selection mode, and outside it does nothing. Unchecking
            // the last checked row leaves selection mode and redraws, so every icon hides.
            layout.setOnClickListener {
                val map = HashMap<String, Boolean>()
                if ((checkStates[groupPosition][childPosition]["check"] ?: error("")) && selectionMode) {
                    img.setImageResource(R.drawable.icon_shopping_uncheck)
                    map["check"] = false
                    checkStates[groupPosition][childPosition] = map
                    checkedCount--
                    layout.setBackgroundColor(Color.WHITE)
                    if (checkedCount == 0) {
                        selectionMode = false
                        deleteButton!!.visibility = View.INVISIBLE
                        toolbar!!.visibility = View.INVISIBLE
                        notifyDataSetChanged()
                    }
                }
                else if (selectionMode) {
                    img.setImageResource(R.drawable.icon_shopping_checked)
                    map["check"] = true
                    checkStates[groupPosition][childPosition] = map
                    checkedCount++
                    layout.setBackgroundColor(ContextCompat.getColor(context, R.color.text15))
                }
            }
            // A long press checks the row and enters selection mode. Only a row that was not yet
            // checked increments checkedCount and vibrates for 100 ms. Returning true consumes the
            // event, so no tap follows.
            layout.setOnLongClickListener {
                val map = HashMap<String, Boolean>()
                if (!(checkStates[groupPosition][childPosition]["check"] ?: error(""))) {
                    map["check"] = true
                    checkStates[groupPosition][childPosition] = map
                    selectionMode = true
                    checkedCount++
                    deleteButton!!.visibility = View.VISIBLE
                    toolbar!!.visibility = View.VISIBLE
                    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.vibrate(100)
                }
                else {
                    map["check"] = true
                    checkStates[groupPosition][childPosition] = map
                    selectionMode = true
                    deleteButton!!.visibility = View.VISIBLE
                    toolbar!!.visibility = View.VISIBLE
                }
                layout.setBackgroundColor(ContextCompat.getColor(context, R.color.text15))
                // Redraws every row so each child shows its check icon now that selection mode is
                // on.
                notifyDataSetChanged()
                true
            }

            ingredient.text = ingredientsList[groupPosition][childPosition]["ingredient"].toString()

            return convertViewHolder
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return ingredientsList[groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean,
                                  convertView: View?, parent: ViewGroup): View {

            var convertViewHolder = convertView
            if (convertViewHolder == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertViewHolder = inflater.inflate(R.layout.item_top_shoppinglist, null)
            }

            // Header taps go to a listener that does nothing, so the header view handles the click
            // itself.
            convertViewHolder!!.setOnClickListener(EmptyClickListener)
            val recipeName = convertViewHolder.findViewById<TextView>(R.id.nameOfRecipe)
            val image = convertViewHolder.findViewById<CircleImageView>(R.id.imageRecipe)

            recipeName.text = groups[groupPosition]["recipeName"].toString()

            // The shared recipe list in HomeActivity is loaded the first time a header needs it
            // and reused by later headers.
            if (HomeActivity.recipeList == null) {
                val recipeLoader = RecipeListLoader(context)
                HomeActivity.recipeList = recipeLoader.loadRecipes()
            }

            // Finds the header image by matching the recipe name against the shared list; the
            // first match's number is passed to loadImage.
            for(i in 0 until HomeActivity.recipeList.size) {
                if (HomeActivity.recipeList.get(i).name== groups[groupPosition]["recipeName"].toString()) {
                    val number = HomeActivity.recipeList.get(i).number.toString()
                    loadImage(number, image)
                    break
                }
            }

            return convertViewHolder
        }

        override fun hasStableIds(): Boolean { return false }

        /**
         * Children are reported as not selectable, so checking is handled only by the row layout's
         * own listeners.
         */
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean { return false }
    }


    /**
     * A stateless listener that does nothing, shared by every group header.
     */
    object EmptyClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
        }
    }

}
