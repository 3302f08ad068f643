/*
 * Stand-in VM: a piece of the J9 class library that src/main/java/java/** and com/ibm/oti/vm/**
 * call. It is compiled only with them, into target/vm-library, which never runs on this VM.
 */
package com.ibm.oti.io;

/**
 * The kind of converter that decodes in one native pass; none is made on this VM.
 */
public class NativeCharacterConverter extends CharacterConverter {
    NativeCharacterConverter(java.nio.charset.Charset aCharset) {
        super(aCharset);
    }
}
