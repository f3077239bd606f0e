/*
 * Restarts monitoring of VM templates by finding every cached content library item of type
 * "vm-template", mapping those items to their backing template ids, and starting a monitor for
 * each one. The item search is retried on ConnectionException, with a fixed ten second delay each
 * time, up to a limit derived from a configurable maximum wait. Any other search error ends the
 * activity with a RuntimeException. A template whose id cannot be turned into a MoRef or monitored
 * is logged and skipped, so the remaining templates are still monitored.
 */
package com.vmware.vmtx.activities;

import com.vmware.content.library.Item;
import com.vmware.content.library.ItemTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.client.exception.ConnectionException;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.monitor.VmTemplateMonitor;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity to reinitiate monitor task for each VMTX template on VC during node startup.
 */
@TransientActivity
public class MonitorVmtxItemTemplateActivity extends SimpleActivity<Void> {

   private static final Logger logger =
         LoggerFactory.getLogger(MonitorVmtxItemTemplateActivity.class);

   private static final MonitorVmtxItemTemplateActivity PHASES =
         Phases.of(MonitorVmtxItemTemplateActivity.class);

   private static final String FIND_ALL_VMTX_ITEMS_FUTURE = "find-all-vmtx-items-future";
   private static final String FIND_ALL_VMTX_IDS_FUTURE = "find-all-vmtx-ids-future";

   /**
    * Configuration key for the maximum wait in seconds; it is divided by the retry delay to get
    * the retry limit.
    */
   private static final String CONFIG_VMTX_TEMPLATE_MONITOR_MAX_WAIT_IN_SECONDS = "vmtx.templateMonitor.maxWaitInS";
   private static final int CL_API_CALL_RETRY_DELAY_IN_SECONDS = 10;
   private static final int DEFAULT_CL_API_CALL_MAX_WAIT_IN_SECONDS = 300;

   @Autowired
   @Qualifier("vmtxLibraryItem")
   private Item item;

   @Autowired
   private VmTemplateService vmTemplateService;

   @Autowired
   private VmTemplateMonitor vmTemplateMonitor;

   @Autowired
   @Qualifier("configurationService")
   private ConfigurationService configurationService;

   /**
    * Kept across retries: a retry runs phaseBegin again on the same instance, and this counter is
    * never reset there.
    */
   private int retryCount = 0;
   private int maxRetryCount;

   public MonitorVmtxItemTemplateActivity() {
      // Both constructor arguments are newly generated ids, the second passed in string form.
      super(ActivityUtils.generateId(), ActivityUtils.generateId().toString());
   }

   @Override
   public Phase phaseBegin() {
      return findAllVmtxItems();
   }

   private Phase findAllVmtxItems() {
      int maxWaitInSeconds =
            this.configurationService.getInt(CONFIG_VMTX_TEMPLATE_MONITOR_MAX_WAIT_IN_SECONDS,
                                             DEFAULT_CL_API_CALL_MAX_WAIT_IN_SECONDS);
      logger.debug("Max wait time in seconds for VMTX template monitoring at startup: {}",
                   maxWaitInSeconds);

      // The limit is recomputed on every retry from integer division: for example 300 / 10 = 30
      // retries, 25 / 10 = 2, and any value below 10 gives 0.
      this.maxRetryCount = maxWaitInSeconds / CL_API_CALL_RETRY_DELAY_IN_SECONDS;
      // A limit of zero or less (a wait under ten seconds, or a negative one) falls back to 300 /
      // 10 = 30 retries.
      if (this.maxRetryCount <= 0) {
         logger.warn("The configuration value {} for config {} is smaller than the minimal value {}, ignoring the config and use the default value instead as {}",
                     maxWaitInSeconds, CONFIG_VMTX_TEMPLATE_MONITOR_MAX_WAIT_IN_SECONDS,
                     CL_API_CALL_RETRY_DELAY_IN_SECONDS, DEFAULT_CL_API_CALL_MAX_WAIT_IN_SECONDS);
         // reset maxRetryCount to the default value
         this.maxRetryCount =
               DEFAULT_CL_API_CALL_MAX_WAIT_IN_SECONDS / CL_API_CALL_RETRY_DELAY_IN_SECONDS;
      }

      ItemTypes.FindSpec findSpec = new ItemTypes.FindSpec();
      // Limits the search to items of type "vm-template".
      findSpec.setType("vm-template");
      // query the cached items
      findSpec.setCached(true);
      AsyncCallbackFuture<List<String>> future = new AsyncCallbackFuture<>();

      // The ids arrive asynchronously through the callback future, which is read in the next
      // phase.
      this.item.find(findSpec, future);
      registerFuture(FIND_ALL_VMTX_ITEMS_FUTURE, future);

      return PHASES.phaseFindAllVmtxItemsResult();
   }

