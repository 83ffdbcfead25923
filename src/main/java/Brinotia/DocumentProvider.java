/*
 * Declares writing a record and producing or reading BSON Documents, each from positional Object[]
 * arguments.
 */
package Brinotia;

import org.bson.Document;

public abstract interface DocumentProvider {
   void writeRecord(Object[] args);

   Document toDocument(Object[] args);

   Document readDocument(Object[] args);
}
