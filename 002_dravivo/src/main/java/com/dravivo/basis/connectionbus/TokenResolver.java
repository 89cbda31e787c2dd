/*
 * Maps a token string to a value of any type.
 */
package com.dravivo.basis.connectionbus;

public interface TokenResolver {
    Object resolveToken(String token);
}
