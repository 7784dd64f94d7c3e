/*
 * Same generic type as the other chunk tokens, read by Gson through getType.
 */
package app.rtm

import com.google.gson.reflect.TypeToken
import model.BaseMessage
import model.TranslationChunk

internal class BubbleResultWrapperTypeToken : TypeToken<BaseMessage<TranslationChunk>>()
