/*
 * Builds a NetworkMapping for a set of networks, either passed in or read from a VM, as a chain of
 * asynchronous phases. Network references are split into distributed portgroups and all other
 * networks. For each portgroup it fetches the config and then the owning switch's UUID. For each
 * other network it fetches the summary and records either opaque network id and type or the name.
 * Each step registers one future per reference, keyed by a prefix plus the reference value, and
 * the next phase reads it back with the same key. The first failed lookup ends the activity with
 * an error instead of a mapping.
 */
package com.vmware.vmtx.activities;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vmtx.model.NetworkMapping;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Gets additional network information for target networks.
 *
 */
@TransientActivity
public class GetNetworkMappingActivity extends SimpleActivity<NetworkMapping> {

   private static final Logger logger = LoggerFactory.getLogger(GetNetworkMappingActivity.class);
   /**
    * Each step returns a call on this instance, such as PHASES.phaseGetDvsUuidResult(), to supply
    * the Phase that names its next step.
    */
   private static final GetNetworkMappingActivity PHASES =
         Phases.of(GetNetworkMappingActivity.class);

   /**
    * The other three keys end in a hyphen because a managed object value is appended, giving one
    * key per reference: the portgroup config prefix plus a portgroup's value, for example.
    */
   private static final String GET_VM_NETWORK_FUTURE = "get-vm-network-future";
   private static final String GET_DVPORTGROUP_CONFIG_FUTURE = "get-dvportgroup-config-future-";
   private static final String GET_DVS_UUID_FUTURE = "get-dvs-uuid-future-";
   private static final String GET_NETWORK_SUMMARY_FUTURE = "get-network-summary-future-";

   @Autowired
   private AuthenticationUtil authenticationUtil;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Set only by the single-VM constructor; when non-null, phaseBegin first reads the VM's
    * networks before any other lookup.
    */
   private ManagedObjectReference vmRef;
   /**
    * HashSets, so a reference given twice is looked up and recorded once.
    */
   private Set<ManagedObjectReference> dvPortgroupRefs = new HashSet<ManagedObjectReference>();
   private Set<ManagedObjectReference> networkRefs = new HashSet<ManagedObjectReference>();
   /**
    * Filled with switch UUIDs, opaque network info and names as the phases run, and returned as
    * the activity's result.
    */
   private NetworkMapping networkMapping = new NetworkMapping();
   /**
    * Both this and executionContext must be non-null for createVcVimHandle to use an act-as token;
    * only the three-argument constructor sets them.
    */
   private String vcServerGuid;
   private ExecutionContext executionContext;

   /**
    * Leaves vmRef null and both sets empty, so phaseBegin runs straight through to finishing with
    * an empty mapping.
    */
   public GetNetworkMappingActivity() {
   }

