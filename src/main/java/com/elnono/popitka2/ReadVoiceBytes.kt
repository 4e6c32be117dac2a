/*
 * Loads an entire voice file into memory; read errors propagate to the caller.
 */
package com.elnono.popitka2

import java.io.File

fun readVoiceBytes(file: File): ByteArray = file.readBytes()
