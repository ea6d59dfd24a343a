@file:JvmName("CommandBuilderKt")

package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(CommandBuilder::class.java, "z9.drivers.zkteco.omni", "CommandBuilder")

const val RECORD_SEPARATOR = "\r\n\r\n\r\n"

private val BIG_PAYLOAD_FIELD_RE = Regex("""(Content|Template|Tmp)=([^\t\r\n]*)""")

// Replaces large payload field values with their length so logs stay readable.
fun truncateBigPayloadsForLogging(s: String): String =
        s.replace(BIG_PAYLOAD_FIELD_RE) { mr -> "${mr.groupValues[1]}=<${mr.groupValues[2].length} chars>" }
