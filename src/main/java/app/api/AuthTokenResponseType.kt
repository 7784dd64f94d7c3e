/*
 * Captures the generic type BaseResponse<AuthTokenIssueResponse> so Gson can deserialize the token
 * envelope.
 */
package app.api

import auth.AuthTokenIssueResponse
import com.google.gson.reflect.TypeToken
import model.BaseResponse

class AuthTokenResponseType : TypeToken<BaseResponse<AuthTokenIssueResponse>>()
