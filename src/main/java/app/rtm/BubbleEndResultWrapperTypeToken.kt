/*
 * Keeps BaseMessage of BubbleEndData as a runtime type for Gson parsing.
 */
package app.rtm

import com.google.gson.reflect.TypeToken
import model.BaseMessage
import model.BubbleEndData

internal class BubbleEndResultWrapperTypeToken : TypeToken<BaseMessage<BubbleEndData>>()
