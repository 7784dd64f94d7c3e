/*
 * Gives Gson the full generic type BaseMessage of TranslationChunk despite erasure.
 */
package app.rtm

import com.google.gson.reflect.TypeToken
import model.BaseMessage
import model.TranslationChunk

internal class ResultWrapperTypeToken : TypeToken<BaseMessage<TranslationChunk>>()
