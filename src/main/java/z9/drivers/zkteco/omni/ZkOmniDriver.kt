package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

internal val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(ZkOmniDriver::class.java, "z9.drivers.zkteco.omni", "ZkOmniDriver")
private const val COMMAND_ID_TO_BE_SET_LATER = 0
private const val PERIODIC_DEV_STATE_INTERVAL_MINUTES = 15
private const val REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS = 15 * 60 * 1000L
private const val DEFAULT_APB_DURATION_SECONDS = 60

const val URL_PREFIX = "softwareUpdate-"

private const val QUERY_DATA_TYPE_TABLE_DATA = "tabledata"
