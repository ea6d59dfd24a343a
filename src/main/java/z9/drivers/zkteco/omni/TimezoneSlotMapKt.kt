@file:JvmName("TimezoneSlotMapKt")

package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(TimezoneSlotMap::class.java, "z9.drivers.zkteco.omni", "TimezoneSlotMap")
