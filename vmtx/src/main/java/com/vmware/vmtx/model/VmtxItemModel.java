/*
 * An immutable pairing of a library item, its library and an optional VM template ID, as returned
 * by the item lookups in VmTemplateServiceImpl.
 */
package com.vmware.vmtx.model;

import com.vmware.content.LibraryModel;
import com.vmware.content.library.ItemModel;

import java.io.Serializable;
import java.net.URI;

public class VmtxItemModel implements Serializable {
  private static final long serialVersionUID = 1L;

  private final URI vmtxId;
  private final ItemModel itemModel;
  private final LibraryModel libraryModel;

  public VmtxItemModel(ItemModel item, LibraryModel lib, URI vmtxId) {
    this.itemModel = item;
    this.libraryModel = lib;
    this.vmtxId = vmtxId;
  }

  /**
   * Leaves vmtxId null, so callers of getVmtxId must handle a missing template ID.
   */
  public VmtxItemModel(ItemModel item, LibraryModel lib) {
    this(item, lib, null);
  }

  public URI getVmtxId() {
    return vmtxId;
  }

  public ItemModel getItem() {
    return itemModel;
  }

  public LibraryModel getLibrary() {
    return libraryModel;
  }

}
