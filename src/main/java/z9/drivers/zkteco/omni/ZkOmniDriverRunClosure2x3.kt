package z9.drivers.zkteco.omni

import io.javalin.http.Context
import io.javalin.http.ExceptionHandler
import z9.webserver.HttpStatusCodeException

internal object ZkOmniDriverRunClosure2x3 : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(e: HttpStatusCodeException, ctx: Context) {
        logger.info("${ctx.path()}: $e")
        ctx.status(e.statusCode)
    }
}
