package com.seltaria.thairecipes

import java.io.Serializable

/**
 * One recipe. ingredients and directions hold one entry a line; number is padded to six digits for
 * ids and image names.
 */
class Recipes(
    val number: Int,
    val name: String,
    val title: String,
    val author: String,
    val ingredients: String,
    val directions: String
) : Serializable
