/*
 * Links, unlinks and looks up VM templates attached to library items; the item-to-template link
 * lives in each item's "vmtxTemplateId" metadata entry. Linking, unlinking and model retrieval are
 * each wrapped in an activity and submitted to the shared SimpleActivityExecutor, whose future is
 * returned unchanged. The lookups call the asynchronous Metadata client directly and convert its
 * callback future with Guava's Futures.lazyTransform. Because lazyTransform applies the conversion
 * on every get, URI parsing reruns each time a returned future is read, and a stored value that is
 * not a valid URI fails at get time rather than when the lookup completes.
 */
package com.vmware.vmtx.impl;

import com.google.common.util.concurrent.Futures;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.contentinternal.library.item.Metadata;
import com.vmware.contentinternal.library.item.MetadataTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.model.VmtxItemModel;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmTemplateServiceImpl implements VmTemplateService {
  private final SimpleActivityExecutor activityExecutor;
  private final Metadata itemMetadata;

  @Autowired
  public VmTemplateServiceImpl(
      SimpleActivityExecutor activityExecutor,
      @Qualifier("vmtxLibraryItemMetadata") Metadata itemMetadata) {

    this.activityExecutor = activityExecutor;
    this.itemMetadata = itemMetadata;
  }

  @Override
  public Future<Void> linkVmtx(URI itemId, URI vmtxId, ItemVersionSpec spec) {
    LinkVmtxItemActivity activity = new LinkVmtxItemActivity(itemId, vmtxId, spec);
    return activityExecutor.submit(activity);
  }

  @Override
  public Future<Void> unlinkVmtx(URI itemId, URI vmtxId) {
    UnlinkVmtxItemActivity activity = new UnlinkVmtxItemActivity(itemId, vmtxId);
    return activityExecutor.submit(activity);
  }
  
  @Override
  public Future<URI> findVmtxId(URI itemId) {
    AsyncCallbackFuture<MetadataTypes.Info> future = new AsyncCallbackFuture<>();
    // Fetches only the one key, whereas findVmtxIdAllowNull lists every entry so that it can
    // return null when the key is missing.
    itemMetadata.get(itemId.toString(), "vmtxTemplateId", future);
    
    return Futures.lazyTransform(future, (e) -> URI.create(e.getValue()));
  }

  @Override
  public Future<URI> findVmtxIdAllowNull(URI itemId) {
    AsyncCallbackFuture<List<MetadataTypes.Info>> future = new AsyncCallbackFuture<>();
    itemMetadata.list(itemId.toString(), future);

    // Scans all of the item's metadata in order; the first entry with the key wins, and a missing
    // key yields a null URI rather than a failure.
    return Futures.lazyTransform(future, (infos) -> {
      for (MetadataTypes.Info info: infos) {
        if (info.getKey().equals("vmtxTemplateId")) {
          return URI.create(info.getValue());
        }
      }

      return null;
    });
  }

  @Override
  public Future<Map<URI, String>> findVmtxIds(List<URI> itemIds) {
    AsyncCallbackFuture<Map<String, MetadataTypes.Info>> future = new AsyncCallbackFuture<>();
    itemMetadata.listAll(
        itemIds.stream().map(item -> item.toString()).collect(Collectors.toList()),
        "vmtxTemplateId", future);

    // Only the keys become URIs; the values stay raw strings. For example, an entry "item-1" with
    // info value "t-1" becomes URI(item-1) mapped to "t-1".
    return Futures.lazyTransform(future, (itemIdToInfo) -> itemIdToInfo.entrySet()
        .stream()
        .collect(Collectors.toMap(x -> URI.create(x.getKey()), x -> x.getValue().getValue())));
  }

  @Override
  public Future<URI> findItemId(URI vmtxId) {
    AsyncCallbackFuture<List<String>> future = new AsyncCallbackFuture<>();
    itemMetadata.listItems(
        "vmtxTemplateId", vmtxId.toString(), future);

    return Futures.lazyTransform(future, (itemIds) -> {
      // A null or empty list means no item is linked to this template, so the future yields null.
      if (CollectionUtils.isEmpty(itemIds)) {
        return null;
      }

      // With assertions disabled, more than one linked item does not fail, and the first ID in the
      // returned list is used.
      assert itemIds.size() == 1;
      return URI.create(itemIds.get(0));
    });
  }

  @Override
  public Future<VmtxItemModel> getVmtxItemByVmtxId(URI vmtxId) {
    FindVmtxItemActivity activity = new FindVmtxItemActivity(vmtxId);
    return activityExecutor.submit(activity);
  }

  @Override
  public Future<VmtxItemModel> getVmtxItem(URI itemId) {
    GetLibraryItemActivity activity = new GetLibraryItemActivity(itemId);
    return activityExecutor.submit(activity);
  }

}
