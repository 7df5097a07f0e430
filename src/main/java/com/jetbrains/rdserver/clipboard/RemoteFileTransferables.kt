package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.RemoteFileAddress
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Carries a list of [RemoteFileAddress]es: files that the other side of the split offers for fetching.
 */
val remoteFileListDataFlavor: DataFlavor =
  DataFlavor("${DataFlavor.javaJVMLocalObjectMimeType};class=java.util.List", "Remote file list", RemoteFileAddress::class.java.classLoader)

/**
 * Offers only the remote file list flavor and returns the same list instance on every request.
 */
class RemoteFileListTransferable(private val files: List<RemoteFileAddress>) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(remoteFileListDataFlavor)

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == remoteFileListDataFlavor

  override fun getTransferData(flavor: DataFlavor): Any {
    if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
    return files
  }
}

/**
 * Offers the flavors of all its parts; a flavor is served by the first part that supports it.
 */
class CompoundTransferable(private vararg val parts: Transferable) : Transferable {
  /**
   * Flavors offered by several parts appear once, keeping the position where they first occur.
   */
  override fun getTransferDataFlavors(): Array<DataFlavor> = parts.flatMap { it.transferDataFlavors.asList() }.distinct().toTypedArray()

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = parts.any { it.isDataFlavorSupported(flavor) }

  override fun getTransferData(flavor: DataFlavor): Any =
    (parts.firstOrNull { it.isDataFlavorSupported(flavor) } ?: throw UnsupportedFlavorException(flavor)).getTransferData(flavor)
}
