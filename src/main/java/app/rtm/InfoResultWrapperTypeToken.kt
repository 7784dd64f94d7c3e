/*
 * A second Gson token for BaseMessage of TranslationChunk, kept at runtime.
 */
package app.rtm

import com.google.gson.reflect.TypeToken
import model.BaseMessage
import model.TranslationChunk

internal class InfoResultWrapperTypeToken : TypeToken<BaseMessage<TranslationChunk>>()
