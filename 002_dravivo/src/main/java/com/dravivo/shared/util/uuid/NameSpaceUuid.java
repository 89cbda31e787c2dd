/*
 * Builds a deterministic UUID by hashing a namespace UUID and a name with SHA-1 and stamping the
 * version and variant bits.
 */
package com.dravivo.shared.util.uuid;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Name-based UUIDs (RFC 4122 version 5): the same name in the same namespace always gives the
 * same UUID.
 */
public final class NameSpaceUuid {

    private NameSpaceUuid() {
    }

    public static UUID nameUuidFromString(String name, UUID nameSpace) {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch only wraps an impossible
            // checked exception.
            throw new IllegalStateException(e);
        }
        // The namespace's 16 bytes, high half first, are hashed before the UTF-8 name, so equal
        // names in different namespaces differ.
        sha1.update(ByteBuffer.allocate(16)
            .putLong(nameSpace.getMostSignificantBits())
            .putLong(nameSpace.getLeastSignificantBits())
            .array());
        ByteBuffer hash = ByteBuffer.wrap(sha1.digest(name.getBytes(StandardCharsets.UTF_8)));
        // The first 8 of the 20 digest bytes are used, with bits 12 to 15 set to version 5.
        long msb = (hash.getLong() & ~0xF000L) | 0x5000L;
        // Bits 62 and 63 of the next 8 bytes are set to 10, the RFC 4122 variant; the remaining
        // digest bytes are dropped.
        long lsb = (hash.getLong() & ~(0xC000L << 48)) | (0x8000L << 48);
        return new UUID(msb, lsb);
    }
}
