/*
 * Gson type token that keeps the LinkedHashMap<String, String> type for deserialization.
 */
package co.rendania.translation

import com.google.gson.reflect.TypeToken

import java.util.LinkedHashMap

private class StringMapTypeToken : TypeToken<LinkedHashMap<String, String>>()
