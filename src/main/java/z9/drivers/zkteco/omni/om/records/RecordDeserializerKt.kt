package z9.drivers.zkteco.omni.om.records

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    RecordDeserializer::class.java,
    "z9.drivers.zkteco.omni.om.records",
    "RecordDeserializer"
)
