package com.vmware.vmtx;

import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.vmtx.model.VmtxItemModel;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Store and retrieve VM template related objects. Currently the linked objects
 * are Content Library and CL Item with VM Template type.
 */
public interface VmTemplateService {


   /**
    * @param itemId
    * @param vmtxId
    * @param versionSpec
    * @return null if successful
    */
   public Future<Void> linkVmtx(URI itemId, URI vmtxId, ItemVersionSpec versionSpec);

   /**
    * @param itemId
    * @param vmtxId
    */
   public Future<Void> unlinkVmtx(URI itemId, URI vmtxId);

   /**
    * @param clibItemId
    * @return vmtx id linked to the clib item id
    *
    */
   public Future<URI> findVmtxId(URI clibItemId);
   /**
    * @param clibItemId
    * @return vmtx id linked to the clib item id or null if the underlying item does not have a vmtx
    *
    */
   public Future<URI> findVmtxIdAllowNull(URI clibItemId);

   /**
    * @param vmtxId
    * @return clib item id linked to the vmtx id
    */
   public Future<URI> findItemId(URI vmtxId);

   /**
    * @param vmtxId
    */
   public Future<VmtxItemModel> getVmtxItemByVmtxId(URI vmtxId);

   /**
    * As the tests use it, this maps each item id to its template id string. Items without a
    * template are left out, and an empty map means none has one.
    */
   public Future<Map<URI, String>> findVmtxIds(List<URI> clItemMoids);

   /**
    * @param itemId
    * @return null if the item has no vmtx
    */
   public Future<VmtxItemModel> getVmtxItem(URI itemId);
}
