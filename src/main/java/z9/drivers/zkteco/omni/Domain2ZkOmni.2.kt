package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

const val NO_PII = false
private const val MAX_PIN_LEN = 6 // Maximum length for a PIN.
private const val MIN_PIN_LEN = 1 // Minimum length for a PIN.
private const val MAX_USER_TABLE_CARD_BITS = 32 // For the User Table commands.
// For the multi-card user commands:
const val MAX_MUL_CARD_USER_CARD_BITS = 64
internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    Domain2ZkOmni::class.java,
    "z9.drivers.zkteco.omni",
    "Domain2ZkOmni"
)
