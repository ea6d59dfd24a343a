// Stand-in for the host platform's class z9.om.cred.dataformat.binary.BinaryElement.
package z9.om.cred.dataformat.binary

import java.io.Serializable

/** One bit range of a [BinaryFormat]: bits [start, start + len). */
abstract class BinaryElement(val start: Int, val len: Int) : Serializable
