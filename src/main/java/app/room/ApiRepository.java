/*
 * Runs a suspending API call and retries it once after an auth refresh when the response reports
 * one of a fixed set of error codes. It is written as an explicit state machine on a
 * RoomApiContinuation. The flags value records the step to resume at, and savedFirst and
 * savedSecond keep the block and the first response across suspensions. Without a refresh the
 * first response comes back unchanged; a refresh that yields no usable user token also returns the
 * original response.
 */
package app.room;

import co.rendania.translation.lingcast.net.api.ApiService;

import co.rendania.translation.StringFogHelper;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

import auth.AuthTokenIssueResponse;
import model.BaseResponse;
import model.RoomLocaleReq;
import model.RoomScenarioReq;
import model.RoomTtsPatchReq;
import model.TranslateEngineReq;
import network.ApiClient;

public final class ApiRepository {
    public final ApiService apiService;

    {
        // Runs for every instance and builds the ApiService from ApiClient's shared Retrofit.
        apiService = ApiClient.INSTANCE.getRetrofit().create(ApiService.class);
    }

    public final Object execute(Function1 block, Continuation continuation) {
        RoomApiContinuation $continuation;
        if (continuation instanceof RoomApiContinuation) {
            $continuation = (RoomApiContinuation) continuation;
            // A set top bit marks a resumption on this same continuation; clearing it leaves the
            // plain step number, otherwise the caller's continuation is wrapped in a fresh one.
            if (($continuation.flags & 0x80000000) != 0) {
                $continuation.flags = $continuation.flags - 0x80000000;
            } else
                $continuation = new RoomApiContinuation(this, continuation);
        } else $continuation = new RoomApiContinuation(this, continuation);
        BaseResponse baseResponse;
        Object res = $continuation.result;
        Object $suspendResult = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        label48:
        {
            // Steps: 0 is the first entry, 1 resumes after the block, 2 resumes after the token
            // refresh, and 3 resumes after the retry.
            switch ($continuation.flags) {
                case 0:
                    ResultKt.throwOnFailure(res);
                    // The block is saved before invoking it, so it can be restored for the retry
                    // if the call suspends.
                    $continuation.savedFirst = this;
                    $continuation.savedSecond = block;
                    $continuation.flags = 1;
                    res = block.invoke($continuation);
                    if (res == $suspendResult) {
                        return $suspendResult;
                    }
                    break;
                case 1:
                    block = (Function1) $continuation.savedSecond;
                    ResultKt.throwOnFailure(res);
                    break;
                case 2:
                    baseResponse = (BaseResponse) $continuation.savedSecond;
                    block = (Function1) $continuation.savedFirst;
                    ResultKt.throwOnFailure(res);
                    break label48;
                case 3:
                    ResultKt.throwOnFailure(res);
                    return res;
                // Any other step value is invalid and throws IllegalStateException.
                default: {
                    byte[] _tmp = new byte[]{99, -69, -59, -68, 3, -96, 98, -122, 39, -88, -52, -93, 86, -71, 104, -127, 32, -72, -52, -74, 76, -90, 104, -122, 39, -77, -57, -90, 76, -65, 104, -127, 32, -83, -64, -92, 75, -12, 110, -55, 114, -75, -36, -92, 74, -70, 104};
                    byte[] _tmp_key = new byte[]{70, -53, -59, -54, 107, -37, 72, -90};
                    throw new IllegalStateException(StringFogHelper.fogImpl.decrypt(_tmp, _tmp_key));
                }
            }
            // For example, code 1003 continues to the refresh, while code 0 or 1006 returns the
            // response as is.
            BaseResponse response = (BaseResponse) res;
            int code = response.getCode();
            // Only these codes lead to a token refresh and one retry
            if (!(code == 1002 || code == 1003 || code == 1004 || code == 1005)) {
                return response;
            }
            CoroutineDispatcher io = Dispatchers.getIO();
            TokenRefreshCall refreshCall = new TokenRefreshCall(null);
            $continuation.savedFirst = block;
            $continuation.savedSecond = response;
            $continuation.flags = 2;
            // The refresh runs on the IO dispatcher; step 2 and the saved block and response let
            // execution resume here after it suspends.
            Object refreshed = BuildersKt.withContext(io, refreshCall, $continuation);
            if (refreshed == $suspendResult) {
                return $suspendResult;
            }
            baseResponse = response;
            res = refreshed;
        }

        AuthTokenIssueResponse tokenResponse = (AuthTokenIssueResponse) res;
        String userToken;
        // A null response, a null token or a blank token means the refresh failed, so the original
        // error response is returned and no retry is made.
        if (tokenResponse == null || (userToken = tokenResponse.getUserToken()) == null || StringsKt.isBlank(userToken)) {
            return baseResponse;
        }

        $continuation.savedFirst = null;
        $continuation.savedSecond = null;
        // Step 3 returns the retry's result directly without checking its code, so a second auth
        // error is never refreshed again and at most one retry happens.
        $continuation.flags = 3;
        Object retried = block.invoke($continuation);
        return ((retried == $suspendResult) ? $suspendResult : retried);
    }

    // The room calls run through execute, so each is retried once after an auth refresh.
    public final Object closeRoom(String roomNo, Continuation<? super BaseResponse<Object>> continuation) {
        return execute(new CloseRoomLambda(this, roomNo), continuation);
    }

    public final Object updateRoomLocale(String roomId, RoomLocaleReq request, Continuation<? super BaseResponse<Boolean>> continuation) {
        return execute(new UpdateRoomLocaleLambda(this, roomId, request), continuation);
    }

    public final Object updateRoomTts(String roomId, RoomTtsPatchReq request, Continuation<? super BaseResponse<Boolean>> continuation) {
        return execute(new UpdateRoomTtsLambda(this, roomId, request), continuation);
    }

    public final Object updateTranslateEngine(String roomId, TranslateEngineReq request, Continuation<? super BaseResponse<Boolean>> continuation) {
        return execute(new UpdateRoomEngineLambda(this, roomId, request), continuation);
    }

    public final Object updateRoomScenario(String roomId, RoomScenarioReq request, Continuation<? super BaseResponse<Boolean>> continuation) {
        return execute(new UpdateRoomScenarioLambda(this, roomId, request), continuation);
    }
}
