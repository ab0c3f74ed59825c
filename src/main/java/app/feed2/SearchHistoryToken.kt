/*
 * Gson type token for reading the search history as MutableList<String>.
 */
package app.feed2

import com.google.gson.reflect.TypeToken

class SearchHistoryToken:TypeToken<MutableList<String>>()