   public Phase phaseFindAllVmtxItemsResult() {
      List<String> vmtxItemIds = null;

      try {
         // The checked form of getFutureResult is used here so the ExecutionException can be
         // examined for a connection failure.
         vmtxItemIds = getFutureResult(FIND_ALL_VMTX_ITEMS_FUTURE);
      } catch (ExecutionException e) {
         // The cause is unwrapped so its type can decide between retrying and failing.
         Throwable cause = ExceptionUtils.unwrap(e);
         if (cause instanceof ConnectionException) {
            if (this.retryCount < this.maxRetryCount) {
               ++this.retryCount;
               logger.debug("Retrying VMTX item query via item.find() in {} seconds, Retry count: {}/{}.",
                            CL_API_CALL_RETRY_DELAY_IN_SECONDS, this.retryCount, this.maxRetryCount);
               // Re-enters phaseBegin after 10 000 ms, which reads the configuration and runs the
               // search again; with the default limit, up to 30 retries cover about 300 seconds.
               return PHASES.phaseBegin().delayInMs(TimeUnit.SECONDS.toMillis(CL_API_CALL_RETRY_DELAY_IN_SECONDS));
            } else {
               logger.error("Reached the max number of retries: {}, and still unable to call content library item API to get all VMTX items. ",
                            this.maxRetryCount, cause);
               throw new RuntimeException(cause);
            }
         } else {
            logger.error("Unexpected error while getting all VMTX items", cause);
            throw new RuntimeException(cause);
         }
      }

      // A null or empty result both finish the activity without looking up template ids.
      if (CollectionUtils.isEmpty(vmtxItemIds)) {
         logger.debug("No VMTX items found.");
         return finish();
      }

      logger.debug("Found VMTX items: {}", vmtxItemIds);
      // Look up the VMTX IDs (backing VM template MoRefs) of the found items.
      Future<Map<URI, String>> future = this.vmTemplateService.findVmtxIds(
            vmtxItemIds.stream().map(id -> URI.create(id)).collect(Collectors.toList()));
      // The resulting map goes from item URI to template id; only its values are used in the next
      // phase.
      registerFuture(FIND_ALL_VMTX_IDS_FUTURE, future);

      return PHASES.phaseFindAllVmtxIdsResult();
   }

   public Phase phaseFindAllVmtxIdsResult() {
      Map<URI, String> vmtxIdMap = getUncheckedFutureResult(FIND_ALL_VMTX_IDS_FUTURE);

      logger.debug("Start monitoring VMTX templates: {}", vmtxIdMap);

      // Each template is handled in its own try block, so a single bad id or monitor failure does
      // not stop monitoring of the rest.
      for (String vmtxId : vmtxIdMap.values()) {
         try {
            // The stored template id string is converted back to a MoRef, which is the form the
            // monitor takes.
            ManagedObjectReference vmRef = IdUtils.getMoRef(vmtxId);
            this.vmTemplateMonitor.startMonitor(vmRef);
         } catch (Exception e) {
            logger.error("Unable to monitor VM template with ID {}, skipping it.", vmtxId, e);
         }
      }

      // The activity finishes even if some templates were skipped.
      return finish();
   }
}
