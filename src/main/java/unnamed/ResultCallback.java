/*
 * Maps a Result to Unit. Failures are logged through reportFailure with messageTag as the reason,
 * under source "SslErrorHandler" when kind is 0 and "PermissionRequest" for any other kind.
 * Successes pass silently.
 */
package unnamed;

import kotlin.Result;
import kotlin.Unit;

public final class ResultCallback implements ResultMapper {
    public final int kind;
    /**
     * Passed as the reason on every failure report.
     */
    public final Object messageTag;

    public ResultCallback(int kind, Object messageTag) {
        this.kind = kind;
        this.messageTag = messageTag;
    }

    @Override
    public final Object map(Object result) {
        Result r = (Result) result;
        switch (kind) {
            case 0: {
                if (Result.isFailure_impl(r.unbox_impl())) {
                    PigeonCallbackHandler.reportFailure(r, "SslErrorHandler", messageTag);
                }
                return Unit.INSTANCE;
            }
            default: {
                if (Result.isFailure_impl(r.unbox_impl())) {
                    PigeonCallbackHandler.reportFailure(r, "PermissionRequest", messageTag);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
