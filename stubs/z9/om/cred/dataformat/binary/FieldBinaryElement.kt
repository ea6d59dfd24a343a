// Stand-in for the host platform's class z9.om.cred.dataformat.binary.FieldBinaryElement.
package z9.om.cred.dataformat.binary

import z9.om.cred.dataformat.DataFormatField

class FieldBinaryElement(start: Int, len: Int, val field: DataFormatField) : BinaryElement(start, len)
