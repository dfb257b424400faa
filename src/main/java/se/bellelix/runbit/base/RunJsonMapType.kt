/*
 * Gson type token that lets JSON be decoded into a HashMap<String, Any>.
 */
package se.bellelix.runbit.base

import com.google.gson.reflect.TypeToken

class RunJsonMapType : TypeToken<HashMap<String, Any>>()
