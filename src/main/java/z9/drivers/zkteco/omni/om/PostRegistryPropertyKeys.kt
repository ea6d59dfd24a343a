/*
 * Collects device property key names as string constants so that every lookup uses the same
 * spelling.
 */
package z9.drivers.zkteco.omni.om

object PostRegistryPropertyKeys {
    /**
     * The leading "~" is part of the key itself, so it must be kept when matching incoming text.
     */
    const val DEVICE_NAME = "~DeviceName"
    const val SERIAL_NUMBER = "~SerialNumber"
    const val FIRMWARE_VERSION = "FirmVer"
    const val MACHINE_TZ = "MachineTZ"
    const val DAYLIGHT_SAVINGS_TIME_ON = "DaylightSavingTimeOn"
    const val DAYLIGHT_SAVINGS_MODE = "DLSTMode"
    const val DATE_FORMAT_FUNCTION_ON = "DateFmtFunOn"
    const val TIME_APB_FUN_ON = "~TimeAPBFunOn"
    const val DOOR1_IN_TIME_APB = "Door1InTimeAPB"
    const val MUL_CARD_USER_FUN_ON = "MulCardUserFunOn"
    const val DOOR1_MULTI_CARD_OPEN_DOOR = "Door1MultiCardOpenDoor"
    const val DOOR1_MULTI_CARD_INTER_TIME = "Door1MultiCardInterTime"
    const val DOOR1_FIRST_CARD_OPEN_DOOR = "Door1FirstCardOpenDoor"
}
