/*
 * Gson type token for reading JSON as a HashMap from String to Any.
 */
package se.bellelix.runbit.base

import com.google.gson.reflect.TypeToken

class PlayJsonMapType : TypeToken<HashMap<String, Any>>()
