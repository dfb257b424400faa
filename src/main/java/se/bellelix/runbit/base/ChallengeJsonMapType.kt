/*
 * Gson type token for decoding JSON into a HashMap of String to Any.
 */
package se.bellelix.runbit.base

import com.google.gson.reflect.TypeToken

class ChallengeJsonMapType : TypeToken<HashMap<String, Any>>()
