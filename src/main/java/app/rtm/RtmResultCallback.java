/*
 * Receives the outcome of an RTM client call and, whether it succeeds or fails, writes a diagnosis
 * log line and then asks the owning TranslationChannel to release that client. The owner and
 * client are fixed at construction, so one instance serves exactly one call on one client.
 */
package app.rtm;

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager;
import co.rendania.translation.StringFogHelper;

import com.github.megatronking.stringfog.xor.StringFogImpl;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;

public final class RtmResultCallback implements ResultCallback<Void> {

    public final TranslationChannel owner;
    public final RtmClient rtmClient;

    public RtmResultCallback(TranslationChannel owner, RtmClient rtmClient) {
        this.owner = owner;
        this.rtmClient = rtmClient;
    }

    /**
     * Tag and message are decoded at run time by StringFogHelper.fogImpl from the byte-array pairs
     * before SdkDiagnosisManager logs them.
     */
    public void onSuccess(Void responseInfo) {
        StringFogImpl fogImpl = StringFogHelper.fogImpl;
        SdkDiagnosisManager.INSTANCE.d(fogImpl.decrypt(new byte[]{-42, 72, 5, 66, 69, 16, -56, -7}, new byte[]{-102, 33, 107, 37, 6, 113, -69, -115}),
                fogImpl.decrypt(new byte[]{47, 43, 50, -117, -49, 95, 13, 101, 51, 39, 36, -34, -34, 89, 13, 116, 63, 54, 50},
                new byte[]{90, 69, 65, -2, -83, 44, 110, 23})
        );
        // Release runs after logging on the success path, so the client is handed back once the
        // call has finished.
        this.owner.releaseClient(this.rtmClient);
    }

    /**
     * Uses its own tag and message bytes but ends the same way as onSuccess, so the client is
     * released on failure too.
     */
    public void onFailure(ErrorInfo errorInfo) {
        StringFogImpl fogImpl = StringFogHelper.fogImpl;
        SdkDiagnosisManager.INSTANCE.d(fogImpl.decrypt(new byte[]{-60, -66, 32, -100, -85, -124, -59, -103}, new byte[]{-120, -41, 78, -5, -24, -27, -74, -19}),
                fogImpl.decrypt(new byte[]{-19, 72, -36, -79, -55, 81, 116, 92, -15, 68, -54, -28, -51, 67, 126, 66, -19, 84, -54},
                new byte[]{-104, 38, -81, -60, -85, 34, 23, 46})
        );
        // Without this call a failed call would leave the client held by the owner.
        this.owner.releaseClient(this.rtmClient);
    }
}
