/*
 * Loads every recipe from the bundled asset into the static recipeList each time the screen is
 * created, and lists their titles in file order. A tap looks up the recipe at the tapped position,
 * so the titles and recipeList must stay in the same order, and starts RecipeActivity with it. The
 * options menu either swaps the shopping list fragment into the content area or opens
 * RegistrationActivity.
 */
package com.seltaria.thairecipes;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import dil.thai_recipe.R;
import java.util.ArrayList;

/** The app's start: the recipes' titles, and a menu to the shopping list and the sign-in screen. */
public class HomeActivity extends AppCompatActivity {
    /** Every recipe; null until first loaded. */
    public static ArrayList<Recipes> recipeList;
    /** Every recipe, loaded by RecipeActivity when a link opens it. */
    public static ArrayList<Recipes> recipeListForShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Reloaded on every create, replacing any list an earlier instance left in the static
        // field.
        recipeList = new RecipeListLoader(this).loadRecipes();
        ArrayList<String> titles = new ArrayList<>();
        for (Recipes recipe : recipeList) titles.add(recipe.getTitle());
        ListView listView = findViewById(R.id.recipeList);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The numRecipe extra carries a one-element ArrayList holding the whole Serializable
            // recipe, not a number.
            ArrayList<Recipes> chosen = new ArrayList<>();
            chosen.add(recipeList.get(position));
            Intent intent = new Intent(this, RecipeActivity.class);
            intent.putExtra("numRecipe", chosen);
            startActivity(intent);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemShoppingList) {
            // Added to the back stack, so Back removes the shopping list and shows the titles
            // again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new ShoppingListFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        if (item.getItemId() == R.id.itemSignIn) {
            startActivity(new Intent(this, RegistrationActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
