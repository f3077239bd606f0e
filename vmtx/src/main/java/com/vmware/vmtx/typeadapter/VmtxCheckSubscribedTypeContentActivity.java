/*
 * Activity that decides whether a subscribed library item carries a VMTX template id in its
 * metadata, and finishes with true or false. The first phase borrows a vAPI handle for the
 * subscription's server, starts an asynchronous metadata list call and registers its future under
 * a fixed key. The next phase reads that future and scans the entries.
 */
package com.vmware.vmtx.typeadapter;

import com.vmware.cl.typeadapter.SubscriptionContext;
import com.vmware.contentinternal.library.item.Metadata;
import com.vmware.contentinternal.library.item.MetadataTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
class VmtxCheckSubscribedTypeContentActivity
   extends SimpleActivity<Boolean> {

   /**
    * Used only in return statements to name the phase that runs next.
    */
   private static final VmtxCheckSubscribedTypeContentActivity PHASES =
      Phases.of(VmtxCheckSubscribedTypeContentActivity.class);

   /**
    * Key shared by the phase that registers the future and the phase that reads it, so both must
    * use this constant.
    */
   private static final String LIST_SUBSCRIBER_METADATA_FUTURE =
      "list-subscriber-metadata-future";

   @Autowired
   private VapiHandleFactory vapiHandleFactory;

   private URI subscribedItemId;
   private SubscriptionContext subscriptionContext;
   private ExecutionContext executionContext;

   public VmtxCheckSubscribedTypeContentActivity() {}

   public VmtxCheckSubscribedTypeContentActivity(URI subscribedItemId,
         SubscriptionContext subscriptionContext,
         ExecutionContext executionContext) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.subscribedItemId = subscribedItemId;
      this.subscriptionContext = subscriptionContext;
      this.executionContext = executionContext;
   }

   public Phase phaseBegin() {
      // The handle is closed when this phase returns, which happens after the asynchronous list
      // call has been issued.
      try (VapiHandle vapiHandle =
            vapiHandleFactory.borrow(subscriptionContext.getServerGuid(), executionContext)) {
         Metadata itemMetadata =
               vapiHandle.getService(Metadata.class);

         // check whether the subscribed item is associated with a VMTX id
         AsyncCallbackFuture<List<MetadataTypes.Info>> future = vapiHandle.createTrackedFuture();
         // The item URI is passed as a string identifier, and the results arrive through the
         // future rather than as a return value.
         itemMetadata.list(subscribedItemId.toString(), future);
         registerFuture(LIST_SUBSCRIBER_METADATA_FUTURE, future);
         return PHASES.phaseGetSubscriberVmtxIdResult();
      }
   }

   public Phase phaseGetSubscriberVmtxIdResult() {
      List<MetadataTypes.Info> subscriberMetadata =
         getUncheckedFutureResult(LIST_SUBSCRIBER_METADATA_FUTURE);

      // Finishes true at the first entry whose key is vmtxTemplateId; an empty list, or a list
      // without that key, finishes false. Entry values are not inspected.
      for (MetadataTypes.Info metadataItem : subscriberMetadata) {
         if (metadataItem.getKey().equals("vmtxTemplateId")) {
            return finish(true);
         }
      }

      return finish(false);
   }
}