   /**
    * Constructs a new GetNetworkMappingActivity for a given VM. Retrieves
    * all networks to which the VM is connected.
    *
    * @param vmRef the VM whose networks are mapped
    */
   public GetNetworkMappingActivity(
            ManagedObjectReference vmRef) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vmRef = vmRef;
   }

   public GetNetworkMappingActivity(
            Collection<ManagedObjectReference> networks) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      setNetworks(networks);
   }

   public GetNetworkMappingActivity(
            Collection<ManagedObjectReference> networks,
            String vcServerGuid,
            ExecutionContext executionContext) {
      // Delegates first, so the references are sorted into the two sets before the server guid and
      // context are stored.
      this(networks);
      this.vcServerGuid = vcServerGuid;
      this.executionContext = executionContext;
   }

   /**
    * Splits by type: distributed virtual portgroups go to dvPortgroupRefs and every other type
    * goes to networkRefs. References are added to whatever the sets already hold.
    */
   private void setNetworks(
         Collection<ManagedObjectReference> networks) {
      for (ManagedObjectReference moRef : networks) {
         if (VimTypes.DISTRIBUTED_VIRTUAL_PORTGROUP.equals(moRef.getType())) {
            dvPortgroupRefs.add(moRef);
         } else {
            networkRefs.add(moRef);
         }
      }
   }

   @Override
   public Phase phaseBegin() {
      // Step order is VM networks (optional), portgroup configs, switch UUIDs, network summaries,
      // then finish. A step is skipped when it has nothing to look up.
      if (vmRef != null) {
         return getVmNetwork();
      }
      return onGetNetworksComplete();
   }

   private Phase getVmNetwork() {
      // The handle is closed when this block ends; the future is only registered here and is read
      // in the next phase.
      try (VcVimHandle vcVimHandle = createVcVimHandle()) {
         VirtualMachine vm = vcVimHandle.getInventory().getVm(vmRef);
         BlockingFuture<ManagedObjectReference[]> future =
               new BlockingFuture<ManagedObjectReference[]>();
         vm.getNetwork(future);
         registerFuture(GET_VM_NETWORK_FUTURE, future);
         return PHASES.phaseGetVmNetworkResult();
      }
   }

   public Phase
         phaseGetVmNetworkResult() {
      // No ExecutionException is caught here, so unlike the later lookups, the VM lookup gets no
      // NotFound mapping; the array is handed to setNetworks, which fills the fields.
      ManagedObjectReference[] networkRefs = getUncheckedFutureResult(
            GET_VM_NETWORK_FUTURE);
      setNetworks(Arrays.asList(networkRefs));
      return onGetNetworksComplete();
   }

   private Phase onGetNetworksComplete() {
      // Portgroups need two round trips, config and then switch UUID; with no portgroups, both are
      // skipped.
      if (!dvPortgroupRefs.isEmpty()) {
         return getDvPortgroupConfig();
      }
      return onGetDvsUuidComplete();
   }

   private Phase getDvPortgroupConfig() {
      try (VcVimHandle vcVimHandle = createVcVimHandle()) {
         for (ManagedObjectReference dvPortgroupRef : dvPortgroupRefs) {
            DistributedVirtualPortgroup dvPortgroup = vcVimHandle.getInventory()
                  .getDistributedVirtualPortgroup(dvPortgroupRef);
            BlockingFuture<DistributedVirtualPortgroup.ConfigInfo> future =
                  new BlockingFuture<DistributedVirtualPortgroup.ConfigInfo>();
            dvPortgroup.getConfig(future);
            registerFuture(
                  new StringBuilder(GET_DVPORTGROUP_CONFIG_FUTURE)
                        .append(dvPortgroupRef.getValue()).toString(),
                  future);
         }
      }

      return PHASES.phaseGetDvPortgroupConfigResult();
   }

   public Phase
         phaseGetDvPortgroupConfigResult() {
      // Reads each portgroup's config, then starts a UUID request for the switch it belongs to.
      // UUID futures are keyed by portgroup value, not by switch, so two portgroups on one switch
      // issue two requests.
      try (VcVimHandle vcVimHandle = createVcVimHandle()) {
         for (ManagedObjectReference dvPortgroupRef : dvPortgroupRefs) {
            try {
               DistributedVirtualPortgroup.ConfigInfo configInfo =
                     getFutureResult(
                     new StringBuilder(GET_DVPORTGROUP_CONFIG_FUTURE)
                           .append(dvPortgroupRef.getValue())
                           .toString());
               ManagedObjectReference dvsRef = configInfo
                     .getDistributedVirtualSwitch();
               DistributedVirtualSwitch dvs = vcVimHandle.getInventory()
                     .getDvSwitch(dvsRef);
               BlockingFuture<String> future = new BlockingFuture<String>();
               dvs.getUuid(future);
               registerFuture(
                     new StringBuilder(GET_DVS_UUID_FUTURE)
                           .append(dvPortgroupRef.getValue()).toString(),
                     future);
            }
            catch (ExecutionException e) {
               Throwable cause = ExceptionUtils.unwrap(e);
               // A portgroup that no longer exists becomes a NotFound error naming its value. Any
               // failure ends the activity at once, so the remaining portgroups are not processed.
               if (cause instanceof ManagedObjectNotFound) {
                  return finish(VapiErrorBuilder.build(NotFound.class,
                        MessageKeys.network_not_found,
                        new Object[] { dvPortgroupRef.getValue() }));
               }
               logger.error("Failed to get config for portgroup {}",
                     dvPortgroupRef.getValue(), cause);
               return finish(cause);
            }
         }
      }
      return PHASES.phaseGetDvsUuidResult();
   }

   public Phase
         phaseGetDvsUuidResult() {
      for (ManagedObjectReference dvPortgroupRef : dvPortgroupRefs) {
         try {
            String dvsUuid = getFutureResult(
                  new StringBuilder(GET_DVS_UUID_FUTURE)
                        .append(dvPortgroupRef.getValue()).toString());
            // Maps the portgroup's value to its switch UUID; the mapping holds one entry per
            // portgroup.
            networkMapping.addSwitchUuid(dvPortgroupRef.getValue(),
                  dvsUuid);
         }
         catch (ExecutionException e) {
            Throwable cause = ExceptionUtils.unwrap(e);
            logger.error("Unable to get switch uuid for portgroup {}",
                  dvPortgroupRef.getValue(), cause);
            return finish(cause);
         }
      }
      return onGetDvsUuidComplete();
   }

   private Phase onGetDvsUuidComplete() {
      // Runs after the portgroup steps, or directly when there were no portgroups.
      if (!networkRefs.isEmpty()) {
         return getNetworkSummary();
      }
      return onGetNetworkSummaryComplete();
   }

   private Phase getNetworkSummary() {
      try (VcVimHandle vcVimHandle = createVcVimHandle()) {
         // One summary future per network, keyed by the network's value so
         // phaseGetNetworkSummaryResult can find each.
         for (ManagedObjectReference networkRef : networkRefs) {
            Network network = vcVimHandle.getInventory()
                  .getNetwork(networkRef);
            BlockingFuture<Network.Summary> future = new BlockingFuture<Network.Summary>();
            network.getSummary(future);
            registerFuture(
                  new StringBuilder(GET_NETWORK_SUMMARY_FUTURE)
                        .append(networkRef.getValue()).toString(),
                  future);
         }
      }

      return PHASES.phaseGetNetworkSummaryResult();
   }

   public Phase
         phaseGetNetworkSummaryResult() {

      for (ManagedObjectReference networkRef : networkRefs) {
         try {
            Network.Summary summary = getFutureResult(
                  new StringBuilder(GET_NETWORK_SUMMARY_FUTURE)
                        .append(networkRef.getValue())
                        .toString());
            // Opaque networks record their id and type; any other summary records only its name,
            // both keyed by the network's value.
            if (summary instanceof OpaqueNetwork.Summary) {
               OpaqueNetwork.Summary opaqueNetworkSummary = (OpaqueNetwork.Summary) summary;
               NetworkMapping.OpaqueNetworkInfo opaqueNetworkInfo = new NetworkMapping.OpaqueNetworkInfo(
                     opaqueNetworkSummary.getOpaqueNetworkId(),
                     opaqueNetworkSummary.getOpaqueNetworkType());
               networkMapping.addOpaqueNetwork(networkRef.getValue(),
                     opaqueNetworkInfo);
            }
            else {
               networkMapping.addNetworkName(networkRef.getValue(),
                     summary.getName());
            }
         }
         catch (ExecutionException e) {
            Throwable cause = ExceptionUtils.unwrap(e);
            // As for portgroups, a missing network becomes a NotFound error naming it, and other
            // causes are logged and returned as the failure.
            if (cause instanceof ManagedObjectNotFound) {
               return finish(VapiErrorBuilder.build(NotFound.class,
                     MessageKeys.network_not_found,
                     new Object[] { networkRef.getValue() }));
            }
            logger.error("Unable to get network name for network {}",
                  networkRef.getValue(), cause);
            return finish(cause);
         }
      }
      return onGetNetworkSummaryComplete();
   }

   private Phase onGetNetworkSummaryComplete() {
      // Also reached when both sets were empty, in which case the result is an empty
      // NetworkMapping.
      return finish(networkMapping);
   }

   private VcVimHandle createVcVimHandle() {
      // With both a server guid and a context, borrows a raw handle for that server under an
      // act-as SAML token built from the caller's context; otherwise borrows the factory's default
      // handle.
      if (vcServerGuid != null && executionContext != null) {
         SamlToken token = authenticationUtil.getActAsToken(executionContext,
               vcServerGuid);
         return vcVimHandleFactory.borrowRaw(vcServerGuid, token);
      }
      else {
         return vcVimHandleFactory.borrow();
      }
   }
}
