package z9.drivers.zkteco.omni

import io.javalin.http.Context
import io.javalin.http.ExceptionHandler

internal object ZkOmniDriverRunClosure3x3 : ExceptionHandler<Exception> {
    override fun handle(e: Exception, ctx: Context) {
        logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
        ctx.status(500).result("An unexpected error occurred")
    }
}
