// Stand-in for the host platform's class z9.om.cred.dataformat.binary.ParityBinaryElement.
package z9.om.cred.dataformat.binary

/** A parity bit at [start], odd or even over the source bits [srcStart, srcStart + srcLen). */
class ParityBinaryElement(start: Int, val isOdd: Boolean, val srcStart: Int, val srcLen: Int) : BinaryElement(start, 1)
