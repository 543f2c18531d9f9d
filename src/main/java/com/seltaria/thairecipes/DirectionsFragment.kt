/*
 * Builds the directions list in code, with no layout file: each string in the arguments' list
 * becomes one row of a stock one-line item.
 */
package com.seltaria.thairecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment

/** The recipe screen's directions tab: the "dirlist" argument, one row a line. */
class DirectionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val listView = ListView(context)
        // Lets the list pass its scrolling to a nested-scrolling parent instead of keeping all of
        // it.
        listView.isNestedScrollingEnabled = true
        // Missing arguments or a missing "dirlist" entry throw here through the !! checks.
        listView.adapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_1,
            arguments!!.getStringArrayList("dirlist")!!)
        return listView
    }
}
