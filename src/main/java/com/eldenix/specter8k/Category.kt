package com.eldenix.specter8k

/** A panel category: `category_id` and `category_name` of the get_*_categories actions. */
data class Category(val id: String, val name: String)
