/*
 * A transaction operation that can also write itself, as DataTransaction.write requires.
 */
package ru.cylevel.cx.crossplatform.data.binary;

public interface DataContractBinary extends DataContract, BinarySerializable {
}
