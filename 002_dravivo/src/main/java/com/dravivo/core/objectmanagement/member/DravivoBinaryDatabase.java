/*
 * A kind of DravivoBinary that adds no methods of its own.
 */
package com.dravivo.core.objectmanagement.member;

public interface DravivoBinaryDatabase extends DravivoBinary {
}
