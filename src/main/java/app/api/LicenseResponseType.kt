/*
 * Captures the generic type BaseResponse<LicenseIssueResponse> so Gson can deserialize the license
 * envelope.
 */
package app.api

import auth.LicenseIssueResponse
import com.google.gson.reflect.TypeToken
import model.BaseResponse

class LicenseResponseType : TypeToken<BaseResponse<LicenseIssueResponse>>()
