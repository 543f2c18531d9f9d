package com.seltaria.thairecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import dil.thai_recipe.R

/** What the recipe screen's calories item opens: a note on calories. */
class KcalActivity : AppCompatActivity() {

    /**
     * Shows a fixed calories screen whose toolbar carries the kcal title and a back arrow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kcal)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.kcal)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        // The arrow acts as the Back key, returning to the screen that opened this one.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }
}
