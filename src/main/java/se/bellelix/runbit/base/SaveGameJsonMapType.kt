/*
 * Gson type token describing HashMap<String, Any> for generic JSON decoding.
 */
package se.bellelix.runbit.base

import com.google.gson.reflect.TypeToken

class SaveGameJsonMapType : TypeToken<HashMap<String, Any>>()
