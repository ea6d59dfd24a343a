// Stand-in for the host platform's class z9.om.cred.dataformat.binary.BinaryFormat.
package z9.om.cred.dataformat.binary

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Version
import org.hibernate.annotations.Proxy
import z9.om.IntUnique

@Entity
@Proxy(lazy = false)
class BinaryFormat(
    var name: String? = null,
    minBits: Int = 0,
    val maxBits: Int = 0,
    @field:Lob val elements: Array<BinaryElement> = emptyArray()
) : IntUnique {
    @field:Id @field:GeneratedValue @JvmField var unid: Int = 0 // 0 until saved
    @field:Version @field:Column(columnDefinition = "integer default 0 not null") @JvmField var version: Int? = null

    override fun getUnid(): Int? = unid
    override fun getVersion(): Int? = version
}
