/*
 * Copies the published item's metadata into the subscribed item's set spec, in two phases.
 * phaseBegin starts an asynchronous metadata list for the published item and registers its future.
 * The next phase appends the listed entries to the spec's metadata.
 */
package com.vmware.vmtx.typeadapter;

import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.contentinternal.library.item.Metadata;
import com.vmware.contentinternal.library.item.MetadataTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@TransientActivity
class VmtxSetTypeMetadataActivity extends SimpleActivity<Void> {

   private static final VmtxSetTypeMetadataActivity PHASES =
         Phases.of(VmtxSetTypeMetadataActivity.class);
   private static final String LIST_PUBLISHER_METADATA_FUTURE = "list-publisher-metadata-future";

   @Qualifier("vmtxLibraryItemMetadata")
   @Autowired
   private Metadata itemMetadata;

   private URI publishedItemId;
   private SubscribedItemsTypes.SetSpec setSpec;

   //Default constructor
   public VmtxSetTypeMetadataActivity() {
   }

   public VmtxSetTypeMetadataActivity(URI publishedItemId, SubscribedItemsTypes.SetSpec setSpec) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.publishedItemId = publishedItemId;
      this.setSpec = setSpec;
   }

   @Override
   public Phase phaseBegin() {
      AsyncCallbackFuture<List<MetadataTypes.Info>> future = new AsyncCallbackFuture<>();
      // The item is addressed by its URI's string form.
      itemMetadata.list(publishedItemId.toString(), future);
      registerFuture(LIST_PUBLISHER_METADATA_FUTURE, future);
      return PHASES.phaseGetPublisherMetadataResult();
   }

   public Phase phaseGetPublisherMetadataResult() {
      List<MetadataTypes.Info> publisherMetadata =
            getUncheckedFutureResult(LIST_PUBLISHER_METADATA_FUTURE);
      // Entries are appended to the list returned by the spec, so that list must exist and be
      // modifiable. Entries already in it are kept, and no check is made for duplicate keys.
      List<MetadataTypes.Info> subscriberMetadata = setSpec.getMetadata();
      // Skip the internal metadata field "vmtxTemplateId"
      for (MetadataTypes.Info info : publisherMetadata) {
         if (info.getKey().equals("vmtxTemplateId")) {
            continue;
         }
         subscriberMetadata.add(info);
      }
      return finish();
   }
}
