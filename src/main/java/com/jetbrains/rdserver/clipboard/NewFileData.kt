/*
 * Pairs a local file name with its transmission request.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.FileTransmissionRequest

data class NewFileData(val localName: String, val request: FileTransmissionRequest)
