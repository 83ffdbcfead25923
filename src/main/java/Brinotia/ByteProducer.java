/*
 * Adds to Producer one method that returns bytes built from an argument array.
 */
package Brinotia;

public interface ByteProducer extends Producer {
    /**
     * Failure is reported by throwing DecodeException2.
     */
    byte[] produceBytes(Object[] args) throws DecodeException2;
}
