package z9.drivers.zkteco.omni.om.records

import kotlin.reflect.full.findAnnotation

class RecordSerializer(
    /**
     * This parameter is used to serialize fields with null value.
     *
     * For example imagine serializing this: A=A B=Null(B is a int?)
     * If $omitNullValues is true, the result would be:
     *      A=A
     * Otherwise the result would be:
     *      A=A B=
    * */
     val omitNullValues: Boolean = false
) {
    fun <T : Any> serialize(obj: T): String {
        val sb = StringBuilder()
        val kClass = obj::class

        val fields = kClass.members
            .filter { it.parameters.size == 1 }
            .filter { it.findAnnotation<RecordField>() != null }
            .sortedBy { it.findAnnotation<RecordField>()!!.order }

        for (member in fields) {
            val rf = member.findAnnotation<RecordField>()!!
            var value = member.call(obj)
            if (value == null && !omitNullValues) {
                value = ""
            }
            if (value != null) {
                sb.append("${rf.key}=$value\t")
            }
        }

        return sb.toString().trimEnd('\t')
    }
}
